package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.dialog.TravelFragment;

/**
 * Helpers of the travel and premium tests: accounts in Beirut (optionally paying, seeded through
 * the backend as a store receipt would), a device whose location is known, the Travel tab, the
 * stand-in map driven by touches, and the info messages the app broadcasts.
 */
public abstract class TravelTestBase extends AppTestBase {

    static final double BEIRUT_LAT = 33.8938, BEIRUT_LNG = 35.5018;
    static final String PASSWORD = "Secret123!";

    @Before
    public void resetStatics() {
        app.common.AppPreferences.clearInstance();
        MainActivity.lastLocation = null;
        MainActivity.cachedCatalog = null;
        com.android.billingclient.api.b_2.clearPurchasesForTest();
    }

    /** A verified account living in Beirut; type "plus" or "premium" makes it a paying member. */
    protected static JSONObject account(String who, String type) throws Exception {
        String email = newEmail(who);
        JSONObject user = createAccount(email, PASSWORD, who, "Male", "1990-05-05", BEIRUT_LAT + "," + BEIRUT_LNG);
        user.put("email", email);
        if (type != null) subscribeThroughBackend(user.getString("access_token"), type);
        return user;
    }

    /** Records a store receipt for the first package of the plan of that type, as the app sends it. */
    protected static void subscribeThroughBackend(String token, String type) throws Exception {
        JSONObject catalog = new JSONObject(call("GET", "/user/packages", token, null, false).getString("body"));
        JSONArray plans = catalog.getJSONArray("packages");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (!plan.getString("type").equals(type)) continue;
            JSONObject price = plan.getJSONArray("packages").getJSONObject(0);
            JSONObject data = new JSONObject().put("productId", price.getString("androidPurchase"))
                    .put("purchaseToken", "seed-" + System.nanoTime()).put("purchaseTime", System.currentTimeMillis());
            JSONObject body = new JSONObject().put("duration", price.getInt("duration"))
                    .put("packageID", price.getString("packageID")).put("type", type)
                    .put("receipt", new JSONObject().put("data", data.toString()).put("signature", "seed"));
            JSONObject answer = call("PUT", "/user/subscribe/" + type, token, body.toString(), false);
            if (answer.getInt("status") != 200) throw new AssertionError("subscription not seeded: " + answer);
            return;
        }
        throw new AssertionError("no plan of type " + type);
    }

    /** The device's location is on, allowed, and its last fix is at lat,lng. */
    protected static void deviceAt(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Signs in from a device in Beirut and waits for the app to know the location. */
    protected static MainActivity signInInBeirut(JSONObject user) throws Exception {
        deviceAt(BEIRUT_LAT, BEIRUT_LNG);
        MainActivity main = signIn(user.getString("email"), PASSWORD);
        waitUntil("device location", () -> MainActivity.lastLocation != null);
        return main;
    }

    /** Taps the Travel tab and waits for its current location, shortcuts and saved places. */
    protected static TravelFragment openTravel(MainActivity main) {
        return openTravel(main, true);
    }

    /** As openTravel; without an address expected, waits for the shortcuts and the end of the lookups. */
    protected static TravelFragment openTravel(MainActivity main, boolean withAddress) {
        settle(300);
        click(main, R.id.rlTravelTab);
        TravelFragment[] found = new TravelFragment[1];
        waitUntil("Travel tab loaded", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof TravelFragment && f.getView() != null) found[0] = (TravelFragment) f;
            }
            return found[0] != null && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                    && (withAddress ? !text(main, R.id.tvMyCurrentLocAddress).equals(str(R.string.fetching_location))
                    : ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.rvCityShortcuts)).getAdapter() != null);
        });
        return found[0];
    }

    /** The rows of the saved places list. */
    protected static List<View> placeRows(Activity main) {
        ListView list = main.findViewById(R.id.lstAllLocations);
        List<View> rows = new ArrayList<>();
        if (list.getAdapter() == null) return rows;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        if (list.getChildCount() == list.getAdapter().getCount()) {
            for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The row of the saved place of that name. */
    protected static View placeRow(Activity main, String name) {
        for (View row : placeRows(main)) {
            if (((android.widget.TextView) row.findViewById(R.id.tvAddress)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + shownPlaces(main));
    }

    /** Taps a saved place's row (toggles it) and waits for the save. */
    protected static void tapPlace(Activity main, String name) {
        placeRow(main, name).findViewById(R.id.rlTravelLoc).performClick();
        settle(100);
        waitUntil("save", () -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** Puts saved places in the account (each "name,lat,lng,active"), as an earlier session left them. */
    protected static void seedPlaces(JSONObject user, String... places) throws Exception {
        JSONArray list = new JSONArray();
        for (String p : places) {
            String[] f = p.split(",");
            list.put(new JSONObject().put("name", f[0]).put("country", f[0] + " country")
                    .put("location", f[1] + "," + f[2]).put("active", Boolean.parseBoolean(f[3])));
        }
        JSONObject answer = call("PUT", "/user/location/travel", user.getString("access_token"), list.toString(), false);
        if (answer.getInt("status") != 200) throw new AssertionError("places not seeded: " + answer);
    }

    /** The server's useDefaultLocation flag of the account. */
    protected static boolean serverUsesDeviceLocation(JSONObject user) throws Exception {
        JSONObject me = new JSONObject(call("GET", "/user", user.getString("access_token"), null, false).getString("body"));
        return me.getBoolean("useDefaultLocation");
    }

    // ---- the stand-in map, driven by touches on its view ----

    /** The map's view in MapsActivity, once the map fragment is shown. */
    protected static ViewGroup mapView(MapsActivity maps) {
        Fragment f = maps.getSupportFragmentManager().findFragmentByTag("mapFrag");
        assertNotNull("map fragment", f);
        return (ViewGroup) f.getView();
    }

    protected static void touch(View v, int action, float x, float y, long downTime) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static Intent mapsRequest;

    /** Waits for the Travel tab to open MapsActivity, starts it and waits for its first marker. */
    protected static MapsActivity nextMaps(MainActivity main) {
        mapsRequest = nextIntent(main, MapsActivity.class);
        MapsActivity maps = start(MapsActivity.class, mapsRequest);
        waitUntil("map fragment", () -> maps.getSupportFragmentManager().findFragmentByTag("mapFrag") != null
                && maps.getSupportFragmentManager().findFragmentByTag("mapFrag").getView() != null);
        return maps;
    }

    /** Waits for the lookups to end and returns the info window's "address | city, country", or null without one. */
    protected static String infoWindow(MapsActivity maps) {
        settle(100);
        waitUntil("map lookup", () -> maps.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        ViewGroup map = mapView(maps);
        if (map.getChildCount() == 0) return null;
        View w = map.getChildAt(0);
        return ((android.widget.TextView) w.findViewById(R.id.tvAddress)).getText() + " | "
                + ((android.widget.TextView) w.findViewById(R.id.tvCityCountry)).getText();
    }

    /** Taps the info window (the confirm control) and hands the result to the Travel tab. */
    protected static void confirmPlace(MainActivity main, MapsActivity maps) {
        ViewGroup map = mapView(maps);
        assertNotNull("info window", map.getChildAt(0));
        map.getChildAt(0).performClick();
        org.junit.Assert.assertTrue(maps.isFinishing());
        shadowOf(main).receiveResult(mapsRequest, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        settle(100);
        waitUntil("save", () -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** The saved places of the account on the server, as "name|country|active". */
    protected static List<String> serverPlaces(JSONObject user) throws Exception {
        JSONObject answer = call("GET", "/user/location/travel", user.getString("access_token"), null, false);
        List<String> out = new ArrayList<>();
        if (answer.getInt("status") == 204) return out;
        JSONArray list = new JSONArray(answer.getString("body"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            out.add(p.getString("name") + "|" + p.getString("country") + "|" + p.getBoolean("active"));
        }
        return out;
    }

    /** The rows of the saved places list as "name|country|active". */
    protected static List<String> shownPlaces(Activity main) {
        List<String> out = new ArrayList<>();
        for (View row : placeRows(main)) {
            out.add(((android.widget.TextView) row.findViewById(R.id.tvAddress)).getText() + "|"
                    + ((android.widget.TextView) row.findViewById(R.id.tvCityCountry)).getText() + "|"
                    + (row.findViewById(R.id.ivCheckLocation).getVisibility() == View.VISIBLE));
        }
        return out;
    }

    /** A long press at a point of the map (on a draggable marker it starts a drag). */
    protected static long longPress(ViewGroup map, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, x, y, down);
        settle(ViewConfiguration.getLongPressTimeout() + 300);
        return down;
    }

    /** Long presses the marker at (x, y), drags it to (toX, toY) and lifts the finger. */
    protected static void dragMarker(ViewGroup map, float x, float y, float toX, float toY) {
        long down = longPress(map, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(map, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y + (toY - y) * i / 5, down);
        }
        touch(map, MotionEvent.ACTION_UP, toX, toY, down);
        settle(100);
    }

    /** A short tap at a point of the map. */
    protected static void tapMap(ViewGroup map, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, x, y, down);
        touch(map, MotionEvent.ACTION_UP, x, y, down);
        settle(100);
    }
}
