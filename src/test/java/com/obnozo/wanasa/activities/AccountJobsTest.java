/*
 * Tests each account and session job by driving the real screens under Robolectric and then
 * checking the backend directly, for example by asking GET /user with the token the app stored.
 * Every test that needs an account makes its own with newEmail and createAccount, so the tests
 * share no server state. Preferences start fresh before each test, and the tokens, email and
 * password the app keeps there are encrypted, so the tests decrypt them with GlobalFunctions
 * before comparing or sending them.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.StandInAccounts;
import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.UserProfile;

/** The account and session jobs, each as a user does it. */
public class AccountJobsTest extends AccountTestBase {

    /**
     * createAccount stores only the SHA-256 hex of this value; the forgot-password test hashes it
     * again to show the old password is refused.
     */
    static final String PASSWORD = "Secret123";

    /**
     * Returns the server's user with its tokens, already verified, with one fixed male profile and
     * a "lat,lng" location.
     */
    static JSONObject account(String email) throws Exception {
        return createAccount(email, PASSWORD, "Rami", "Male", "1990-05-12", "33.8938,35.5018");
    }

    /**
     * Starting LoginActivity from this intent skips launch(), so earlier starts are not cleared
     * and no first-launch state is set.
     */
    static Intent loginIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    /** The server's answer to GET /user with the session the app stored. */
    static int serverStatusOfStoredSession() throws Exception {
        // The stored access token is encrypted; the decrypted value goes out as the Authorization
        // header, so 200 means the server still takes the session and 401 means it does not.
        String token = GlobalFunctions.decryptData(prefs().getAccessToken());
        return call("GET", "/user", token, null, false).getInt("status");
    }

    // 1
    @Test
    public void firstLaunchAsksLanguageThenWelcomeQuestion() {
        // No skipFirstLaunch here: with fresh preferences the login screen opens on its language
        // dialog.
        LoginActivity login = start(LoginActivity.class, loginIntent());
        LanguageDialogView dialog = new LanguageDialogView(login);
        // Index 0 is English, as the "en" check shows; the pick finishes this screen and starts a
        // new LoginActivity.
        pickLanguage(dialog.list, 0);
        assertTrue(login.isFinishing());
        assertEquals("en", prefs().getLanguage());

        LoginActivity again = next(login, LoginActivity.class);
        // Accepting the welcome question is what sets the three preferences checked next and shows
        // the form.
        answerDialog(again, true);
        assertFalse(prefs().isFirstLaunch());
        assertTrue(prefs().isIntroShown());
        assertFalse(prefs().isShowVideo());
        assertEquals(View.VISIBLE, again.findViewById(R.id.llLogin).getVisibility());
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("app_lang_frag") == null);
    }

    // 2
    @Test
    public void signInWithEmailAndPasswordOpensMain() throws Exception {
        String email = newEmail("signin");
        account(email);
        // A blank typed after the address: the app sends it as typed, the server finds the account alike
        MainActivity main = signIn(email + " ", PASSWORD);
        assertNotNull(main);
        assertEquals(200, serverStatusOfStoredSession());
        // The address was stored as typed, trailing blank included, hence the trim.
        assertEquals(email, GlobalFunctions.decryptData(prefs().getEmail()).trim());
    }

    // 3
    @Test
    public void pinSetInSettingsGuardsTheNextStart() throws Exception {
        String email = newEmail("pin");
        account(email);
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        assertTrue(prefs().isKeepLogin());
        click(settings, R.id.rlLockApp);
        SetPinActivity setPin = next(settings, SetPinActivity.class);
        type(setPin, R.id.etEmailPin, "2468");
        // The mark is taken right before each submit and handed to expectInfo with the message
        // that submit should produce.
        int m = mark();
        click(setPin, R.id.btnSubmit);
        expectInfo(m, str(R.string.pin_set_successfully));
        assertTrue(setPin.isFinishing());

        // The app starts again
        restartApp();
        LoginActivity login = start(LoginActivity.class, loginIntent());
        // nextIntent only waits for the start, so the test starts PinActivity itself and later
        // hands its result back by hand.
        Intent pinIntent = nextIntent(login, PinActivity.class);
        PinActivity pin = start(PinActivity.class, pinIntent);
        // A PIN other than the 2468 set above, so the incorrect-PIN message is expected and the
        // screen stays open.
        type(pin, R.id.etEmailPin, "1357");
        m = mark();
        click(pin, R.id.btnSubmit);
        expectInfo(m, str(R.string.incorrect_pin));
        assertFalse(pin.isFinishing());
        type(pin, R.id.etEmailPin, "2468");
        click(pin, R.id.btnSubmit);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Robolectric does not pass a finished activity's result to the one that started it;
        // receiveResult does, and only then does the login screen go on to MainActivity.
        shadowOf(login).receiveResult(pinIntent, Activity.RESULT_OK, null);
        assertNotNull(followToMain(login));
        assertEquals(200, serverStatusOfStoredSession());
    }

    // 4
    @Test
    public void skipOpensGuestModeAndAccountTabLeadsToLogin() {
        skipFirstLaunch();
        LoginActivity login = launch();
        click(login, R.id.tvSkip);
        MainActivity main = next(login, MainActivity.class);
        // A guest has no stored user id.
        assertTrue(prefs().getUserId().isEmpty());
        click(main, R.id.rlProfileTab);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(str(R.string.please_login_use_feature), shadowOf(prompt).getMessage().toString());
        // The positive button of the log-in prompt is what sends the guest to LoginActivity.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent back = nextIntent(main, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK, so returning to login leaves none of the guest's screens
        // behind it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(start(LoginActivity.class, back));
    }

    // 5
    @Test
    public void forgotPasswordResetsWithThePrintedPin() throws Exception {
        String email = newEmail("forgot");
        account(email);
        skipFirstLaunch();
        LoginActivity login = launch();
        type(login, R.id.etEmail, email);
        // The address typed on the login form is carried to the forgot screen, as the next check
        // shows.
        click(login, R.id.tvForgotPass);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        assertEquals(email, text(forgot, R.id.etEmailPin));
        click(forgot, R.id.btnSubmit);
        // The first submit switches the same screen to its PIN step, seen when the new-password
        // field becomes visible.
        waitUntil("PIN step", () -> forgot.findViewById(R.id.etPassword).getVisibility() == View.VISIBLE);
        String pin = resetPin(email);

        // Picks a PIN that surely differs from the real one: "000000" unless the real one is
        // "000000", then "111111".
        String wrong = pin.equals("000000") ? "111111" : "000000";
        type(forgot, R.id.etEmailPin, wrong);
        type(forgot, R.id.etPassword, "BrandNew99");
        type(forgot, R.id.etConfirmPassword, "BrandNew99");
        int m = mark();
        click(forgot, R.id.btnSubmit);
        expectInfo(m, str(R.string.wrong_pin_entered));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.etEmailPin, pin);
        m = mark();
        click(forgot, R.id.btnSubmit);
        expectInfo(m, str(R.string.password_changed_successfully));
        assertTrue(forgot.isFinishing());

        // The old password's hash now gets 401 from authenticate. The email is URL-encoded by
        // hand, and the hex hash needs no encoding.
        assertEquals(401, call("POST", "/user/authenticate", null, "grant_type=password&email="
                + java.net.URLEncoder.encode(email, "UTF-8") + "&password=" + sha256(PASSWORD), true).getInt("status"));
        assertNotNull(signIn(email, "BrandNew99"));
    }

    // 6
    @Test
    public void changePasswordFromSettings() throws Exception {
        String email = newEmail("change");
        account(email);
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        click(settings, R.id.rlChangePass);
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        // On this screen the etEmailPin field takes the current password; a wrong one gives the
        // generic error and keeps the screen open.
        type(change, R.id.etEmailPin, "NotMyPass1");
        type(change, R.id.etPassword, "Changed1234");
        type(change, R.id.etConfirmPassword, "Changed1234");
        int m = mark();
        click(change, R.id.btnSubmit);
        expectInfo(m, str(R.string.message_error_occured));
        assertFalse(change.isFinishing());

        type(change, R.id.etEmailPin, PASSWORD);
        m = mark();
        click(change, R.id.btnSubmit);
        expectInfo(m, str(R.string.password_changed_successfully));
        assertTrue(change.isFinishing());
        // The app also keeps the new password in preferences, encrypted.
        assertEquals("Changed1234", GlobalFunctions.decryptData(prefs().getPassword()));

        assertNotNull(signIn(email, "Changed1234"));
    }

    // 7
    @Test
    public void languageSwitchesToArabicRightToLeftAndBack() throws Exception {
        skipFirstLaunch();
        LoginActivity login = launch();
        click(login, R.id.tvLang);
        // Index 1 is Arabic; the pick restarts LoginActivity, which then has to show its form
        // again.
        pickLanguage(new LanguageDialogView(login).list, 1);
        assertEquals("ar", prefs().getLanguage());
        LoginActivity arabic = next(login, LoginActivity.class);
        waitUntil("login form", () -> arabic.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        Configuration c = arabic.getResources().getConfiguration();
        // The new activity's configuration carries the Arabic locale and right-to-left layout, and
        // its rtl field follows them.
        assertEquals("ar", c.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.getLayoutDirection());
        assertTrue(arabic.rtl);
        // The expected Arabic texts of the language toggle and the sign-in button.
        assertEquals("\u0639\u0631", text(arabic, R.id.tvLang));
        assertEquals("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644", text(arabic, R.id.btnSignin));

        String email = newEmail("lang");
        account(email);
        // The Arabic choice survives the sign-in, so settings opens right-to-left as well.
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        assertEquals(View.LAYOUT_DIRECTION_RTL, settings.getResources().getConfiguration().getLayoutDirection());
        click(settings, R.id.rlAppLanguage);
        ChooseLanguageActivity choose = next(settings, ChooseLanguageActivity.class);
        pickLanguage(choose.findViewById(R.id.lstChooseLanguage), 0);
        assertEquals("en", prefs().getLanguage());
        Intent toMain = nextIntent(choose, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP, so the MainActivity already in the stack comes back with
        // settings and the language screen above it cleared.
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity english = start(MainActivity.class, toMain);
        assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getResources().getConfiguration().getLayoutDirection());
        assertFalse(english.rtl);
        assertEquals("Home", text(english, R.id.tvHomeTab));
    }

    // 8
    @Test
    public void rejectedAccessTokenIsRefreshedOnceAndFailedRefreshEndsSession() throws Exception {
        String email = newEmail("session");
        account(email);
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        // Kept to show that the refresh reuses the same refresh token.
        String refreshBefore = GlobalFunctions.decryptData(prefs().getRefreshToken());

        // The server no longer accepts the access token: refreshed, and the change goes through
        prefs().setAccessToken(GlobalFunctions.encryptData("stale-access-token"));
        // Counted before the submit, so the check after it proves exactly one refresh for this one
        // rejected call.
        int refreshes = refreshRequests();
        click(settings, R.id.rlChangePass);
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        type(change, R.id.etEmailPin, PASSWORD);
        type(change, R.id.etPassword, "Refreshed123");
        type(change, R.id.etConfirmPassword, "Refreshed123");
        int m = mark();
        click(change, R.id.btnSubmit);
        expectInfo(m, str(R.string.password_changed_successfully));
        // A fresh access token is stored while the refresh token stays the same, and the server
        // accepts the new session.
        assertNotEquals("stale-access-token", GlobalFunctions.decryptData(prefs().getAccessToken()));
        assertEquals(refreshBefore, GlobalFunctions.decryptData(prefs().getRefreshToken()));
        assertEquals(200, serverStatusOfStoredSession());
        assertEquals(refreshes + 1, refreshRequests());
        // The app announces each refresh with this broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "token_refresh_broadcast".equals(i.getAction())));

        // Neither the access nor the refresh token is accepted: the session ends
        prefs().setAccessToken(GlobalFunctions.encryptData("stale-access-token"));
        // With both tokens stale the refresh itself fails, and the session ends instead of the
        // password changing.
        prefs().setRefreshToken(GlobalFunctions.encryptData("stale-refresh-token"));
        click(settings, R.id.rlChangePass);
        ChangePasswordActivity again = next(settings, ChangePasswordActivity.class);
        type(again, R.id.etEmailPin, "Refreshed123");
        type(again, R.id.etPassword, "Another1234");
        type(again, R.id.etConfirmPassword, "Another1234");
        click(again, R.id.btnSubmit);
        Intent toLogin = nextIntent(again, LoginActivity.class);
        // This failure is reported with a toast, not an info message, so no mark is taken before
        // the click.
        assertEquals(str(R.string.please_try_login_again), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAccessToken().isEmpty());
        assertTrue(again.isFinishing());
        assertNotNull(start(LoginActivity.class, toLogin));
    }

    /** Token refreshes the backend has answered (its log line for each request). */
    static int refreshRequests() throws Exception {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // match: "a X b X" gives ["a ", " b ", ""], 3 - 1 = 2 refreshes.
        return serverLog().split("POST api.chat-backend.example/user/authenticate", -1).length - 1;
    }

    // 9
    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        String email = newEmail("logout");
        account(email);
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        // Kept before logout to show the server then refuses it with 401.
        String token = GlobalFunctions.decryptData(prefs().getAccessToken());
        click(settings, R.id.rlLogout);
        answerDialog(settings, true);
        Intent toLogin = nextIntent(settings, LoginActivity.class);
        assertTrue(prefs().getAccessToken().isEmpty());
        assertEquals(401, call("GET", "/user", token, null, false).getInt("status"));
        LoginActivity login = start(LoginActivity.class, toLogin);
        waitUntil("login form", () -> login.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        // The login form comes back filled with the address that just logged out.
        assertEquals(email, text(login, R.id.etEmail));
    }

    // 9
    @Test
    public void deleteAccountRemovesItOnTheServer() throws Exception {
        String email = newEmail("delete");
        account(email);
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        click(settings, R.id.tvDeleteAccount);
        answerDialog(settings, true);
        Intent toLogin = nextIntent(settings, LoginActivity.class);
        assertTrue(prefs().getAccessToken().isEmpty());
        assertEquals(200, call("POST", "/user/email/check", null,
                new JSONObject().put("email", email).toString(), false).getInt("status"));

        // Drops earlier starts, the sign-in's MainActivity among them, so the started() check
        // below sees only what this failed sign-in starts.
        forgetStartedActivities();
        LoginActivity login = start(LoginActivity.class, toLogin);
        waitUntil("login form", () -> login.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, PASSWORD);
        int m = mark();
        click(login, R.id.btnSignin);
        expectInfo(m, str(R.string.message_email_pass_incorrect));
        // The deleted account's sign-in fails with the incorrect-credentials message and never
        // reaches MainActivity.
        assertFalse(started(login, MainActivity.class));
    }

    // 10
    @Test
    public void socialSignInReachesSignupThenMain() throws Exception {
        String email = newEmail("facebook");
        GSObject profile = new GSObject();
        profile.put("email", email);
        profile.put("firstName", "Lina");
        profile.put("lastName", "Haddad");
        // Sets the profile the "facebook" provider hands back when its icon is tapped.
        StandInAccounts.setProviderProfile("facebook", profile);
        skipFirstLaunch();
        LoginActivity login = launch();

        // A new Facebook user: sign-up, with what Facebook gave
        click(login, R.id.ivFb);
        // An unknown social user is sent to sign-up, with the provider's profile in the
        // gigya_user_bundle extra.
        Intent signup = nextIntent(login, BotSignupActivity.class);
        UserProfile fromFacebook = (UserProfile) signup.getSerializableExtra("gigya_user_bundle");
        assertEquals(email, fromFacebook.getEmail());
        assertFalse(fromFacebook.getUid().isEmpty());

        // Once signed up (the account keyed by the Gigya UID), the same icon signs in
        createAccount(email, fromFacebook.getUid(), "Lina", "Female", "1992-03-04", "33.8938,35.5018");
        click(login, R.id.ivFb);
        // followToMain also declines the chat-backup restore that can be offered on the way to
        // MainActivity.
        assertNotNull(followToMain(login));
        assertEquals(200, serverStatusOfStoredSession());

        // Twitter gives no email: sign-up as a social user
        GSObject noEmail = new GSObject();
        noEmail.put("firstName", "Omar");
        StandInAccounts.setProviderProfile("twitter", noEmail);
        // launch() drops earlier starts, so the sign-up start found next belongs to this screen.
        LoginActivity again = launch();
        click(again, R.id.ivTw);
        Intent twitterSignup = nextIntent(again, BotSignupActivity.class);
        assertTrue(twitterSignup.getBooleanExtra("is_social_bundle", false));
        // Without an email from the provider, the sign-up gets an empty string and the social
        // flag.
        assertEquals("", ((UserProfile) twitterSignup.getSerializableExtra("gigya_user_bundle")).getEmail());
    }

    // 10
    @Test
    public void resendVerificationFromSettings() throws Exception {
        String email = newEmail("unverified");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("gigyaID", "gigya-" + email);
        values.put("firstName", "Nour");
        values.put("lastName", "Tester");
        values.put("email", email);
        values.put("password", sha256(PASSWORD));
        values.put("dateOfBirth", "1991-02-03T00:00:00.000Z");
        values.put("nationality", "Lebanon");
        values.put("gender", "Female");
        values.put("isSocial", "false");
        values.put("location", "33.8938,35.5018");
        // The same fields createAccount sends, but with no PUT /user/verify afterward, so the
        // account stays unverified.
        assertEquals(200, call("POST", "/user", null, form(values), true).getInt("status"));

        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        assertFalse(prefs().isVerified());
        // isShown is true only when the row and every ancestor are visible, so the resend row
        // really appears for an unverified user.
        assertTrue(settings.findViewById(R.id.rlResendVerification).isShown());
        int m = mark();
        click(settings, R.id.rlResendVerification);
        expectInfo(m, str(R.string.email_verification_sent));
    }

    /** The language dialog the login screen shows, once its list is there. */
    static class LanguageDialogView {
        /**
         * The dialog's list of languages; rows are picked by their position.
         */
        final ListView list;

        LanguageDialogView(LoginActivity login) {
            // Looks up the dialog fragment by its tag; its view exists only once the dialog is
            // shown, so this is built after the screen has started.
            list = fragment(login, "app_lang_frag").getView().findViewById(R.id.lstLanguages);
        }
    }
}
