package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.common.AppPreferences;
import app.dialog.HomeFragment;

public class TravelRulesTest extends TravelTestBase {

    static LatLng marker(MapsActivity maps) {
        return maps.marker.getPosition();
    }

    /**
     * The map's ways to pick: a tap and a long press move the marker to that point, a dragged
     * marker is looked up where it is dropped, and the current-location button brings it back to
     * the device; a pick there is refused as already covered by the device's location.
     */
    @Test
    public void mapPicksByTapLongPressDragAndCurrentLocation() throws Exception {
        JSONObject user = account("rule1", "premium");
        MainActivity main = signInInBeirut(user);
        openTravel(main);
        click(main, R.id.btnAddLocation);
        MapsActivity maps = nextMaps(main);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        ViewGroup map = mapView(maps);
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        assertTrue(cx > 0 && cy > 0);

        tapMap(map, cx + 100, cy + 100);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        LatLng tapped = marker(maps);
        assertTrue(tapped.longitude > BEIRUT_LNG && tapped.latitude < BEIRUT_LAT);

        long down = longPress(map, cx - 100, cy + 100);
        touch(map, MotionEvent.ACTION_UP, cx - 100, cy + 100, down);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        LatLng pressed = marker(maps);
        assertTrue(pressed.longitude < tapped.longitude && pressed.latitude < tapped.latitude);

        // the marker's icon stands on its point: press inside it, drag it north-east
        dragMarker(map, cx, cy - 30, cx + 100, cy - 130);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        LatLng dropped = marker(maps);
        assertTrue(dropped.longitude > pressed.longitude && dropped.latitude > pressed.latitude);

        click(maps, R.id.ivActionIcon);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        assertEquals(BEIRUT_LAT, marker(maps).latitude, 1e-9);
        assertEquals(BEIRUT_LNG, marker(maps).longitude, 1e-9);

        confirmPlace(main, maps);
        assertTrue(infoMessages().contains(str(R.string.location_area_already_covered)));
        assertTrue(shownPlaces(main).isEmpty());
        assertTrue(serverPlaces(user).isEmpty());
    }

    /**
     * A pick within 1 km of a saved place is refused; a Plus member's new place is active even
     * while another one is.
     */
    @Test
    public void tooCloseToASavedPlaceIsRefusedAndPlusAddsItActive() throws Exception {
        JSONObject user = account("rule2", "plus");
        seedPlaces(user, "Paris,48.8566,2.3522,true");
        MainActivity main = signInInBeirut(user);
        openTravel(main);

        shortcut(main, "Paris").performClick();
        MapsActivity maps = nextMaps(main);
        assertEquals("Paris | Ile-de-France, France", infoWindow(maps));
        confirmPlace(main, maps);
        assertTrue(infoMessages().contains(str(R.string.location_area_already_covered)));
        assertEquals(Collections.singletonList("Paris|Paris country|true"), serverPlaces(user));

        shortcut(main, "London").performClick();
        maps = nextMaps(main);
        assertEquals("London | England, United Kingdom", infoWindow(maps));
        confirmPlace(main, maps);
        assertEquals(Arrays.asList("Paris|Paris country|true", "London|England, United Kingdom|true"), shownPlaces(main));
        assertEquals(Arrays.asList("Paris|Paris country|true", "London|England, United Kingdom|true"), serverPlaces(user));
    }

    /**
     * Plus members keep several places active; the last active place cannot be switched off while
     * the device location is off, and the device location cannot be switched off with no active place.
     */
    @Test
    public void plusTogglesSeveralButKeepsOneLocationInUse() throws Exception {
        createAccount(newEmail("amelie"), PASSWORD, "Amelie", "Female", "1995-01-01", "48.85,2.35");
        createAccount(newEmail("noura"), PASSWORD, "Noura", "Female", "1995-01-01", "25.20,55.27");
        JSONObject user = account("rule3", "plus");
        seedPlaces(user, "Paris,48.8566,2.3522,true", "Dubai,25.2048,55.2708,false");
        call("PUT", "/user/location/currentLocation", user.getString("access_token"), "{\"useDefaultLocation\":\"false\"}", false);
        MainActivity main = signInInBeirut(user);
        openTravel(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
        String keepOne = str(R.string.you_should_have_atleast_one_location);

        tapPlace(main, "Dubai");
        assertEquals(Arrays.asList("Paris|Paris country|true", "Dubai|Dubai country|true"), serverPlaces(user));
        // the deck takes in the people around every active place
        settle(300);
        click(main, R.id.rlHomeTab);
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        waitUntil("deck around Paris and Dubai", () -> TravelJobsTest.deck(home).containsAll(Arrays.asList("Amelie", "Noura")));
        openTravel(main);
        tapPlace(main, "Paris");
        assertEquals(Arrays.asList("Paris|Paris country|false", "Dubai|Dubai country|true"), serverPlaces(user));
        tapPlace(main, "Dubai");
        assertEquals(1, Collections.frequency(infoMessages(), keepOne));
        assertEquals(Arrays.asList("Paris|Paris country|false", "Dubai|Dubai country|true"), shownPlaces(main));

        click(main, R.id.rlMyCurrentLoc);
        settle(100);
        waitUntil("setting saved", () -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
        assertTrue(serverUsesDeviceLocation(user));
        tapPlace(main, "Dubai");
        assertEquals(Arrays.asList("Paris|Paris country|false", "Dubai|Dubai country|false"), serverPlaces(user));

        click(main, R.id.rlMyCurrentLoc);
        assertEquals(2, Collections.frequency(infoMessages(), keepOne));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
        assertTrue(serverUsesDeviceLocation(user));
    }

    /**
     * A membership the server no longer knows (the app still holds the flag from an earlier
     * session): the save answers 403 and the member is led to the offers; nothing is saved.
     */
    @Test
    public void forbiddenSaveLeadsToTheOffers() throws Exception {
        JSONObject user = account("rule4", null);
        MainActivity main = signInInBeirut(user);
        AppPreferences.getInstance(main).setPremium(true);
        openTravel(main);
        shortcut(main, "Dubai").performClick();
        MapsActivity maps = nextMaps(main);
        assertEquals("Dubai | Dubai, United Arab Emirates", infoWindow(maps));
        confirmPlace(main, maps);
        next(main, PremiumOffersActivity.class);
        assertTrue(shownPlaces(main).isEmpty());
        assertTrue(serverPlaces(user).isEmpty());
    }

    /**
     * Far from any known place the geocoder finds nothing: the Travel tab shows no address and an
     * error, the map puts no marker, and a name nobody knows gives no suggestion to search.
     */
    @Test
    public void unknownPlacesGiveNoAddressMarkerOrSuggestion() throws Exception {
        JSONObject user = account("rule5", "premium");
        deviceAt(0.5, -30.0);
        MainActivity main = signIn(user.getString("email"), PASSWORD);
        waitUntil("device location", () -> MainActivity.lastLocation != null);
        openTravel(main, false);
        waitUntil("error shown", () -> infoMessages().contains(str(R.string.message_error_occured)));
        assertEquals(str(R.string.fetching_location), text(main, R.id.tvMyCurrentLocAddress));

        click(main, R.id.btnAddLocation);
        MapsActivity maps = nextMaps(main);
        assertNull(infoWindow(maps));
        assertNull(maps.marker);

        type(maps, R.id.actvMap, "Qwxyz");
        settle(800);
        waitUntil("search done", () -> maps.findViewById(R.id.pbHeader).getVisibility() != View.VISIBLE);
        assertEquals(0, ((AutoCompleteTextView) maps.findViewById(R.id.actvMap)).getAdapter().getCount());
        ((TextView) maps.findViewById(R.id.actvMap)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(infoWindow(maps));
    }

    static View shortcut(MainActivity main, String name) {
        RecyclerView shortcuts = main.findViewById(R.id.rvCityShortcuts);
        waitUntil("shortcuts", () -> shortcuts.getAdapter() != null && shortcuts.getChildCount() > 0);
        for (int pos = 0; pos < shortcuts.getAdapter().getItemCount(); pos++) {
            shortcuts.scrollToPosition(pos);
            settle(60);
            RecyclerView.ViewHolder vh = shortcuts.findViewHolderForAdapterPosition(pos);
            if (vh != null && ((TextView) vh.itemView.findViewById(R.id.tvTravelShortcut)).getText().toString().equals(name)) {
                return vh.itemView;
            }
        }
        throw new AssertionError("no shortcut " + name);
    }
}
