/*
 * Shows a filterable list of GeoPlace entries, one address per row, with rows reused through a
 * holder kept in the view tag. The filter searches the list given to the constructor and publishes
 * a new shown list. setPlaces and clearPlaces act only on the shown list, and neither one
 * notifies, so the caller must refresh the view itself.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.model.GeoPlace;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PlaceAdapter extends BaseAdapter implements Filterable {

    Activity activity;
    List<GeoPlace> places, originalPlaces;
    LayoutInflater inflater;
    PlaceFilter filter;

    public PlaceAdapter(Activity activity, List<GeoPlace> places) {
        this.activity = activity;
        this.places = places;
        // originalPlaces starts as the same object as places. Filtering always searches it, even
        // after setPlaces has swapped in another list.
        originalPlaces = places;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Changes only the shown list. The filter source stays the constructor list.
     */
    public void setPlaces(List<GeoPlace> places) {
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new PlaceFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceViewHolder holder;
        View rowView;
        if (convertView == null) {
            holder = new PlaceViewHolder();
            rowView = inflater.inflate(R.layout.place_item, null, false);
            holder.label = (CustomTextView) rowView.findViewById(R.id.tvPlace);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (PlaceViewHolder) rowView.getTag();
        }

        // Each row shows only the place's address.
        holder.label.setText(places.get(position).getAddress());

        return rowView;
    }

    /**
     * Empties the shown list in place. While nothing is filtered, places is the constructor list
     * itself, so the filter source empties too. After a filtered pass, only the filtered copy is
     * cleared.
     */
    public void clearPlaces() {
        if (places != null)
            places.clear();
    }

    private class PlaceViewHolder {
        CustomTextView label;
    }

    private class PlaceFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<GeoPlace> filterList = new ArrayList<>();
                for (int i = 0; i < originalPlaces.size(); i++) {
                    // Matching is a case-insensitive substring test on the address; for example
                    // the query "main" keeps "12 Main Street". A place with a null address throws
                    // here.
                    if ((originalPlaces.get(i).getAddress()).toLowerCase().contains(constraint.toString().trim().toLowerCase()))
                        filterList.add(originalPlaces.get(i));
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty or null constraint returns the constructor list object itself, not a
                // copy.
                results.count = originalPlaces.size();
                results.values = originalPlaces;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swapping places and notifying on the UI thread redraws the rows with the new subset.
            places = (ArrayList<GeoPlace>) results.values;
            notifyDataSetChanged();
        }
    }
}
