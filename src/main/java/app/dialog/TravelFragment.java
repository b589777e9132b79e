/*
 * Manages travel locations: the screen shows the address of the last known location, a list of
 * city shortcuts and the user's saved places, and premium or plus users can add places picked on a
 * map. onCreateView starts up to three background loads (shortcuts, saved places, reverse
 * geocoding). All three share one progress overlay from the host activity, and each callback hides
 * it only when isLoading reports that no other load is still running. Saves and settings updates
 * go through SaveLocationsResultHandler and SettingsUpdateHandler. An UnAuthorized failure
 * triggers one token refresh and retry, tracked by the shared retryingAuth flag, before session
 * expiry is shown.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.GeoPlace;
import app.model.Place;
import app.model.User;
import app.net.task.CurrentLocationUpdateTask;
import app.net.task.GeocodeTask;
import app.net.task.UpdateTravelLocationsTask;
import app.net.task.LoadTravelLocationsTask;
import app.net.task.TravelShortcutsTask;
import app.ui.adapter.TravelLocationsAdapter;
import app.ui.adapter.TravelShortcutAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.MainActivity;
import com.obnozo.wanasa.activities.MapsActivity;
import com.obnozo.wanasa.activities.PremiumOffersActivity;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;

public class TravelFragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    ImageView myLocationIcon;
    CustomTextView tvMyLocationAddress;
    CustomTextView tvCityShortcuts;
    RecyclerView rvCityShortcuts;
    ListView lstAllLocations;
    CustomTextView btnAddLocation;
    /**
     * This overlay is found in the host activity's layout rather than in rootView, so it is shared
     * and has to be hidden again on detach.
     */
    RelativeLayout progressBar;
    AppPreferences sessionManager;
    /**
     * Key read from resources and passed to the reverse geocoding task.
     */
    String googleMapsKey;

    /**
     * The last reverse-geocoded place. It is kept across view recreation so the address can be
     * shown at once.
     */
    GeoPlace currentLocation;
    ArrayList<Place> cityShortcuts;
    /**
     * Saved places as last returned by the server. It is replaced, not edited, when a load or save
     * succeeds, and the duplicate and selection checks read it.
     */
    ArrayList<Place> allLocations;

    /**
     * The user taken from MainActivity, or an empty User while MainActivity loads one. It holds
     * the use-default-location flag.
     */
    User userSettings;
    TravelShortcutsTask loadShortcutsTask;
    UpdateTravelLocationsTask saveLocationsTask;
    CurrentLocationUpdateTask updateSettingsTask;
    GeocodeTask reverseGeocodeTask;

    LoadTravelLocationsTask loadLocationsTask;
    RelativeLayout rlMyLocation;
    /**
     * True while a call is the retry after a token refresh. Any success or non-auth failure clears
     * it, and an UnAuthorized while it is set shows session expiry. One flag is shared by every
     * task of this fragment.
     */
    boolean retryingAuth;

    /**
     * Rebinds the shortcut list to a fresh adapter, replacing a null list with an empty one so the
     * adapter and the size check work. Tapping a shortcut opens the map with that place for
     * premium or plus users, using the same request code as the add button. Other users are sent
     * to premium offers.
     */
    private void showCityShortcuts() {
        if (cityShortcuts == null) {
            cityShortcuts = new ArrayList<>();
        }
        TravelShortcutAdapter adapter = new TravelShortcutAdapter(
                hostActivity, cityShortcuts);
        adapter.setOnLocationClickListener(new TravelShortcutAdapter.OnLocationClickListener() {
            @Override
            public void onLocationClick(Place location) {
                try {
                    if (sessionManager.isPremium() || sessionManager.isPlus()) {
                        Intent intent = new Intent(hostActivity, MapsActivity.class);
                        intent.putExtra("user_bundle", location);
                        startActivityForResult(intent, 119);
                    } else {
                        openPremiumOffers();
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

        rvCityShortcuts.setAdapter(adapter);
        // The header and the list are hidden together when there are no shortcuts.
        if (cityShortcuts.size() > 0) {
            rvCityShortcuts.setVisibility(View.VISIBLE);
            tvCityShortcuts.setVisibility(View.VISIBLE);
            rvCityShortcuts.scrollToPosition(0);
        } else {
            rvCityShortcuts.setVisibility(View.GONE);
            tvCityShortcuts.setVisibility(View.GONE);
        }
    }

    final void openPremiumOffers() {
        startActivity(new Intent(hostActivity, PremiumOffersActivity.class));
    }

    private void initViews() {

        // Starts empty so the duplicate and selection checks work before the first load returns.
        allLocations = new ArrayList<>();
        userSettings = ((MainActivity) hostActivity).currentUser;
        // Without a loaded user, an empty User is used and MainActivity is asked to load one;
        // setUserSettings can replace it later.
        if (userSettings == null) {
            userSettings = new User();
            ((MainActivity) hostActivity).loadUser(2);
        }
        googleMapsKey = getString(R.string.google_maps_key);
        sessionManager = AppPreferences.getInstance(hostActivity);

        // Looked up through the activity, not rootView, because the overlay lives outside this
        // fragment's layout.
        progressBar = (RelativeLayout) hostActivity.findViewById(R.id.progressBar);

        rlMyLocation = (RelativeLayout) rootView.findViewById(R.id.rlMyCurrentLoc);
        rlMyLocation.setOnClickListener(this);
        myLocationIcon = (ImageView) rootView.findViewById(R.id.ivCheckMyCurrentLoc);
        tvMyLocationAddress = (CustomTextView) rootView.findViewById(R.id.tvMyCurrentLocAddress);
        tvCityShortcuts = (CustomTextView) rootView.findViewById(R.id.tvCityShortcuts);
        rvCityShortcuts = (RecyclerView) rootView.findViewById(R.id.rvCityShortcuts);

        lstAllLocations = (ListView) rootView.findViewById(R.id.lstAllLocations);
        lstAllLocations.setFooterDividersEnabled(true);
        btnAddLocation = (CustomTextView) rootView.findViewById(R.id.btnAddLocation);
        btnAddLocation.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled map pick does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // place picked on the map
                case 119: {
                    // The tier check is repeated on return: users who are neither premium nor plus
                    // get the offers screen instead of a save.
                    if (sessionManager.isPremium() || sessionManager.isPlus()) {
                        GeoPlace place = (GeoPlace) data.getSerializableExtra("user_bundle");

                        // A pick is rejected with the already-covered message if it is closer than
                        // 1 haversineDistanceBetween unit to the last known location while default
                        // location is on, or to any saved place. For example, a pick at the same
                        // coordinates as a saved place gives distance 0 and is refused.
                        if (userSettings.useDefaultLocation() && MainActivity.lastLocation != null &&
                                GlobalFunctions.haversineDistanceBetween(place.getLatitude(), place.getLongitude(),
                                        MainActivity.lastLocation.getLatitude(), MainActivity.lastLocation.getLongitude()) < 1) {

                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.location_area_already_covered)));
                            return;
                        } else {
                            for (Place existingPlace : allLocations) {
                                if (GlobalFunctions.haversineDistanceBetween(place.getLatitude(), place.getLongitude(),
                                        existingPlace.getLatitude(), existingPlace.getLongitude()) < 1) {

                                    hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                            .putExtra("msg_bundle", getString(R.string.location_area_already_covered)));
                                    return;

                                }
                            }
                        }

                        // The label drops whichever part is empty: region A and country B give "A,
                        // B", and an empty region gives just "B".
                        String fullPlaceAddress;
                        fullPlaceAddress = place.getRegion().isEmpty() ? place.getCountry() :
                                place.getCountry().isEmpty() ? place.getRegion() :
                                        String.format("%s, %s", place.getRegion(), place.getCountry());
                        // Plus users always get the new place marked active; other users get it
                        // marked active only when no saved place is active yet.
                        boolean markAsSelected = sessionManager.isPlus() || !hasSelectedLocation();

                        Place location = new Place();
                        location.setActive(markAsSelected);
                        location.setName(place.getAddress());
                        location.setCountry(fullPlaceAddress.trim());
                        location.setLatitude(place.getLatitude());
                        location.setLongitude(place.getLongitude());
                        // A copy with the new place is sent to the server. allLocations changes
                        // only when the save succeeds and the server returns the list.
                        ArrayList<Place> updatedPlaces =
                                new ArrayList<>(allLocations);
                        updatedPlaces.add(location);
                        saveLocations(updatedPlaces);
                    } else {
                        openPremiumOffers();
                    }
                }
                break;
            }
        }
    }

    /**
     * True if any saved place is active; false for an empty list.
     */
    private boolean hasSelectedLocation() {
        for (Place location : allLocations) {
            if (location.isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.rlMyCurrentLoc:
                    // Default location can be turned off only while a saved place is active, so at
                    // least one location stays in use; turning it on is always allowed. The flag
                    // flips locally first and is then sent to the server.
                    if (!userSettings.useDefaultLocation() || hasSelectedLocation()) {
                        userSettings.setUseDefaultLocation(!userSettings.useDefaultLocation());
                        updateLocationIcon();
                        updateSettings(userSettings.useDefaultLocation());
                    } else {
                        hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle",
                                        getString(R.string.you_should_have_atleast_one_location)));
                    }
                    break;
                case R.id.btnAddLocation:
                    if (sessionManager.isPremium() || sessionManager.isPlus()) {
                        Intent intent = new Intent(hostActivity, MapsActivity.class);
                        startActivityForResult(intent, 119);
                    } else {
                        openPremiumOffers();
                    }
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_travel, container, false);
        initViews();
        updateLocationIcon();

        // Shortcuts are fetched only when none are held; otherwise the kept list is redrawn
        // without a network call.
        if (cityShortcuts == null || cityShortcuts.size() == 0) {
            cityShortcuts = new ArrayList<>();
            loadCityShortcuts();
        } else {
            showCityShortcuts();
        }

        loadAllLocations();
        // Reverse geocoding runs only when a last known location exists and either nothing was
        // geocoded yet or it has moved more than 1 haversineDistanceBetween unit from
        // currentLocation.
        if (MainActivity.lastLocation != null && (currentLocation == null ||
                GlobalFunctions.haversineDistanceBetween(MainActivity.lastLocation.getLatitude(),
                        MainActivity.lastLocation.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getLongitude()) > 1)) {
            reverseGeocode(MainActivity.lastLocation.getLatitude(), MainActivity.lastLocation.getLongitude(),
                    sessionManager.getLanguage(), googleMapsKey);
        }

        // The kept address is shown at once; if a geocode was started above, its callback
        // overwrites this text later.
        if (currentLocation != null) {
            tvMyLocationAddress.setText(String.format("%s, %s", currentLocation.getRegion(), currentLocation.getCountry()));
        }
        ((WanasahApp) hostActivity.getApplication()).trackScreen(getActivity(), "Android - Travel");

        return rootView;
    }

    public void updateLocationIcon() {
        // Guards calls that arrive before onCreateView has found the icon view.
        if (myLocationIcon != null) {
            myLocationIcon.setVisibility(userSettings.useDefaultLocation() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The overlay belongs to the activity, so it is hidden here; otherwise it would stay
        // visible after the fragment is gone.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (loadShortcutsTask != null) {
            loadShortcutsTask.cancel(true);
            loadShortcutsTask.detach();
        }
        if (loadLocationsTask != null) {
            loadLocationsTask.cancel(true);
            loadLocationsTask.detach();
        }
        if (updateSettingsTask != null) {
            updateSettingsTask.cancel(true);
            updateSettingsTask.detach();
        }
    }

    /**
     * True while the shortcut load, the location load or the reverse geocode is still running.
     * Callbacks use this to leave the shared overlay up until the last of them ends. Saves and
     * settings updates are not counted.
     */
    final boolean isLoading() {
        return (loadShortcutsTask != null && loadShortcutsTask.running) ||
                (loadLocationsTask != null && loadLocationsTask.loading) ||
                (reverseGeocodeTask != null && reverseGeocodeTask.running);
    }

    /**
     * Shows the overlay, cancels any earlier shortcut task and starts a new one on the thread
     * pool, so this load can run alongside the other loads.
     */
    private void loadCityShortcuts() {
        progressBar.setVisibility(View.VISIBLE);
        if (loadShortcutsTask != null) {
            loadShortcutsTask.cancel(true);
        }
        loadShortcutsTask = new TravelShortcutsTask(hostActivity, new TravelShortcutsTask.ResultCallback() {
            @Override
            public void onSuccess(ArrayList<Place> places) {
                if (!isLoading()) {
                    progressBar.setVisibility(View.GONE);
                }
                retryingAuth = false;
                cityShortcuts = places;
                showCityShortcuts();
            }

            @Override
            public void onFailure(String msg) {
                try {
                    // On the first UnAuthorized the token is refreshed. The first runnable marks
                    // the retry and calls loadCityShortcuts again, and the second runnable hides
                    // the overlay.
                    if (msg.equals("UnAuthorized")) {
                        if (retryingAuth) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showSessionExpired(hostActivity);
                        } else {
                            AppUtils.refreshToken(hostActivity, new Runnable() {
                                @Override
                                public void run() {
                                    retryingAuth = true;
                                    loadCityShortcuts();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }, true);
                        }
                    } else {
                        retryingAuth = false;
                        if (!isLoading()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // An empty message shows the generic error text, no_internet is silent,
                        // and any other message is shown as sent.
                        if (msg.isEmpty()) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        } else if (!msg.equals("no_internet")) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", msg));
                        }
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        loadShortcutsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same cancel-and-restart pattern as the shortcut load. On success, allLocations is
     * replaced and the list adapter is rebuilt with this fragment and the user settings.
     */
    private void loadAllLocations() {
        progressBar.setVisibility(View.VISIBLE);
        if (loadLocationsTask != null) {
            loadLocationsTask.cancel(true);
        }
        loadLocationsTask = new LoadTravelLocationsTask(hostActivity, new LoadTravelLocationsTask.TravelLocationsCallback() {
            @Override
            public void onSuccess(ArrayList<Place> places) {
                if (!isLoading()) {
                    progressBar.setVisibility(View.GONE);
                }
                retryingAuth = false;
                allLocations = places;
                TravelLocationsAdapter locationsAdapter = new TravelLocationsAdapter(hostActivity,
                        TravelFragment.this, userSettings, allLocations);
                lstAllLocations.setAdapter(locationsAdapter);
            }

            @Override
            public void onFailure(String msg) {
                try {
                    // Follows the same one-refresh-then-session-expiry rule as the shortcut load,
                    // but here the overlay is left up if another load is still running.
                    if (msg.equals("UnAuthorized")) {
                        if (retryingAuth) {
                            if (!isLoading()) {
                                progressBar.setVisibility(View.GONE);
                            }
                            AppUtils.showSessionExpired(hostActivity);
                        } else {
                            AppUtils.refreshToken(hostActivity, new Runnable() {
                                @Override
                                public void run() {
                                    retryingAuth = true;
                                    loadAllLocations();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }, true);
                        }
                    } else {
                        retryingAuth = false;
                        if (!isLoading()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (msg.isEmpty()) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        } else if (!msg.equals("no_internet")) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", msg));
                        }
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reverse geocodes the given coordinates with the app language and the maps key. Plain execute
     * runs the task on AsyncTask's serial executor rather than the thread pool.
     */
    private void reverseGeocode(double latitude, double longitude, String language, String authKey) {
        progressBar.setVisibility(View.VISIBLE);
        if (reverseGeocodeTask != null) {
            reverseGeocodeTask.cancel(true);
        }
        reverseGeocodeTask = new GeocodeTask(hostActivity, latitude, longitude, language, authKey, new GeocodeTask.GeocodeListener() {
            @Override
            public void onSuccess(GeoPlace location) {
                if (!isLoading()) {
                    progressBar.setVisibility(View.GONE);
                }
                currentLocation = location;
                // Region and country are joined with a comma: region A and country B display as
                // "A, B".
                tvMyLocationAddress.setText(String.format("%s, %s", currentLocation.getRegion(), currentLocation.getCountry()));
            }

            @Override
            public void onError(String error) {
                if (!isLoading()) {
                    progressBar.setVisibility(View.GONE);
                }
                // no_internet errors are not shown, and a geocode error never triggers a token
                // refresh.
                if (!error.equals("no_internet")) {
                    hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", error));
                }
            }
        });
        reverseGeocodeTask.execute();
    }

    /**
     * Sends the full place list, cancelling any earlier unfinished save first. The result goes to
     * SaveLocationsResultHandler, which also keeps the list for a retry.
     */
    public void saveLocations(ArrayList<Place> places) {
        progressBar.setVisibility(View.VISIBLE);
        if (saveLocationsTask != null) {
            saveLocationsTask.cancel(true);
        }
        saveLocationsTask = new UpdateTravelLocationsTask(hostActivity, places, new SaveLocationsResultHandler(this, places));
        saveLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the default-location flag, cancelling any earlier unfinished update first; the result
     * goes to SettingsUpdateHandler.
     */
    void updateSettings(boolean useDefaultLocation) {
        progressBar.setVisibility(View.VISIBLE);
        if (updateSettingsTask != null) {
            updateSettingsTask.cancel(true);
        }
        updateSettingsTask = new CurrentLocationUpdateTask(hostActivity, useDefaultLocation, new SettingsUpdateHandler(this, useDefaultLocation));
        updateSettingsTask.execute();
    }

    /**
     * Replaces the user object without touching the views; the icon only changes on the next
     * updateLocationIcon call.
     */
    public void setUserSettings(User userSettings) {
        this.userSettings = userSettings;
    }
}
