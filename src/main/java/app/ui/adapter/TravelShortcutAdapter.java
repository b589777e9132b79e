/*
 * RecyclerView adapter that shows each Place as a round image with its name and reports taps to an
 * optional OnLocationClickListener. Binding loads the place image and stores the position in the
 * item view's tag. The click handler reads that tag back and looks the place up in whatever list
 * is current at that moment. The list is held by reference and changed through setLocations,
 * addLocations, addLocation and removeLocation, none of which notify the RecyclerView.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.ImageLoaderHelper;
import app.model.Place;

public class TravelShortcutAdapter extends RecyclerView.Adapter<TravelShortcutAdapter.ShortcutViewHolder> {

    /**
     * The constructor argument replaces this list, so later adds and removes change the caller's
     * list.
     */
    List<Place> locations = Collections.emptyList();
    Activity activity;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    OnLocationClickListener listener;

    int lastPosition;

    public TravelShortcutAdapter(Activity activity, List<Place> locations) {
        this.locations = locations;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderHelper.getImageLoader(activity);
        displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(ShortcutViewHolder shortcutViewHolder, int position) {
        shortcutViewHolder.label.setText(String.format("%s", locations.get(position).getName()));

        /* Image */
        imageLoader.displayImage(locations.get(position).getImage(), shortcutViewHolder.avatar, displayOptions);

        /* Setup */
        shortcutViewHolder.itemView.setTag(position);
        // Rebinding overwrites the tag, so a recycled view always reports the position it was last
        // bound to.
        shortcutViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a listener, taps do nothing. A failed lookup, such as a position no
                // longer in the list, is caught and logged.
                try {
                    /* Get pos */
                    int position = (int) view.getTag();

                    /* Location clicks */
                    if (listener != null)
                        listener.onLocationClick(locations.get(position));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
    }

    public void setLocations(ArrayList<Place> locations) {
        this.locations = locations;
    }

    @Override
    public int getItemCount() {
        // A null list passed to setLocations is treated as empty.
        return locations == null ? 0 : locations.size();
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.travel_shortcut_item, viewGroup, false);
        return new ShortcutViewHolder(itemView);
    }

    public static class ShortcutViewHolder extends RecyclerView.ViewHolder {
        CustomTextView label;
        CircleImageView avatar;

        ShortcutViewHolder(View itemView) {
            super(itemView);
            label = (CustomTextView) itemView.findViewById(R.id.tvTravelShortcut);
            avatar = (CircleImageView) itemView.findViewById(R.id.ciTravelShortcut);
        }
    }

    public void addLocations(ArrayList<Place> locations) {
        this.locations.addAll(locations);
    }

    public void addLocation(Place place) {
        this.locations.add(place);
    }

    public void removeLocation(int position) {
        // An out-of-range position throws inside the try and is only logged, leaving the list as
        // it was.
        try {
            locations.remove(position);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns click reporting off.
     */
    public void setOnLocationClickListener(OnLocationClickListener listener) {
        this.listener = listener;
    }

    public interface OnLocationClickListener {
        void onLocationClick(Place place);
    }
}
