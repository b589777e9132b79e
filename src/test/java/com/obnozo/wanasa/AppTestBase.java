package com.obnozo.wanasa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obnozo.wanasa.activities.LoginActivity;
import com.obnozo.wanasa.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the server replacement in stubs/backend, which it starts
 * when nothing answers yet. Screens are driven as a user drives them; the backend is only called
 * directly to put other accounts in it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final AtomicInteger SEQ = new AtomicInteger();
    static boolean backendStarted;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backendStarted) return;
        ProcessBuilder pb = new ProcessBuilder("sh", "stubs/backend/start.sh").inheritIO();
        pb.environment().put("RUN_DIR", System.getProperty("backend.run", "stubs/backend/run"));
        pb.environment().put("BIND", System.getProperty("backend.bind", "127.0.0.1"));
        Process p = pb.start();
        if (p.waitFor() != 0) fail("backend replacement did not start");
        backendStarted = true;
    }

    /** The app's preferences singleton outlives a test's application: each test starts from its own. */
    @Before
    public void freshPreferences() {
        app.common.AppPreferences.clearInstance();
    }

    /** An address no other test uses. */
    protected static String newEmail(String who) {
        return who + System.nanoTime() + "_" + SEQ.incrementAndGet() + "@example.com";
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Waits for the activity to start one of the class; returns its intent without starting it. */
    protected static Intent nextIntent(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the activity to start another one of the given class, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(cls, nextIntent(from, cls));
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The info messages the app has sent so far ("show_info_msg_broadcast"; BaseActivity shows them). */
    protected static java.util.List<String> infoMessages() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("show_info_msg_broadcast".equals(i.getAction())) out.add(i.getStringExtra("msg_bundle"));
        return out;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /**
     * Puts a verified account in the backend, as the sign-up flow leaves it; returns the server's
     * user with its tokens. Gender "Male" or "Female", birth date yyyy-MM-dd, location "lat,lng".
     */
    protected static JSONObject createAccount(String email, String password, String firstName, String gender,
                                              String birthDate, String location) throws Exception {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        values.put("gigyaID", "gigya-" + email);
        values.put("firstName", firstName);
        values.put("lastName", "Tester");
        values.put("email", email);
        values.put("password", sha256(password));
        values.put("dateOfBirth", birthDate + "T00:00:00.000Z");
        values.put("nationality", "Lebanon");
        values.put("gender", gender);
        values.put("isSocial", "false");
        values.put("location", location);
        JSONObject created = call("POST", "/user", null, form(values), true);
        if (created.getInt("status") >= 300) fail("account not created: " + created);
        JSONObject user = new JSONObject(created.getString("body"));
        call("PUT", "/user/verify", user.getString("access_token"), "{}", false);
        return user;
    }

    /** The app as a returning user finds it: language chosen and the intro seen. */
    protected static void skipFirstLaunch() {
        app.common.AppPreferences prefs = app.common.AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFirstLaunch(false);
        prefs.setIntroShown(true);
    }

    /**
     * Drops what earlier screens started. Robolectric's queue of started activities is
     * application-wide and hands out the newest first, so a later screen's checks would otherwise
     * read an older screen's starts as its own.
     */
    protected static void forgetStartedActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** A new process: the preferences are read again from storage, and earlier starts are dropped. */
    protected static void restartApp() {
        app.common.AppPreferences.clearInstance();
        forgetStartedActivities();
    }

    /** Starts the app at LoginActivity, waits for its form. */
    protected static LoginActivity launch() {
        forgetStartedActivities();
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        waitUntil("login form", () -> login.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        return login;
    }

    /**
     * Signs in through the login form and returns the MainActivity the app opens.
     */
    protected static MainActivity signIn(String email, String password) {
        skipFirstLaunch();
        LoginActivity login = launch();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnSignin);
        return followToMain(login);
    }

    /**
     * Waits for the login screen to open MainActivity, declining the chat-backup restore it offers
     * on a device without the account's chat database; returns the intent it started.
     */
    protected static Intent mainIntentFrom(LoginActivity login) {
        Intent[] found = new Intent[1];
        waitUntil("MainActivity after sign-in", () -> {
            Intent i;
            while ((i = shadowOf(login).getNextStartedActivity()) != null) {
                String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
                if (cls.equals(MainActivity.class.getName())) {
                    found[0] = i;
                    return true;
                }
                if (cls.endsWith("SignInHubActivity"))
                    shadowOf(login).receiveResult(i, Activity.RESULT_CANCELED, null);
            }
            return false;
        });
        return found[0];
    }

    /** Follows the login screen to the MainActivity it opens. */
    protected static MainActivity followToMain(LoginActivity login) {
        return start(MainActivity.class, mainIntentFrom(login));
    }

    // ---- the backend, for other accounts ----

    protected static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Calls the backend; returns the status and the body as {"status":.., "body":..}. */
    protected static JSONObject call(String method, String path, String token, String body, boolean form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.backend.example" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", form ? "application/x-www-form-urlencoded" : "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return new JSONObject().put("status", status).put("body", out.toString("UTF-8"));
    }

    /** What the backend has printed on its console so far. */
    protected static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                System.getProperty("backend.run", "stubs/backend/run"), "server.log")), StandardCharsets.UTF_8);
    }

    protected static String form(Map<String, String> values) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
