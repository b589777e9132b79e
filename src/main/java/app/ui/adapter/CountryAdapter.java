/*
 * Backs a filterable list of plain strings. Each entry becomes one text row, and rows are reused
 * through a holder stored in the view's tag. The filter always searches the list given to the
 * constructor. When it publishes, it swaps the list that getCount, getItem and getView read, so
 * those three methods always reflect the last filter pass.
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

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class CountryAdapter extends BaseAdapter implements Filterable {

    Activity activity;
    /**
     * items is what the rows show, and the filter may replace it. originalItems keeps the
     * constructor list, so each search starts from the full set instead of narrowing the previous
     * result.
     */
    List<String> items, originalItems;
    LayoutInflater inflater;
    CountryFilter filter;

    public CountryAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
        originalItems = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and then reused, so every caller shares one
        // Filter instance.
        if (filter == null)
            filter = new CountryFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        View rowView;
        // A freshly inflated row stores its holder as the view tag. A recycled row reads the
        // holder back from the tag and skips the findViewById lookup.
        if (convertView == null) {
            holder = new CountryViewHolder();
            rowView = inflater.inflate(R.layout.country_item, null, false);
            holder.label = (CustomTextView) rowView.findViewById(R.id.tvCountry);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (CountryViewHolder) rowView.getTag();
        }

        holder.label.setText(items.get(position));

        return rowView;
    }

    private class CountryViewHolder {
        CustomTextView label;
    }

    private class CountryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // For a non-empty constraint, an entry is kept when its lowercased text contains the
            // trimmed, lowercased query; for example "an " becomes "an" and keeps "Japan" and
            // "France". A query of only spaces trims to "", which every entry contains. A null or
            // zero-length constraint returns the constructor list itself.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<String> filterList = new ArrayList<>();
                for (int i = 0; i < originalItems.size(); i++) {
                    if ((originalItems.get(i).toLowerCase()).contains(constraint.toString().trim().toLowerCase()))
                        filterList.add(originalItems.get(i));
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = originalItems.size();
                results.values = originalItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread, and the notify call makes the attached list re-read the
            // new count and rows.
            items = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}
