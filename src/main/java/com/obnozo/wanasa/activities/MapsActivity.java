/*
 * Lets the user pick a location on a Google map and returns it to the caller as a GeoPlace. The
 * map fragment is attached after a short delay; once ready, the map centers on the Place passed
 * in, or else on the last cached device location. Map taps, long presses, marker drags, the
 * current-location button and chosen search suggestions each start a reverse geocode or a
 * place-details request. Each success redraws a single draggable marker and stores the result in
 * placeToShow. Typing in the search box is debounced before an autocomplete request fills the
 * dropdown, and tapping the marker's info window finishes with placeToShow as the result.
 */
package com.obnozo.wanasa.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.GeoPlace;
import app.model.Place;
import app.net.task.GeocodeTask;
import app.net.task.PlaceAutocompleteTask;
import app.net.task.PlaceDetailsTask;
import app.ui.adapter.MapInfoWindowAdapter;
import app.ui.adapter.PlaceAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapsActivity extends ConnectedActivity implements OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnInfoWindowClickListener{
    AppCompatAutoCompleteTextView searchView;
    FrameLayout searchFrame, mapFrame;
    RelativeLayout rlProgress, rlMaps;

    private PlaceAdapter suggestionAdapter;
    ArrayList<GeoPlace> arrAddress;

    /**
     * Latest place found by a geocode or details lookup, and the value the info-window tap
     * returns; it starts as an empty GeoPlace until a lookup succeeds.
     */
    GeoPlace placeToShow;

    String language;
    AppPreferences sessionManager;
    /**
     * searching is raised only while the code itself writes into the search box, so the text
     * watcher does not start an autocomplete for that text; locating is true while a single GPS
     * fix is pending and blocks a second request.
     */
    boolean searching = false, locating = false;
    ProgressBar pbHeader;
    ImageView ivClear, ivCurrentLocation;
    Handler handler;

    private GoogleMap map;
    LocationListener locListener;
    Bitmap bitmap;
    Place startPlace;
    LocationManager locManager;
    PlaceAutocompleteTask getAutocompleteSuggestionsTask;
    PlaceDetailsTask placeDetailsTask;
    GeocodeTask geocodeTask;
    /**
     * One reusable runnable whose query is overwritten on each keystroke, so removing it from the
     * handler cancels any pending search.
     */
    SearchRunnable searchRunnable;
    String key;
    /**
     * The single marker currently on the map, replaced after each successful lookup; the location
     * button compares its position with the cached location.
     */
    Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
        initViews();
        initLocationListener();
        handler = new Handler();

        // The map fragment is attached 200 ms after onCreate, and getMapAsync later calls
        // onMapReady on this activity. Until then map is null and no map listeners exist, so a
        // lookup finishing earlier updates placeToShow but draws no marker.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SupportMapFragment mapFragment = SupportMapFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().replace(R.id.flMap, mapFragment, "mapFrag").commit();
                    mapFragment.getMapAsync(MapsActivity.this);
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                }
            }
        }, 200);


        ((WanasahApp) getApplication()).trackScreen(this, "Android - Travel - Add Location");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerDragListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // The Place from the intent wins over the last location shared through MainActivity; with
        // neither, no lookup runs and the map opens at its default camera with no marker.
        LatLng latLng = null;
        if (startPlace != null) {
            latLng = new LatLng(startPlace.getLatitude(), startPlace.getLongitude());
        } else if (MainActivity.lastLocation != null) {
            latLng = new LatLng(MainActivity.lastLocation.getLatitude(), MainActivity.lastLocation.getLongitude());
        }

        if (latLng != null) {
            loadLocation(latLng.latitude, latLng.longitude, language, key);
        }

        map.setInfoWindowAdapter(new MapInfoWindowAdapter(MapsActivity.this));
        map.setOnInfoWindowClickListener(this);
    }

    private void initViews() {
        arrAddress = new ArrayList<>();
        placeToShow = new GeoPlace();

        key = getString(R.string.google_maps_key);
        sessionManager = AppPreferences.getInstance(this);
        // It is passed as the language argument of every geocode, details and autocomplete request.
        language = sessionManager.getLanguage();
        searchRunnable = new SearchRunnable();

        // The marker icon is decoded once, scaled to 70 by 100 pixels without filtering, and
        // reused for every marker drawn.
        Bitmap icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_marker)).getBitmap();
        bitmap = Bitmap.createScaledBitmap(icon, 70, 100, false);

        try {
            // If the extra is missing or is not a Place, startPlace stays null and onMapReady
            // falls back to the cached last location.
            startPlace = (Place) getIntent().getSerializableExtra("user_bundle");
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }

        pbHeader = (ProgressBar) findViewById(R.id.pbHeader);

        ivClear = (ImageView) findViewById(R.id.ivClear);
        ivClear.setOnClickListener(this);

        ivCurrentLocation = (ImageView) findViewById(R.id.ivActionIcon);
        ivCurrentLocation.setImageResource(R.drawable.ic_current_location);
        ivCurrentLocation.setVisibility(View.VISIBLE);
        ivCurrentLocation.setOnClickListener(this);

        rlMaps = (RelativeLayout) findViewById(R.id.rlMaps);

        rlProgress = (RelativeLayout) findViewById(R.id.progressBar);
        rlProgress.setOnClickListener(this);

        searchFrame = (FrameLayout) findViewById(R.id.flSearch);
        searchFrame.setOnClickListener(this);

        mapFrame = (FrameLayout) findViewById(R.id.flMap);
        searchView = (AppCompatAutoCompleteTextView) findViewById(R.id.actvMap);
        GlobalFunctions.SetupTextView(searchView, MapsActivity.this, "fonts/" + getString(R.string.regular_font));

        suggestionAdapter = new PlaceAdapter(this, arrAddress);
        searchView.setAdapter(suggestionAdapter);
        // A threshold of 1 lets the dropdown open after a single typed character.
        searchView.setThreshold(1);
        // The keyboard search action acts like tapping the first suggestion; with an empty list it
        // only hides the keyboard, yet the action still counts as handled.
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            GlobalFunctions.hideKeyboard(MapsActivity.this);
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                try {
                    if (suggestionAdapter != null && suggestionAdapter.getCount() > 0) {
                        GeoPlace autocompletePlace = (GeoPlace) suggestionAdapter.getItem(0);
                        // setText fires the text watcher at once, so raising searching around it
                        // keeps the chosen address from being sent off as a new autocomplete
                        // query.
                        searching = true;
                        searchView.setText(autocompletePlace.getAddress());
                        searching = false;
                        searchPlace(autocompletePlace.getPlaceId(), language, key);
                        searchView.post(() -> searchView.dismissDropDown());
                    }
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                }
                handled = true;
            }
            return handled;
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s.length() == 0) {
                        ivClear.setVisibility(View.GONE);
                    } else {
                        ivClear.setVisibility(View.VISIBLE);
                    }
                    String input = s.toString();
                    // Each keystroke cancels the pending search and reschedules it, so only text
                    // left unchanged for 500 ms is queried; typing "par" quickly sends one request
                    // for "par" rather than three.
                    handler.removeCallbacks(searchRunnable);
                    // The ends are trimmed; the task URL-encodes the rest.
                    String query = input.trim();
                    if (!query.isEmpty()) {
                        if (!searching) {
                            searchRunnable.setQuery(query);
                            handler.postDelayed(searchRunnable, 500L);
                        }
                    } else {
                        if (arrAddress != null) {
                            arrAddress.clear();
                        }

                        if (suggestionAdapter != null) {
                            suggestionAdapter.clearPlaces();
                        }

                        suggestionAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    searching = true;
                    // position indexes arrAddress, which onPredictions set to the same list it
                    // handed to the adapter.
                    searchView.setText(arrAddress.get(position).getAddress());
                    searching = false;
                    searchPlace(arrAddress.get(position).getPlaceId(), language, key);
                    searchView.post(() -> searchView.dismissDropDown());
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                }
            }
        });
    }

    /**
     * Cancels a pending single GPS update and clears locating so that a later button tap can ask
     * again.
     */
    private void stopLocationUpdates() {
        if (locManager != null) {
            locManager.removeUpdates(locListener);
        }
        locating = false;
    }

    @Override
    public void finish() {
        // The exit animation mirrors the slide-in from onCreate and plays on every close,
        // including the result path from the info window.
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.ivClear:
                    // Clearing the text runs the watcher with an empty string, which also empties
                    // the suggestions.
                    searchView.setText("");
                    ivClear.setVisibility(View.GONE);
                    break;
                case R.id.ivActionIcon:
                    // A cached location is geocoded only when no marker exists or the marker sits
                    // elsewhere; the comparison is exact, so any difference in either coordinate
                    // starts a new lookup.
                    if (MainActivity.lastLocation != null) {
                        LatLng latLng = new LatLng(MainActivity.lastLocation.getLatitude(), MainActivity.lastLocation.getLongitude());
                        if (marker == null || marker.getPosition().latitude != latLng.latitude || marker.getPosition().longitude != latLng.longitude) {
                            loadLocation(latLng.latitude, latLng.longitude, language, key);
                        }
                    } else {
                        if (GlobalFunctions.checkGpsEnabled(MapsActivity.this) && AppUtils.hasLocationPermission(MapsActivity.this)) {
                            requestCurrentLocation();
                        } else {
                            sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.please_enable_location_in_settings)));
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        try {
            // The old marker goes at once; the new one appears only if the reverse geocode
            // succeeds, at the coordinates carried by the returned GeoPlace, and on failure the
            // map stays empty.
            map.clear();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            loadLocation(latLng.latitude, latLng.longitude, language, key);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        try {
            // A long press is handled exactly like a tap.
            map.clear();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            loadLocation(latLng.latitude, latLng.longitude, language, key);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        try {
            // Dropping the marker recenters on it and reverse geocodes the new point; on success
            // the map is cleared and a fresh marker replaces the dragged one.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14));
            loadLocation(marker.getPosition().latitude, marker.getPosition().longitude, language, key);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        try {
            // The info window is hidden during the drag because its title still names the previous
            // place until the new lookup finishes.
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any outstanding GPS request is dropped while the activity is not visible.
        stopLocationUpdates();
    }

    private void initLocationListener() {
        locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        locListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Every callback clears locating, so a status or provider change also unblocks
                // another request.
                locating = false;
                if (location != null) {
                    // The fix is written to the static field shared with MainActivity, so later
                    // button taps reuse it instead of asking GPS again.
                    MainActivity.lastLocation = location;
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    loadLocation(lat, lng, language, key);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                locating = false;
            }

            @Override
            public void onProviderEnabled(String provider) {
                locating = false;
            }

            @Override
            public void onProviderDisabled(String provider) {
                locating = false;
            }
        };
    }

    @SuppressLint("MissingPermission")
    private void requestCurrentLocation() {
        // The flag keeps taps made while a fix is pending from queuing duplicate requests; a null
        // Looper delivers the callback on the calling thread's looper, here the main thread.
        if (!locating && locManager != null) {
            locating = true;
            locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locListener, null);
        }
    }

    private void searchPlace(String autoCompletePlaceName, String language, String key) {
        rlProgress.setVisibility(View.VISIBLE);
        // Any earlier details request is cancelled before the new one starts, so the newest choice
        // is the one meant to be shown.
        if (placeDetailsTask != null) {
            placeDetailsTask.cancel(true);
        }

        // The first argument is the suggestion's place id, not its address text.
        placeDetailsTask = new PlaceDetailsTask(this, autoCompletePlaceName, language, key, new PlaceDetailsTask.PlaceDetailsCallback() {
            @Override
            public void onPlaceLoaded(GeoPlace place) {
                rlProgress.setVisibility(View.GONE);
                placeToShow = place;
                if (map != null) {
                    // Success clears the map and draws one draggable marker titled "region,
                    // country", tags it with the place, opens its info window and zooms to level
                    // 14; if the map is not ready only placeToShow changes.
                    map.clear();
                    LatLng latLng = new LatLng(placeToShow.getLatitude(), placeToShow.getLongitude());
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(placeToShow.getRegion() + ", " + placeToShow.getCountry())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    marker.setDraggable(true);
                    marker.setTag(place);
                    marker.showInfoWindow();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                }
            }

            @Override
            public void onError(String errorMessage) {
                rlProgress.setVisibility(View.GONE);
                // A "no_internet" error stays silent here; any other message is broadcast for
                // display.
                if (!errorMessage.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", errorMessage));
                }
            }
        });
        placeDetailsTask.execute();
    }

    private void loadLocation(double lat, double lng, String language, String key) {
        rlProgress.setVisibility(View.VISIBLE);
        // Same cancel-then-start pattern as searchPlace, used for reverse geocoding a coordinate
        // pair.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }

        geocodeTask = new GeocodeTask(this, lat, lng, language, key, new GeocodeTask.GeocodeListener() {
            @Override
            public void onSuccess(GeoPlace place) {
                rlProgress.setVisibility(View.GONE);
                placeToShow = place;
                if (map != null) {
                    // Marker handling matches the details callback, so the info window belongs to
                    // the latest place whichever route found it.
                    map.clear();
                    LatLng latLng = new LatLng(placeToShow.getLatitude(), placeToShow.getLongitude());
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(placeToShow.getRegion() + ", " + placeToShow.getCountry())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    marker.setDraggable(true);
                    marker.setTag(place);
                    marker.showInfoWindow();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                }
            }

            @Override
            public void onError(String errorMessage) {
                rlProgress.setVisibility(View.GONE);
                if (!errorMessage.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", errorMessage));
                }
            }
        });
        geocodeTask.execute();
    }

    /**
     * Debounced autocomplete job that the handler runs 500 ms after the last keystroke, using the
     * query stored last.
     */
    class SearchRunnable implements Runnable {
        String query = "";

        void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            try {
                // A request still running for an older query is cancelled before the new one
                // starts.
                if (getAutocompleteSuggestionsTask != null && getAutocompleteSuggestionsTask.running) {
                    getAutocompleteSuggestionsTask.cancel(true);
                }
                if (!query.isEmpty()) {
                    searchPlaces(query, language);
                }
            } catch (Exception ex) {
                GlobalFunctions.printException(ex);
            }
        }
    }

    private void searchPlaces(String query, String language) {
        // Old suggestions are cleared before the request, so stale results for a previous query
        // are dropped while the new one loads.
        if (arrAddress != null) {
            arrAddress.clear();
        }

        if (suggestionAdapter != null) {
            suggestionAdapter.clearPlaces();
        }

        pbHeader.setVisibility(View.VISIBLE);
        getAutocompleteSuggestionsTask = new PlaceAutocompleteTask(this, query, language, key, new PlaceAutocompleteTask.PlaceAutocompleteCallback() {
            @Override
            public void onPredictions(ArrayList<GeoPlace> places) {
                pbHeader.setVisibility(View.GONE);
                // arrAddress now points at the returned list, the same one the adapter holds,
                // which the item-click handler indexes.
                arrAddress = places;
                suggestionAdapter.setPlaces(arrAddress);
                suggestionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage) {
                pbHeader.setVisibility(View.GONE);
                if (!errorMessage.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", errorMessage));
                }
            }
        });
        getAutocompleteSuggestionsTask.execute();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try {
            // The result carries placeToShow under the same "user_bundle" key this activity reads
            // its starting Place from; before any lookup succeeds it is the empty GeoPlace made in
            // initViews.
            Intent resultLoc = new Intent();
            resultLoc.putExtra("user_bundle", placeToShow);
            setResult(RESULT_OK, resultLoc);
            finish();
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        // All three tasks are cancelled and detached, and the pending debounced search is removed
        // so it cannot start a request after the activity is gone.
        if (placeDetailsTask != null) {
            placeDetailsTask.cancel(true);
            placeDetailsTask.detach();
        }
        if (getAutocompleteSuggestionsTask != null) {
            getAutocompleteSuggestionsTask.cancel(true);
            getAutocompleteSuggestionsTask.detach();
        }
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
            geocodeTask.detachActivity();
        }
        handler.removeCallbacks(searchRunnable);
        GlobalFunctions.unbindDrawables(rlMaps, this);
        super.onDestroy();
    }
}
