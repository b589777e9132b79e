/*
 * Robolectric tests that drive the Travel tab of MainActivity for accounts of each membership tier
 * and check both the screen and what the server then stores. Each test builds an account through
 * the inherited helpers, may seed saved places, signs in with the device at Beirut and opens the
 * Travel tab before acting on it. Places are compared as "name|address|active" strings, in list
 * order, both as shown and as read back from the server. The static deck helper reads the home
 * fragment's card adapter so tests can tell which location the people deck is built around.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.DialogFragment;

import app.dialog.HomeFragment;

import java.util.Arrays;

public class TravelJobsTest extends TravelTestBase {

    /** Job 1: the Travel tab shows "region, country" of the device, the city shortcuts and the saved places. */
    @Test
    public void travelTabShowsLocationShortcutsAndPlaces() throws Exception {
        JSONObject user = account("trav1", "premium");
        // Each seed reads "name,latitude,longitude,active"; seeded places come back with a "name
        // country" address rather than a geocoded one, as the assertion below shows.
        seedPlaces(user, "Paris,48.8566,2.3522,true", "Dubai,25.2048,55.2708,false");
        MainActivity main = signInInBeirut(user);
        openTravel(main);

        assertEquals("Beirut Governorate, Lebanon", text(main, R.id.tvMyCurrentLocAddress));
        RecyclerView shortcuts = main.findViewById(R.id.rvCityShortcuts);
        // The shortcut adapter is filled after the tab opens, so this polls until all 8 city
        // shortcuts are bound before checking visibility.
        waitUntil("shortcuts", () -> shortcuts.getAdapter() != null && shortcuts.getAdapter().getItemCount() == 8);
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        assertEquals(Arrays.asList("Paris|Paris country|true", "Dubai|Dubai country|false"), shownPlaces(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
    }

    /**
     * Job 2: a place is added from a city shortcut and from "add location" by searching its name;
     * tapping the info window returns it and the list is saved on the server.
     */
    @Test
    public void addPlaceFromShortcutAndBySearch() throws Exception {
        JSONObject user = account("trav2", "premium");
        MainActivity main = signInInBeirut(user);
        openTravel(main);
        RecyclerView shortcuts = main.findViewById(R.id.rvCityShortcuts);
        waitUntil("shortcuts", () -> shortcuts.getAdapter() != null && shortcuts.getChildCount() > 0);

        // the Dubai shortcut opens the map at Dubai
        View dubai = null;
        // Only laid-out children are scanned, so Dubai must be among the visible shortcuts; if it
        // is not, dubai stays null and the click below ends the test with a NullPointerException.
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            View c = shortcuts.getChildAt(i);
            if (((TextView) c.findViewById(R.id.tvTravelShortcut)).getText().toString().equals("Dubai")) dubai = c;
        }
        dubai.performClick();
        MapsActivity maps = nextMaps(main);
        assertEquals("Dubai | Dubai, United Arab Emirates", infoWindow(maps));
        confirmPlace(main, maps);
        // With no saved place yet, the first one added comes back active.
        assertEquals(Arrays.asList("Dubai|Dubai, United Arab Emirates|true"), shownPlaces(main));

        // "add location" starts at the device's place; searching "Paris" moves the marker there
        click(main, R.id.btnAddLocation);
        maps = nextMaps(main);
        assertEquals("Beirut | Beirut Governorate, Lebanon", infoWindow(maps));
        type(maps, R.id.actvMap, "Paris");
        // The lambda needs an effectively final variable, and maps is reassigned above, so m holds
        // the current map screen.
        MapsActivity m = maps;
        waitUntil("suggestions", () -> ((AutoCompleteTextView) m.findViewById(R.id.actvMap)).getAdapter().getCount() > 0);
        ((TextView) maps.findViewById(R.id.actvMap)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Paris | Ile-de-France, France", infoWindow(maps));
        confirmPlace(main, maps);

        // Paris joins inactive while Dubai stays active: a premium member keeps a single active
        // place.
        assertEquals(Arrays.asList("Dubai|Dubai, United Arab Emirates|true", "Paris|Ile-de-France, France|false"),
                shownPlaces(main));
        assertEquals(Arrays.asList("Dubai|Dubai, United Arab Emirates|true", "Paris|Ile-de-France, France|false"),
                serverPlaces(user));
    }

    /**
     * Job 3: a premium member keeps one active place (activating one switches the other off), turns
     * the device location off, and the deck then shows the people around the active place.
     */
    @Test
    public void premiumTogglesOnePlaceAndTheDeckFollowsIt() throws Exception {
        // Layla lives at Beirut and Amelie near Paris, so which of them the deck holds shows which
        // location it is built around.
        createAccount(newEmail("layla"), PASSWORD, "Layla", "Female", "1995-01-01", BEIRUT_LAT + "," + BEIRUT_LNG);
        createAccount(newEmail("amelie"), PASSWORD, "Amelie", "Female", "1995-01-01", "48.85,2.35");
        JSONObject user = account("trav3", "premium");
        seedPlaces(user, "Paris,48.8566,2.3522,false", "Dubai,25.2048,55.2708,false");
        MainActivity main = signInInBeirut(user);
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        waitUntil("deck around Beirut", () -> deck(home).contains("Layla"));
        assertFalse(deck(home).contains("Amelie"));

        openTravel(main);
        // Activating Dubai and then Paris must leave only Paris active, both on screen and on the
        // server.
        tapPlace(main, "Dubai");
        tapPlace(main, "Paris");
        assertEquals(Arrays.asList("Paris|Paris country|true", "Dubai|Dubai country|false"), shownPlaces(main));
        assertEquals(Arrays.asList("Paris|Paris country|true", "Dubai|Dubai country|false"), serverPlaces(user));

        // Switches the device location off; the hidden progress bar marks the end of the save,
        // after which the server is checked.
        click(main, R.id.rlMyCurrentLoc);
        settle(100);
        waitUntil("setting saved", () -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
        assertFalse(serverUsesDeviceLocation(user));

        settle(300);
        click(main, R.id.rlHomeTab);
        HomeFragment deckHome = (HomeFragment) main.fragments.get(0);
        waitUntil("deck around Paris", () -> deck(deckHome).contains("Amelie"));
        assertFalse(deck(deckHome).contains("Layla"));
    }

    /** Job 4: a saved place is deleted after confirming; the last one gone, the device location is on again. */
    @Test
    public void deletePlaceAfterConfirming() throws Exception {
        JSONObject user = account("trav4", "plus");
        seedPlaces(user, "Paris,48.8566,2.3522,true");
        // The device location is switched off on the server before sign-in, so the tab opens with
        // its check mark hidden.
        call("PUT", "/user/location/currentLocation", user.getString("access_token"), "{\"useDefaultLocation\":\"false\"}", false);
        MainActivity main = signInInBeirut(user);
        openTravel(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());

        placeRow(main, "Paris").findViewById(R.id.rlDelete).performClick();
        settle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("message_action_dialog");
        assertEquals(str(R.string.are_you_sure_delete_location),
                ((TextView) dialog.getView().findViewById(R.id.tvDiagSubTitle)).getText().toString());
        dialog.getView().findViewById(R.id.tvDiagConfirm).performClick();
        settle(100);
        // Both conditions are awaited so the server read below happens after the delete request
        // has finished.
        waitUntil("deleted", () -> shownPlaces(main).isEmpty()
                && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertTrue(serverPlaces(user).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCheckMyCurrentLoc).getVisibility());
        // serverUsesDeviceLocation throws a checked exception, which the lambda cannot throw, so
        // it is wrapped; the flag is polled because it may change on the server after the list
        // empties.
        waitUntil("device location on", () -> {
            try {
                return serverUsesDeviceLocation(user);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Job 5: a member who is neither premium nor plus is led to the offers from "add location" and from a shortcut. */
    @Test
    public void freeMemberIsLedToTheOffers() throws Exception {
        // A null tier gives an account that is neither premium nor plus.
        JSONObject user = account("trav5", null);
        MainActivity main = signInInBeirut(user);
        openTravel(main);
        click(main, R.id.btnAddLocation);
        PremiumOffersActivity offers = next(main, PremiumOffersActivity.class);
        assertTrue(offers.findViewById(R.id.vpPremiumOffers).isShown());

        RecyclerView shortcuts = main.findViewById(R.id.rvCityShortcuts);
        waitUntil("shortcuts", () -> shortcuts.getChildCount() > 0);
        // Any shortcut, here the first one bound, leads a free member to the offers instead of the
        // map.
        shortcuts.getChildAt(0).performClick();
        next(main, PremiumOffersActivity.class);
    }

    /**
     * Returns the first names of the cards in adapter order, or an empty list while the adapter is
     * still null, so waitUntil can poll before the deck has loaded; TravelRulesTest calls it too.
     */
    static List<String> deck(HomeFragment home) {
        List<String> names = new ArrayList<>();
        if (home.cardAdapter == null) return names;
        for (int i = 0; i < home.cardAdapter.getCount(); i++) names.add(home.cardAdapter.getItem(i).getFirstName());
        return names;
    }
}
