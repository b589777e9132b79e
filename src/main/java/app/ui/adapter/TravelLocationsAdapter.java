/*
 * Lists the user's travel locations in swipeable rows: a tap selects or deselects a location, and
 * a swipe reveals a delete button. The response to a tap depends on the subscription level in
 * AppPreferences. Plus users toggle any number of locations, premium taps make the tapped location
 * the only active one or switch it off, and other users are sent to the premium offers screen.
 * After a change the adapter refreshes itself and hands the whole list to
 * TravelFragment.saveLocations; a delete instead passes a copy without that row. The row position
 * reaches the click handlers through the view tags set in fillValues.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.PremiumOffersActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.dialog.MessageActionDialog;
import app.dialog.TravelFragment;
import app.model.Place;
import app.model.User;

public class TravelLocationsAdapter extends BaseSwipeAdapter {

    ArrayList<Place> locations;
    LayoutInflater inflater;
    AppPreferences preferences;
    User user;

    Activity activity;
    TravelFragment fragment;

    public TravelLocationsAdapter(Activity activity, TravelFragment travelFragment, User user, ArrayList<Place> locations) {
        this.activity = activity;
        this.fragment = travelFragment;
        this.user = user;
        this.locations = locations;
        this.preferences = AppPreferences.getInstance(activity);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void fillValues(int position, View convertView) {
        // A new holder is built on every fill, so the view lookups below run each time a row is
        // bound.
        LocationViewHolder holder = new LocationViewHolder();

        /* Current Address */
        holder.addressView = (CustomTextView) convertView.findViewById(R.id.tvAddress);

        /* City Country */
        holder.cityCountryView = (CustomTextView) convertView.findViewById(R.id.tvCityCountry);

        /* Active Location Indicator */
        holder.checkIcon = (ImageView) convertView.findViewById(R.id.ivCheckLocation);

        /* RightView Wrapper | Delete */
        holder.deleteView = (RelativeLayout) convertView.findViewById(R.id.rlDelete);
        holder.travelLocationView = (RelativeLayout) convertView.findViewById(R.id.rlTravelLoc);
        holder.rightWrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper_right);

        Place location = locations.get(position);

        /* Location Status */
        holder.checkIcon.setVisibility(location.isActive() ? View.VISIBLE : View.INVISIBLE);

        /* Address */
        holder.addressView.setText(location.getName());
        holder.cityCountryView.setText(location.getCountry());

        /* Setup Delete Location */
        holder.deleteView.setTag(position);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    /* Get pos */
                    int pos = (int) view.getTag();
                    confirmDelete(pos);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        /* Swipe Layout */
        SwipeLayout swipeLayout = (SwipeLayout) convertView;
        swipeLayout.close(false);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        /* Setup Travel Subscription */
        holder.travelLocationView.setTag(position);
        holder.travelLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    /* Get pos */
                    int pos = (int) view.getTag();

                    /* Get Location */
                    Place location = locations.get(pos);

                    // Plus mode toggles freely, but refuses to turn off the only active location
                    // unless the user relies on the default location. For example, with one active
                    // entry, tapping it shows the info message; with two active, tapping one turns
                    // it off.
                    if (preferences.isPlus()) {

                        if (user.useDefaultLocation() || (!location.isActive()
                                || hasMultipleSelected())) {
                            location.setActive(!location.isActive());
                            notifyDataSetChanged();
                            fragment.saveLocations(locations);
                        } else {
                            /* Show Info Message */
                            activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                    "msg_bundle", activity.getString(R.string.you_should_have_atleast_one_location)));
                        }
                    } else if (preferences.isPremium()) {
                        // Premium mode keeps the same guard, but selecting a new location first
                        // clears every other one, so after a selection exactly one is active.
                        if (user.useDefaultLocation() || (!location.isActive()
                                || hasMultipleSelected())) {
                            // If Disabled Selection, unSelect All
                            if (location.isActive())
                                location.setActive(false);
                            else {
                                for (Place place : locations) {
                                    place.setActive(false);
                                }
                                location.setActive(true);
                            }
                            notifyDataSetChanged();
                            fragment.saveLocations(locations);
                        } else {
                            /* Show Info Message */
                            activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                    "msg_bundle", activity.getString(R.string.you_should_have_atleast_one_location)));
                        }
                    } else {
                        // Users who are neither plus nor premium only get the offers screen; their
                        // locations are not changed.
                        Intent intent = new Intent(activity, PremiumOffersActivity.class);
                        activity.startActivity(intent);
                    }

                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
    }

    /**
     * Asks for confirmation. On confirm, a copy of the list without the row is saved through the
     * fragment, and the adapter's own list stays as it was until removeLocation is called.
     */
    private void confirmDelete(final int position) {
        AppUtils.showMessageDialog(activity,
                activity.getString(R.string.not_what_you_wanted),
                activity.getString(R.string.are_you_sure_delete_location),
                activity.getString(R.string.yes), activity.getString(R.string.no),
                new MessageActionDialog.ActionListener() {

                    @Override
                    public void onConfirm() {
                        ArrayList<Place> updatedLocations = new ArrayList<>(locations);
                        updatedLocations.remove(position);
                        fragment.saveLocations(updatedLocations);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * True only when two or more locations are active, which is when switching one off still
     * leaves at least one.
     */
    private boolean hasMultipleSelected() {
        int selectedCount = 0;
        for (Place place : locations) {
            if (place.isActive())
                selectedCount++;
        }
        return selectedCount > 1;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.travel_item, parent, false);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeTravel;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes when entries before it are removed.
        return position;
    }

    class LocationViewHolder {
        CustomTextView addressView;
        CustomTextView cityCountryView;
        ImageView checkIcon;
        RelativeLayout deleteView;
        RelativeLayout travelLocationView;
        LinearLayout rightWrapper;
    }

    public ArrayList<Place> getLocations() {
        return locations;
    }

    public void removeLocation(int position) {
        // A null list, or a position at or past the end, is ignored.
        if (locations != null && locations.size() > position)
            locations.remove(position);
    }

    /**
     * Clears the activity reference. After this, taps that need the activity (dialogs, broadcasts,
     * navigation) fail inside their try blocks and are only logged.
     */
    public void detach() {
        activity = null;
    }
}
