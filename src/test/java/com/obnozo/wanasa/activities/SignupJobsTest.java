package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import app.common.AppPreferences;

/** The sign-up jobs, each run as a user runs it from the login screen's "register account". */
public class SignupJobsTest extends SignupTestBase {

    /** Job 1: e-mail (a registered one refused), password, confirmation, then the basic info; a tapped answer rewinds. */
    @Test
    public void chatStepsLeadToBasicInfo() throws Exception {
        String taken = newEmail("taken");
        createAccount(taken, PASSWORD, "Taken", "Male", "1990-01-01", "33.89,35.50");
        BotSignupActivity bot = openSignup();

        answer(bot, taken);
        expectInfo(R.string.email_already_exists);
        assertTrue(replies(bot).isEmpty());

        String email = newEmail("chat");
        answer(bot, email);
        waitUntil("e-mail accepted", () -> replies(bot).equals(Collections.singletonList(email)));

        answer(bot, "seven77");
        expectInfo(R.string.message_password_8_min_chars);
        answer(bot, PASSWORD);
        assertEquals(2, replies(bot).size());

        answer(bot, PASSWORD + "x");
        assertEquals("the field shakes", 1, shadowOf((View) bot.findViewById(R.id.etInput)).getAnimations().size());
        expectInfo(R.string.message_passwords_do_not_match);
        assertEquals(2, replies(bot).size());

        // Tapping the password answer goes back to the password step.
        tapReply(bot, 1);
        assertEquals(Collections.singletonList(email), replies(bot));
        assertTrue(bot.findViewById(R.id.etInput).isShown());
        assertEquals(str(R.string.password), ((TextView) bot.findViewById(R.id.etInput)).getHint().toString());

        answer(bot, PASSWORD);
        answer(bot, PASSWORD);
        assertEquals(3, replies(bot).size());
        assertFalse(bot.findViewById(R.id.etInput).isShown());
        assertEquals(str(R.string.basic_info), text(bot, R.id.tvBtnPrimary));
        BasicInfoActivity basic = openBasicInfo(bot);
        assertTrue(basic.findViewById(R.id.btnConfirm).isShown());
    }

    /** Job 2: photos from the gallery and the camera, name, gender, birth date and nationality handed back. */
    @Test
    public void basicInfoHandsBackItsValues() throws Exception {
        grantPhotoPermissions();
        BotSignupActivity bot = signupUpToBasicInfo(newEmail("basic"));
        BasicInfoActivity basic = openBasicInfo(bot);

        photoFromGallery(basic, R.id.ivImg1, newPicture(RED));
        // A picture for the last slot packs into the first free one.
        photoFromCamera(basic, R.id.ivImg4, BLUE);
        type(basic, R.id.etFirstname, "Maya");
        chooseGender(basic, 1);
        assertEquals(str(R.string.female), text(basic, R.id.tvGender));
        pickBirthDate(basic, 1994, Calendar.MARCH, 7);
        assertEquals("07 Mar 1994", text(basic, R.id.tvBirthDate));
        pickNationality(basic, "leban", "Lebanon");
        assertEquals("Lebanon", text(basic, R.id.tvNationality));

        Intent values = confirm(basic);
        assertNotNull("the form closes with its values", values);
        assertEquals(Activity.RESULT_OK, shadowOf(basic).getResultCode());
        assertEquals("Maya", values.getStringExtra("firstname_bundle"));
        assertEquals("Female", values.getStringExtra("gender_bundle"));
        assertEquals("07 Mar 1994", values.getStringExtra("birthdate_bundle"));
        assertEquals("Lebanon", values.getStringExtra("nationality_bundle"));
        ArrayList<String> images = values.getStringArrayListExtra("images_bundle");
        assertEquals(2, images.size());
        // Both cropped to squares, in slot order: the gallery's red one first.
        for (String uri : images) {
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(uri).getPath());
            assertEquals(b.getWidth(), b.getHeight());
        }
        assertEquals(80, android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(images.get(0)).getPath()).getWidth());
        assertEquals(90, android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(images.get(1)).getPath()).getWidth());

        // The bot takes them and offers the lock step.
        shadowOf(bot).receiveResult(basic.getIntent(), Activity.RESULT_OK, values);
        settle(50);
        assertEquals(Arrays.asList(replies(bot).get(0), replies(bot).get(1), replies(bot).get(2), str(R.string.basic_info)),
                replies(bot));
        assertEquals(str(R.string.lock_the_app), text(bot, R.id.tvBtnPrimary));
        assertEquals(str(R.string.continue_to_app), text(bot, R.id.btnSecondary));
    }

    /** Job 3: the lock step sets a PIN (a short one refused), and sign-up goes on. */
    @Test
    public void lockStepSetsPin() throws Exception {
        BotSignupActivity bot = signupUpToLock(newEmail("lock"), "Omar", 0);
        click(bot, R.id.btnPrimary);
        Intent pinIntent = startedIntent(bot, SetPinActivity.class.getName());
        SetPinActivity pin = start(SetPinActivity.class, pinIntent);
        // with no PIN yet, the row that skips it is there to tap
        assertTrue(pin.findViewById(R.id.llBack).isShown());
        assertEquals(str(R.string.skip_for_now), text(pin, R.id.tvBack));

        type(pin, R.id.etEmailPin, "25");
        click(pin, R.id.btnSubmit);
        expectInfo(R.string.pin_must_be_4_digits);
        assertFalse(pin.isFinishing());
        type(pin, R.id.etEmailPin, "2580");
        click(pin, R.id.btnSubmit);
        expectInfo(R.string.pin_set_successfully);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        shadowOf(bot).receiveResult(pinIntent, Activity.RESULT_OK, null);
        Intent main = startedIntent(bot, MainActivity.class.getName());
        assertTrue(main.getBooleanExtra("from_signup_bundle", false));
        // The PIN outlives the session change of the registration.
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("2580", GlobalFunctions.decryptData(prefs.getPin()));
    }

    /**
     * Job 4: skipping the lock registers the account with the server and the sign-in service, sends
     * the search settings and the photos, and opens MainActivity; the account then signs in again
     * with its password and shows its photos.
     */
    @Test
    public void registrationOpensMainAndAccountSignsInAgain() throws Exception {
        String email = newEmail("reg");
        BotSignupActivity bot = signupUpToLock(email, "Nour Haddad", 1);
        click(bot, R.id.btnSecondary);
        MainActivity main = next(bot, MainActivity.class);
        assertTrue(main.fromSignup);

        JSONObject auth = call("POST", "/user/authenticate", null,
                "grant_type=password&email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&password=" + sha256(PASSWORD), true);
        assertEquals(200, auth.getInt("status"));
        JSONObject user = new JSONObject(auth.getString("body"));
        assertEquals("Nour Haddad", user.getString("firstName"));
        assertEquals("Female", user.getString("gender"));
        assertEquals("Lebanon", user.getString("nationality"));
        assertTrue(user.getString("dateOfBirth").startsWith("1992-05-12"));
        assertFalse(user.getString("gigyaID").isEmpty());
        assertEquals(2, user.getJSONArray("images").length());
        JSONObject settings = new JSONObject(call("GET", "/user/settings", user.getString("access_token"), null, false).getString("body"));
        assertTrue(settings.getBoolean("men"));
        assertFalse(settings.getBoolean("women"));
        assertEquals(80, settings.getInt("distance"));
        assertEquals("[18,30]", settings.getJSONArray("age").toString());

        // Signing in again goes through the sign-in service's login with the same password, which
        // marks the account verified on the server.
        assertFalse(user.getBoolean("isVerified"));
        MainActivity again = signIn(email, PASSWORD);
        String token = user.getString("access_token");
        waitUntil("account verified", () -> {
            try {
                return new JSONObject(call("GET", "/user", token, null, false).getString("body")).getBoolean("isVerified");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        click(again, R.id.rlProfileTab);
        waitUntil("profile tab", () -> again.findViewById(R.id.ciUserProfileImg) != null
                && again.findViewById(R.id.ciUserProfileImg).isShown());
        again.findViewById(R.id.ciUserProfileImg).performClick();
        UserProfileActivity profile = next(again, UserProfileActivity.class);
        ViewPager pager = profile.findViewById(R.id.vpProfile);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
