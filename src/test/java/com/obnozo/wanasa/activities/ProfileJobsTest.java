/*
 * Runs the profile and settings screens end to end against the server. Each test creates an
 * account, signs in, and drives the views with clicks, typing, dialog picks and drags. It then
 * checks both what the screens show and what the server returns. Saved data is read back through
 * GET calls on /user, /user/packages and /user/settings, so it is checked after a real round trip
 * and not from the app's local state. Each test calls newEmail with its own tag and sets up its
 * own account before sign-in.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.obnozo.wanasa.R;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The profile and settings jobs, each run as a user runs it. */
public class ProfileJobsTest extends ProfileTestBase {

    /** Job 1: the Profile tab shows name, age, picture and the benefits pager; its rows open their screens. */
    @Test
    public void profileTabShowsUserAndOpensItsRows() throws Exception {
        String email = newEmail("tab");
        // The token from account creation is kept so the test can read the server's view of the
        // account, here its package list, without going through the app.
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        // A single red photo is stored before sign-in, so isRed can later confirm that the Profile
        // tab loads this picture.
        addPhotos(token, Color.RED);
        MainActivity main = signIn(email, PASSWORD);
        View tab = openProfileTab(main);

        // The age is derived from the birth date at run time, so the expected text stays right
        // whatever day the test runs.
        String nameAge = "Rana, " + ageOf("1995-06-15");
        waitUntil("name and age", () -> nameAge.equals(textIn(tab, R.id.tvUserNameAge)));
        ImageView picture = tab.findViewById(R.id.ciUserProfileImg);
        waitUntil("the user's picture", () -> isRed(picture.getDrawable()));
        ViewPager pager = tab.findViewById(R.id.vpProfilePlus);
        waitUntil("benefits pager", () -> pager.getAdapter() != null);
        // The pager must hold one page per entry in the server's info array, so a change in the
        // plans served changes this count too.
        assertEquals(get("/user/packages", token).getJSONArray("info").length(), pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btnUpgradeProfile).getVisibility());

        // Tapping the own picture opens UserProfileActivity with the edit button shown and the
        // action buttons row gone.
        picture.performClick();
        UserProfileActivity own = next(main, UserProfileActivity.class);
        assertEquals(nameAge, text(own, R.id.tvUserNameAge));
        assertEquals(View.VISIBLE, own.findViewById(R.id.btnEditProfile).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.llActionButtons).getVisibility());
        click(own, R.id.btnEditProfile);
        nextIntent(own, EditProfileActivity.class);

        tab.findViewById(R.id.tvEditProfile).performClick();
        // The edit screen receives the current user as a serializable extra under user_bundle;
        // checking its first name proves the right user is handed over.
        Intent edit = nextIntent(main, EditProfileActivity.class);
        assertEquals("Rana", ((app.model.User) edit.getSerializableExtra("user_bundle")).getFirstName());
        tab.findViewById(R.id.tvSettings).performClick();
        nextIntent(main, SettingsActivity.class);
        tab.findViewById(R.id.btnUpgradeProfile).performClick();
        nextIntent(main, PremiumOffersActivity.class);
    }

    /**
     * Samples only the centre pixel and accepts a range of colours instead of exact red, so small
     * colour shifts in the loaded picture still pass; any drawable that is not a BitmapDrawable
     * counts as not red.
     */
    private static boolean isRed(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) > 220 && Color.green(c) < 40 && Color.blue(c) < 40;
    }

    /** Job 2: edits of names, about, gender, birth date and nationality are saved and shown after a restart. */
    @Test
    public void editProfileSavesChangesKeptAfterRestart() throws Exception {
        String email = newEmail("edit");
        createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT);
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);
        assertEquals("Rana", text(edit, R.id.etFirstname));
        assertEquals("15 Jun 1995", text(edit, R.id.tvBirthDate));

        type(edit, R.id.etFirstname, "Maya");
        type(edit, R.id.etLastname, "Haddad");
        type(edit, R.id.etAboutMe, "Hiking and coffee");
        // The counter shows the typed length over the limit: the about text has 17 characters, so
        // it reads 17/512.
        assertEquals("17/512", text(edit, R.id.tvCountCharacters));
        click(edit, R.id.rlGender);
        // Row 0 of the gender list dialog is male.
        pickInListDialog(0);
        assertEquals(str(R.string.male), text(edit, R.id.tvGender));
        // The month argument is zero-based: 2 selects March, which the field shows as Mar.
        pickBirthDate(edit, 1990, 2, 5);
        assertEquals("05 Mar 1990", text(edit, R.id.tvBirthDate));
        pickCountry(edit, "Jordan");
        assertEquals("Jordan", text(edit, R.id.tvNationality));

        // Saving closes the screen and posts a success message; the second sign-in then reloads
        // from the server, which proves the edits were stored and not only shown.
        click(edit, R.id.tvActionBtn);
        waitUntil("saved and closed", edit::isFinishing);
        assertTrue(infoMessages().contains(str(R.string.profile_update_success)));

        MainActivity again = signIn(email, PASSWORD);
        View tab = openProfileTab(again);
        String nameAge = "Maya, " + ageOf("1990-03-05");
        waitUntil("new name and age", () -> nameAge.equals(textIn(tab, R.id.tvUserNameAge)));
        EditProfileActivity reopened = openEditProfile(again);
        assertEquals("Haddad", text(reopened, R.id.etLastname));
        assertEquals("Hiking and coffee", text(reopened, R.id.etAboutMe));
        assertEquals(str(R.string.male), text(reopened, R.id.tvGender));
        assertEquals("05 Mar 1990", text(reopened, R.id.tvBirthDate));
        assertEquals("Jordan", text(reopened, R.id.tvNationality));
    }

    /** Job 3: photos are added from camera and gallery through the cropper, removed, and reordered on save. */
    @Test
    public void photosAddedRemovedAndReordered() throws Exception {
        String email = newEmail("photos");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        // Permissions are granted up front, so camera and gallery go straight to capture and pick
        // without the permission requests that ProfileRulesTest covers.
        grantPhotoPermissions();
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);

        photoFromCamera(edit, R.id.ivImg1, Color.RED);
        // A slot's photo becomes an https address only once its upload is done, so each wait must
        // pass before the next slot is filled.
        waitUntil("first photo uploaded", () -> photoIn(edit, R.id.ivImg1).startsWith("https://"));
        photoFromGallery(edit, R.id.ivImg2, Color.GREEN);
        waitUntil("second photo uploaded", () -> photoIn(edit, R.id.ivImg2).startsWith("https://"));
        photoFromGallery(edit, R.id.ivImg3, Color.BLUE);
        waitUntil("third photo uploaded", () -> photoIn(edit, R.id.ivImg3).startsWith("https://"));
        List<String> uploaded = imagesOf(get("/user", token));
        // The server holds the photos in slot order, one entry per upload.
        assertEquals(Arrays.asList(photoIn(edit, R.id.ivImg1), photoIn(edit, R.id.ivImg2), photoIn(edit, R.id.ivImg3)), uploaded);

        // Row 2 of a filled slot's dialog removes its photo, and the photos behind it move up.
        // With photos a, b, c, removing b leaves slot 3 empty and the server list becomes a, c.
        click(edit, R.id.ivImg2);
        pickInListDialog(2);
        waitUntil("photo removed", () -> photoIn(edit, R.id.ivImg3).isEmpty());
        assertEquals(Arrays.asList(uploaded.get(0), uploaded.get(2)), imagesOf(get("/user", token)));

        // Dragging slot 2 onto slot 1 changes the order on screen only. The server keeps a, c
        // until save sends c, a.
        dragPhoto(edit, R.id.ivImg2, R.id.ivImg1);
        assertEquals(uploaded.get(2), photoIn(edit, R.id.ivImg1));
        click(edit, R.id.tvActionBtn);
        waitUntil("saved and closed", edit::isFinishing);
        assertEquals(Arrays.asList(uploaded.get(2), uploaded.get(0)), imagesOf(get("/user", token)));
    }

    /** Job 4: search preferences are saved as the search settings; a premium user's privacy switches are saved. */
    @Test
    public void preferencesAndPrivacySaved() throws Exception {
        String email = newEmail("prefs");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        // The account is made premium on the server before sign-in, so the privacy switches can be
        // used from the start.
        subscribe(token, "premium");
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);
        // The saved interest starts as men only.
        assertEquals(str(R.string.men), text(edit, R.id.tvGenderInterest));

        // Ticking women next to men changes the label to both.
        click(edit, R.id.llCheckWomen);
        assertEquals(str(R.string.both), text(edit, R.id.tvGenderInterest));
        ((SeekBar) edit.findViewById(R.id.seekDistance)).setProgress(25);
        // Progress 25 shows as 40 km, and 40 is also the value the server stores below.
        assertEquals("40 km", text(edit, R.id.tvDistance));
        // Moves the maximum age thumb from 60 to 45; the minimum stays at 18, as the stored range
        // of 18 to 45 shows.
        dragAgeThumb(edit, 60, 45);
        assertEquals("45", text(edit, R.id.tvMaxAge));

        // The switch's tag is set to TRUE once the privacy settings are loaded, and the test waits
        // for it before clicking.
        waitUntil("privacy loaded", () -> Boolean.TRUE.equals(edit.findViewById(R.id.switchHideAge).getTag()));
        click(edit, R.id.rlHideAge);
        // A privacy flag is true while the item is visible, so a saved hide turns it false; a
        // missing flag is read as true, meaning not yet saved.
        waitUntil("hide age saved", () -> !privacyOf(token).optBoolean("age", true));
        click(edit, R.id.rlHideLocation);
        waitUntil("hide location saved", () -> !privacyOf(token).optBoolean("location", true));

        click(edit, R.id.tvActionBtn);
        waitUntil("saved and closed", edit::isFinishing);
        JSONObject settings = get("/user/settings", token);
        assertTrue(settings.getBoolean("men"));
        assertTrue(settings.getBoolean("women"));
        assertEquals(40, settings.getInt("distance"));
        assertEquals("[18,45]", settings.getJSONArray("age").toString());
    }

    /** Job 5: ProfileActivity, started with the user, shows the photos and leads to EditProfileActivity. */
    @Test
    public void profileActivityShowsPhotosAndLeadsToEdit() throws Exception {
        String email = newEmail("profact");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        addPhotos(token, Color.RED, Color.GREEN);
        MainActivity main = signIn(email, PASSWORD);
        // ProfileActivity gets main.currentUser as its extra, so the test first waits until that
        // user has loaded with a first name.
        waitUntil("user loaded", () -> main.currentUser != null && !main.currentUser.getFirstName().isEmpty());

        ProfileActivity profile = start(ProfileActivity.class, new Intent(main, ProfileActivity.class)
                .putExtra("user_bundle", main.currentUser));
        assertEquals("Rana, " + ageOf("1995-06-15"), text(profile, R.id.tvUserProfile));
        ViewPager photos = profile.findViewById(R.id.vpProfile);
        // Two stored photos give two pager pages.
        assertEquals(2, photos.getAdapter().getCount());

        click(profile, R.id.ivEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        // The edit screen's slots must match the server's photo list, in the same order.
        assertEquals(imagesOf(get("/user", token)), Arrays.asList(photoIn(edit, R.id.ivImg1), photoIn(edit, R.id.ivImg2)));
    }

    /** Job 6: Settings turns push on and off (kept, handed to the push service), shares, locks the app, shows the version. */
    @Test
    public void settingsPushShareLockAndVersion() throws Exception {
        String email = newEmail("settings");
        createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT);
        MainActivity main = signIn(email, PASSWORD);
        // Each subscription change reported by the push service is recorded, so the test sees what
        // the push switch hands over.
        List<Boolean> pushStates = new ArrayList<>();
        OSSubscriptionObserver observer = changes -> pushStates.add(changes.getTo().getSubscribed());
        OneSignal.addSubscriptionObserver(observer);
        try {
            SettingsActivity settings = openSettings(main);
            // The version row joins the version label with the app's version name.
            assertEquals(str(R.string.version) + " 1.0", text(settings, R.id.tvAppVersion));
            SwitchCompat push = settings.findViewById(R.id.switchPushNotifications);
            assertTrue(push.isChecked());

            // Turning push off records one change to unsubscribed. Reopening Settings then shows
            // the switch off, which proves the choice outlives the screen.
            click(settings, R.id.rlPushNotifications);
            settle(100);
            assertEquals(Arrays.asList(false), pushStates);
            settings.finish();
            SettingsActivity reopened = openSettings(main);
            assertFalse(((SwitchCompat) reopened.findViewById(R.id.switchPushNotifications)).isChecked());
            click(reopened, R.id.rlPushNotifications);
            settle(100);
            // Turning it back on adds a change to subscribed, giving the sequence false, true.
            assertEquals(Arrays.asList(false, true), pushStates);

            click(reopened, R.id.rlShareApp);
            Intent chooser = nextAction(reopened, Intent.ACTION_CHOOSER);
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(str(R.string.share_app_msg), share.getStringExtra(Intent.EXTRA_TEXT));

            click(reopened, R.id.rlLockApp);
            // getBooleanExtra defaults to true here, so the assertion passes only if the lock
            // intent carries from_signup_bundle set to false.
            assertFalse(nextIntent(reopened, SetPinActivity.class).getBooleanExtra("from_signup_bundle", true));
        } finally {
            // The observer is removed even when an assertion fails, so later tests do not keep
            // adding to this test's list.
            OneSignal.removeSubscriptionObserver(observer);
        }
    }
}
