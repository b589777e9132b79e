/*
 * Drives the sign-in, PIN, forgot-password, change-password and language screens through their
 * refusal and edge paths. Each case checks the message shown, what was stored in the preferences
 * and which screens were started. Before each click a mark records how many info messages exist.
 * The expected text is then awaited only among the messages that follow the mark, so an earlier
 * message cannot satisfy a later check. started() drains the activity's queue of started intents,
 * so each call sees only the launches since the previous look.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the account jobs rest on. */
public class AccountRulesTest extends AccountTestBase {

    /**
     * Used both to create each account and as the correct old password in the change-password
     * cases; it has nine characters, so it passes the eight-character rule.
     */
    static final String PASSWORD = "Secret123";

    /**
     * An explicit intent to LoginActivity from the application context, used to start the login
     * screen directly after restartApp.
     */
    static Intent loginIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    @Test
    public void signInFormRefusesMissingMalformedAndWrongCredentials() throws Exception {
        String email = newEmail("rules");
        createAccount(email, PASSWORD, "Sami", "Male", "1990-01-01", "33.8938,35.5018");
        skipFirstLaunch();
        LoginActivity login = launch();

        type(login, R.id.etEmail, email);
        // A valid address with an empty password must give the fields-required message before any
        // format check.
        type(login, R.id.etPassword, "");
        // Taken before the click, so expectInfo can only match a message that this click produced.
        int m = mark();
        click(login, R.id.btnSignin);
        expectInfo(m, str(R.string.message_email_pass_fields_required));

        // A malformed address with a valid password gives a different message from the empty-field
        // case.
        type(login, R.id.etEmail, "not-an-address");
        type(login, R.id.etPassword, PASSWORD);
        m = mark();
        click(login, R.id.btnSignin);
        expectInfo(m, str(R.string.sorry_cant_do_that_buddy));

        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "Wrong-pass-1");
        m = mark();
        click(login, R.id.btnSignin);
        // The login screen shows the task's text for the 401 as it comes (AppUtils.errorMessageForCode)
        expectInfo(m, "UnAuthorized");
        // After a refused sign-in, no access token is stored, MainActivity is not started and the
        // login form stays visible.
        assertTrue(prefs().getAccessToken().isEmpty());
        assertFalse(started(login, MainActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLogin).getVisibility());
    }

    @Test
    public void pinRulesSkipAndRemoval() throws Exception {
        String email = newEmail("pinrules");
        createAccount(email, PASSWORD, "Sami", "Male", "1990-01-01", "33.8938,35.5018");
        SettingsActivity settings = openSettings(signIn(email, PASSWORD));
        click(settings, R.id.rlLockApp);
        SetPinActivity setPin = next(settings, SetPinActivity.class);
        // While no PIN is set, the back control is hidden, so the screen offers no way to remove a
        // PIN.
        assertEquals(View.INVISIBLE, setPin.findViewById(R.id.llBack).getVisibility());
        int m = mark();
        click(setPin, R.id.btnSubmit);
        expectInfo(m, str(R.string.please_enter_your_pin));
        // Three digits fail the length rule, and the stored PIN stays empty.
        type(setPin, R.id.etEmailPin, "135");
        m = mark();
        click(setPin, R.id.btnSubmit);
        expectInfo(m, str(R.string.pin_must_be_4_digits));
        assertTrue(prefs().getPin().isEmpty());
        // The padded input " 1357 " is accepted, and the stored value decrypts to "1357" without
        // the spaces.
        type(setPin, R.id.etEmailPin, " 1357 ");
        click(setPin, R.id.btnSubmit);
        assertTrue(setPin.isFinishing());
        assertEquals("1357", GlobalFunctions.decryptData(prefs().getPin()));

        // Reopening the screen prefills the current PIN; submitting it unchanged is refused and
        // the screen stays open.
        click(settings, R.id.rlLockApp);
        SetPinActivity same = next(settings, SetPinActivity.class);
        assertEquals("1357", text(same, R.id.etEmailPin));
        m = mark();
        click(same, R.id.btnSubmit);
        expectInfo(m, str(R.string.please_choose_a_different_pin));
        assertFalse(same.isFinishing());

        // Next start: the PIN screen wants a PIN; skipping it leaves the login form
        restartApp();
        // After a restart with a PIN set, login starts PinActivity; the intent is kept so the
        // result can be fed back against it.
        LoginActivity login = start(LoginActivity.class, loginIntent());
        Intent pinIntent = nextIntent(login, PinActivity.class);
        PinActivity pin = start(PinActivity.class, pinIntent);
        m = mark();
        click(pin, R.id.btnSubmit);
        expectInfo(m, str(R.string.please_enter_your_pin));
        click(pin, R.id.llBack);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        // Robolectric does not route a finished activity's result to its starter, so the cancel
        // result is handed to the login screen by hand.
        shadowOf(login).receiveResult(pinIntent, Activity.RESULT_CANCELED, null);
        settle(500);
        assertFalse(started(login, MainActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLogin).getVisibility());

        // Signed in with the password, the PIN is removed in Settings: the next start asks none
        settings = openSettings(signIn(email, PASSWORD));
        click(settings, R.id.rlLockApp);
        // Once a PIN exists, back on this screen raises the app's confirm dialog, and confirming
        // it clears the PIN.
        SetPinActivity remove = next(settings, SetPinActivity.class);
        click(remove, R.id.llBack);
        m = mark();
        answerDialog(remove, true);
        expectInfo(m, str(R.string.pin_removed_successfully));
        assertTrue(prefs().getPin().isEmpty());
        assertTrue(remove.isFinishing());

        // With the PIN removed, the next start shows the login form, and neither the PIN screen
        // nor the main screen is launched after a short settle.
        restartApp();
        LoginActivity plain = start(LoginActivity.class, loginIntent());
        waitUntil("login form", () -> plain.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        settle(300);
        assertFalse(started(plain, PinActivity.class));
        assertFalse(started(plain, MainActivity.class));
    }

    @Test
    public void forgotPasswordChecksEachStepInOrder() throws Exception {
        String email = newEmail("forgotrules");
        createAccount(email, PASSWORD, "Sami", "Male", "1990-01-01", "33.8938,35.5018");
        skipFirstLaunch();
        LoginActivity login = launch();
        // The login email field holds only spaces when the forgot-password screen is opened, and
        // its first submit reports that the email is required.
        type(login, R.id.etEmail, "   ");
        click(login, R.id.tvForgotPass);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        int m = mark();
        click(forgot, R.id.btnSubmit);
        expectInfo(m, str(R.string.message_email_required));

        // An unknown address gives the generic error and leaves the screen on the email step, with
        // the password field still gone.
        type(forgot, R.id.etEmailPin, newEmail("nobody"));
        m = mark();
        click(forgot, R.id.btnSubmit);
        expectInfo(m, str(R.string.message_error_occured));
        assertEquals(View.GONE, forgot.findViewById(R.id.etPassword).getVisibility());

        // A known address moves to the PIN step: the password field appears and etEmailPin is
        // cleared for reuse as the PIN field.
        type(forgot, R.id.etEmailPin, email);
        click(forgot, R.id.btnSubmit);
        waitUntil("PIN step", () -> forgot.findViewById(R.id.etPassword).getVisibility() == View.VISIBLE);
        assertEquals("", text(forgot, R.id.etEmailPin));
        // Each row holds a PIN, a password, a confirmation and the expected message, and breaks
        // only the first rule not yet passed. For example, "short1" has six characters, which is
        // under eight.
        String[][] cases = {
                {"", "LongEnough1", "LongEnough1", str(R.string.message_verification_pin_required)},
                {"123456", "", "", str(R.string.message_password_required)},
                {"123456", "short1", "short1", str(R.string.message_password_8_min_chars)},
                {"123456", "LongEnough1", "", str(R.string.message_confirm_password)},
                {"123456", "LongEnough1", "LongEnough2", str(R.string.message_passwords_do_not_match)}};
        for (String[] c : cases) {
            type(forgot, R.id.etEmailPin, c[0]);
            type(forgot, R.id.etPassword, c[1]);
            type(forgot, R.id.etConfirmPassword, c[2]);
            m = mark();
            click(forgot, R.id.btnSubmit);
            expectInfo(m, c[3]);
            // Exactly one message per click shows that validation stops at the first failing rule.
            assertEquals(m + 1, mark());
        }

        // Back from the PIN step returns to the e-mail step with the address
        click(forgot, R.id.llBack);
        // The first back returns to the email step with the address restored; only the second back
        // finishes the screen.
        assertFalse(forgot.isFinishing());
        assertEquals(email, text(forgot, R.id.etEmailPin));
        assertEquals(View.GONE, forgot.findViewById(R.id.etPassword).getVisibility());
        click(forgot, R.id.llBack);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void changePasswordChecksFieldsBeforeSending() {
        // The five cases run in the same order as the forgot-password rules. The last case differs
        // from the new password only in letter case, so the match is case-sensitive.
        ChangePasswordActivity change = start(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));
        String[][] cases = {
                {"", "Changed1234", "Changed1234", str(R.string.message_old_password_required)},
                {PASSWORD, "", "", str(R.string.message_password_required)},
                {PASSWORD, "Short12", "Short12", str(R.string.message_password_8_min_chars)},
                {PASSWORD, "Changed1234", "", str(R.string.message_confirm_password)},
                {PASSWORD, "Changed1234", "changed1234", str(R.string.message_passwords_do_not_match)}};
        for (String[] c : cases) {
            type(change, R.id.etEmailPin, c[0]);
            type(change, R.id.etPassword, c[1]);
            type(change, R.id.etConfirmPassword, c[2]);
            int m = mark();
            click(change, R.id.btnSubmit);
            expectInfo(m, c[3]);
            // The progress bar staying gone shows that no request was started for a refused form.
            assertEquals(View.GONE, change.findViewById(R.id.progressBar).getVisibility());
        }
        assertFalse(change.isFinishing());
    }

    @Test
    public void choosingTheCurrentLanguageChangesNothing() {
        skipFirstLaunch();
        LoginActivity login = launch();
        click(login, R.id.tvLang);
        // The language list sits in the fragment tagged "app_lang_frag"; row 0 is English, which
        // is already the current language.
        ListView list = fragment(login, "app_lang_frag").getView().findViewById(R.id.lstLanguages);
        pickLanguage(list, 0);
        // Picking the current language shows a toast and leaves the stored language as "en"
        // without restarting the login screen.
        assertEquals(str(R.string.choose_different_language), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(started(login, LoginActivity.class));
        assertEquals("en", prefs().getLanguage());

        ChooseLanguageActivity choose = start(ChooseLanguageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseLanguageActivity.class));
        int m = mark();
        // The standalone language screen reports the same refusal as an info message and does not
        // go on to MainActivity.
        pickLanguage(choose.findViewById(R.id.lstChooseLanguage), 0);
        expectInfo(m, str(R.string.choose_different_language));
        assertFalse(started(choose, MainActivity.class));
    }
}
