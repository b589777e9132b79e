package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.eurisko.corelib.customs.RangeSeekBar;

import com.obnozo.wanasa.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.AppPreferences;
import app.dialog.HomeFragment;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Helpers of the discover tests: people put in the backend at a spot of the globe no other test
 * uses, the device's location, the Home tab, drags on the deck and other people's sockets.
 */
public abstract class DiscoverTestBase extends AppTestBase {

    static final String PASSWORD = "secret123";
    static final Random RND = new Random();

    final List<Socket> sockets = new ArrayList<>();

    /** One person in the backend. */
    static class Person {
        String email, id, token, socketToken, name;
        JSONObject user;
    }

    @Before
    public void freshDevice() {
        // The preferences singleton would keep the previous test's store (and its tutorial flags).
        AppPreferences.clearInstance();
        MainActivity.lastLocation = null;
    }

    @After
    public void closeSockets() {
        for (Socket s : sockets) {
            s.disconnect();
            s.off();
        }
    }

    /** A spot far from every other test's people: [lat, lng]. */
    static double[] newSpot() {
        return new double[]{-55 + RND.nextDouble() * 110, -175 + RND.nextDouble() * 350};
    }

    /** "lat,lng" about km kilometres east of the spot. */
    static String east(double[] spot, double km) {
        double dLng = km / (111.32 * Math.cos(Math.toRadians(spot[0])));
        return spot[0] + "," + (spot[1] + dLng);
    }

    static Person person(String name, String gender, String birthDate, String location) throws Exception {
        Person p = new Person();
        p.email = newEmail(name.toLowerCase());
        p.name = name;
        p.user = createAccount(p.email, PASSWORD, name, gender, birthDate, location);
        p.id = p.user.getString("_id");
        p.token = p.user.getString("access_token");
        p.socketToken = p.user.getString("socket_token");
        return p;
    }

    /** Permission granted, GPS on and the device at the spot. */
    static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        slm.setLocationEnabled(true);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static HomeFragment home(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("Home");
        assertNotNull("Home tab", f);
        return (HomeFragment) f;
    }

    /** Signs in at the spot and waits for the deck to be laid out (cards or the empty message). */
    static MainActivity signInAt(Person p, double[] spot) {
        deviceAt(spot[0], spot[1]);
        MainActivity main = signIn(p.email, PASSWORD);
        waitUntil("the deck", () -> {
            HomeFragment h = home(main);
            return h.isAdded() && h.cardAdapter != null && main.findViewById(com.obnozo.wanasa.R.id.progressBar).getVisibility() != View.VISIBLE;
        });
        return main;
    }

    /** First names of the cards from the top one on. */
    static List<String> deck(MainActivity main) {
        HomeFragment h = home(main);
        List<String> names = new ArrayList<>();
        for (int i = h.cardStack.getTopIndex(); i < h.cardAdapter.getCount(); i++) names.add(h.cardAdapter.getItem(i).getFirstName());
        return names;
    }

    /** Drags the top card by (dx, dy) pixels and lets it go. */
    static void drag(MainActivity main, float dx, float dy) {
        View top = home(main).cardStack.getTopView();
        assertNotNull("a card on top", top);
        long t = SystemClock.uptimeMillis();
        float x = top.getWidth() / 2f, y = top.getHeight() / 2f;
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Waits for the top card to be the named one (animations and stack changes done). */
    static void waitTop(MainActivity main, String name) {
        waitUntil("top card " + name, () -> {
            List<String> d = deck(main);
            return !d.isEmpty() && d.get(0).equals(name) && main.findViewById(com.obnozo.wanasa.R.id.ivAcceptMatch).isEnabled();
        });
    }


    /** Whether the player was released (the stand-in keeps that to itself). */
    static boolean released(com.google.android.exoplayer2.SimpleExoPlayer player) throws Exception {
        java.lang.reflect.Field f = player.getClass().getDeclaredField("released");
        f.setAccessible(true);
        return f.getBoolean(player);
    }

    /** A returning user who has seen the three swipe tutorials. */
    static void seenTutorials() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setLikeTutorialShown(true);
        prefs.setDislikeTutorialShown(true);
        prefs.setSuperLikeTutorialShown(true);
    }

    /** Signs in as LoginActivity does right after a sign-up (MainActivity told from_signup_bundle). */
    static MainActivity signInFromSignUpAt(Person p, double[] spot) {
        deviceAt(spot[0], spot[1]);
        skipFirstLaunch();
        LoginActivity login = launch();
        type(login, com.obnozo.wanasa.R.id.etEmail, p.email);
        type(login, com.obnozo.wanasa.R.id.etPassword, PASSWORD);
        click(login, com.obnozo.wanasa.R.id.btnSignin);
        Intent mainIntent = mainIntentFrom(login);
        mainIntent.putExtra("from_signup_bundle", true);
        MainActivity main = start(MainActivity.class, mainIntent);
        waitUntil("the sign-up prompt", () -> main.getString(com.obnozo.wanasa.R.string.see_who_around_you_is_using_wanasah)
                .equals(text(main, com.obnozo.wanasa.R.id.tvNoResultTitle)));
        return main;
    }

    /** Opens the filter from the Home tab's "Edit profile" button and waits for its settings. */
    static InterestsActivity openInterests(MainActivity main) {
        click(main, com.obnozo.wanasa.R.id.btnNoResults);
        InterestsActivity interests = start(InterestsActivity.class, nextIntent(main, InterestsActivity.class));
        waitUntil("search settings loaded", () -> interests.findViewById(com.obnozo.wanasa.R.id.progressBar).getVisibility() != View.VISIBLE);
        return interests;
    }

    /** Drags the upper thumb of the age range to the given age. */
    @SuppressWarnings("unchecked")
    static void dragMaxAge(InterestsActivity interests, int age) throws Exception {
        ViewGroup box = interests.findViewById(com.obnozo.wanasa.R.id.rlAge);
        RangeSeekBar<Integer> bar = null;
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof RangeSeekBar) bar = (RangeSeekBar<Integer>) box.getChildAt(i);
        assertNotNull(bar);
        java.lang.reflect.Method toScreenX = RangeSeekBar.class.getDeclaredMethod("toScreenX", double.class);
        toScreenX.setAccessible(true);
        float from = (Float) toScreenX.invoke(bar, (bar.getSelectedMaxValue() - 18) / 81d);
        float to = (Float) toScreenX.invoke(bar, (age - 18) / 81d);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The page of the video header. */
    static View videoPage(MainActivity main) {
        return ((ViewPager) main.findViewById(com.obnozo.wanasa.R.id.vpHomeVideo)).getChildAt(0);
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap (down and up in place) on the view. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment waitDialog(MainActivity main, String tag) {
        waitUntil("dialog " + tag, () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && f.getView() != null;
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ---- other people's side, over the backend's socket.io and HTTP

    /** A connected socket of that person; events it hears are added to heard as "event:userId". */
    Socket socketOf(Person p, List<String> heard) throws Exception {
        // A first connection under load can fail: try again with a new socket.
        for (int attempt = 0; attempt < 3; attempt++) {
            IO.Options o = new IO.Options();
            o.forceNew = true;
            o.reconnection = false;
            // No polling-to-websocket upgrade, during which this client may hold back what it emits.
            o.transports = new String[]{"websocket"};
            o.query = "token=" + p.socketToken;
            Socket s = IO.socket("https://api.chat-backend.example", o);
            CountDownLatch connected = new CountDownLatch(1);
            s.on(Socket.EVENT_CONNECT, a -> connected.countDown());
            for (String ev : new String[]{"newMatch", "userMatch", "newSuperLike", "superLikeFailed", "roomCreated"}) {
                s.on(ev, a -> heard.add(ev + ":" + (a.length > 0 && a[0] instanceof JSONObject ? ((JSONObject) a[0]).optString("_id",
                        ((JSONObject) a[0]).optJSONObject("user") != null ? ((JSONObject) a[0]).optJSONObject("user").optString("_id") : "") : "")));
            }
            s.connect();
            sockets.add(s);
            if (connected.await(10, TimeUnit.SECONDS)) return s;
            s.disconnect();
            s.off();
        }
        fail("socket of " + p.name + " did not connect");
        return null;
    }

    static List<String> heardList() {
        return new CopyOnWriteArrayList<>();
    }

    /** The person swipes the target over its socket; waits until the server has taken it. */
    void swipe(Person from, String event, Person to) throws Exception {
        Socket s = socketOf(from, heardList());
        JSONObject args = new JSONObject().put("user", to.id);
        s.emit(event, args);
        long end = System.currentTimeMillis() + 10000, again = System.currentTimeMillis() + 2000;
        // The target leaves the swiper's candidates once the swipe is stored (the swiper must be
        // near the target with matching settings).
        while (System.currentTimeMillis() < end) {
            if (!ids(get("/user/profiles", from.token)).contains(to.id)) return;
            if (System.currentTimeMillis() > again) {
                s.emit(event, args); // the same swipe again: the server keeps one per pair
                again += 2000;
            }
            Thread.sleep(50);
        }
        fail(from.name + "'s " + event + " did not reach the server");
    }

    static JSONArray get(String path, String token) throws Exception {
        JSONObject r = call("GET", path, token, null, false);
        String body = r.getString("body");
        return r.getInt("status") == 204 || body.isEmpty() ? new JSONArray() : new JSONArray(body);
    }

    static JSONObject getObject(String path, String token) throws Exception {
        return new JSONObject(call("GET", path, token, null, false).getString("body"));
    }

    static List<String> ids(JSONArray users) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) out.add(users.getJSONObject(i).getString("_id"));
        return out;
    }

    /** Waits (real time) for a server-side condition. */
    static void waitServer(String what, ThrowingSupplier condition) {
        waitUntil(what, () -> {
            try {
                return condition.get();
            } catch (Exception e) {
                return false;
            }
        });
    }

    interface ThrowingSupplier {
        boolean get() throws Exception;
    }
}
