/*
 * Covers the edge cases under the profile and settings jobs. These are refused saves, the question
 * shown when leaving with unsaved changes, the one-photo minimum, and the camera and gallery
 * permission requests. They also include the limits of the search preferences, the premium gate on
 * the privacy switches, and the refresh of profile screens after a save. Each test signs in a new
 * account, drives one screen, and checks the last info message, a dialog's state, or the server's
 * copy of the account. The private helpers at the end read the last message, count list dialog
 * rows and answer the save question.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The rules, branches and error paths the profile and settings jobs rest on. */
public class ProfileRulesTest extends ProfileTestBase {

    /** Saving with nothing changed, a birth date under 18 and a missing display name are refused. */
    @Test
    public void editProfileRefusesNoChangesUnderageAndMissingName() throws Exception {
        String email = newEmail("refuse");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);

        // With nothing changed, saving only posts the no-changes message and leaves the screen
        // open.
        click(edit, R.id.tvActionBtn);
        settle(100);
        assertEquals(str(R.string.no_changes), last(infoMessages()));
        assertFalse(edit.isFinishing());

        // Month 0 is January, so the pick is January 1 seventeen years back; that user is exactly
        // 17 on every day of the current year and is always under 18.
        int underageYear = java.time.LocalDate.now().getYear() - 17;
        pickBirthDate(edit, underageYear, 0, 1);
        assertEquals(str(R.string.must_be_18_years), last(infoMessages()));
        // The refused date is not applied, and the field keeps the earlier birth date.
        assertEquals("15 Jun 1995", text(edit, R.id.tvBirthDate));

        // A name of spaces only counts as missing, so the save is refused and the server's first
        // name stays as it was.
        type(edit, R.id.etFirstname, "   ");
        click(edit, R.id.tvActionBtn);
        settle(300);
        assertEquals(str(R.string.message_display_name_required), last(infoMessages()));
        assertFalse(edit.isFinishing());
        assertEquals("Rana", get("/user", token).getString("firstName"));
    }

    /** Leaving with changes asks whether to save: "No" leaves them unsaved, "Yes" saves them. */
    @Test
    public void leavingWithChangesAsksWhetherToSave() throws Exception {
        String email = newEmail("leave");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        MainActivity main = signIn(email, PASSWORD);

        EditProfileActivity edit = openEditProfile(main);
        type(edit, R.id.etFirstname, "Lina");
        // Going back with an unsaved change opens the save question instead of leaving.
        edit.onBackPressed();
        // Cancel closes the screen without sending the change.
        answerSaveQuestion(edit, R.id.tvDiagCancel);
        assertTrue(edit.isFinishing());
        assertEquals("Rana", get("/user", token).getString("firstName"));

        EditProfileActivity again = openEditProfile(main);
        type(again, R.id.etFirstname, "Lina");
        again.onBackPressed();
        // Confirm sends the change before the screen finishes, so the server then holds the new
        // name.
        answerSaveQuestion(again, R.id.tvDiagConfirm);
        waitUntil("saved and closed", again::isFinishing);
        assertEquals("Lina", get("/user", token).getString("firstName"));

        // With no changes, back finishes at once and no dialog is added under the dialog tag.
        EditProfileActivity unchanged = openEditProfile(main);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(null, unchanged.getSupportFragmentManager().findFragmentByTag("message_action_dialog"));
    }

    /** A photo is removed only while two or more are left; an empty slot offers no removal. */
    @Test
    public void photoRemovalKeepsAtLeastOnePhoto() throws Exception {
        String email = newEmail("keep");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        addPhotos(token, Color.RED);
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);

        // An empty slot offers only the two photo sources; a filled slot adds a third row for
        // removing the photo.
        click(edit, R.id.ivImg2);
        assertEquals(2, listDialogRows());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(edit, R.id.ivImg1);
        assertEquals(3, listDialogRows());
        // Removing the only photo is refused with a message. The server still has one image, and
        // the slot keeps its uploaded address.
        pickInListDialog(2);
        assertEquals(str(R.string.you_should_keep_atleast_1_picture), last(infoMessages()));
        assertEquals(1, imagesOf(get("/user", token)).size());
        assertTrue(photoIn(edit, R.id.ivImg1).startsWith("https://"));
    }

    /** Camera and gallery ask for their permissions first; a refusal is explained when the screen resumes. */
    @Test
    public void photoSourcesAskForPermissions() throws Exception {
        String email = newEmail("perm");
        createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT);
        MainActivity main = signIn(email, PASSWORD);
        View tab = openProfileTab(main);
        waitUntil("user loaded", () -> main.currentUser != null && !main.currentUser.getFirstName().isEmpty());
        tab.findViewById(R.id.tvEditProfile).performClick();
        // The activity is built through a controller instead of the start helper, so the test can
        // pause and resume it; the refusal is explained on resume.
        ActivityController<EditProfileActivity> controller =
                Robolectric.buildActivity(EditProfileActivity.class, nextIntent(main, EditProfileActivity.class)).setup();
        EditProfileActivity edit = controller.get();

        click(edit, R.id.ivImg1);
        pickInListDialog(0);
        // Row 0 is the camera, which first asks for CAMERA under request code 203.
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(203, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // The denial is delivered by hand, because no real permission dialog answers under
        // Robolectric.
        edit.onRequestPermissionsResult(203, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        settle(100);
        DialogFragment explained = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("message_action_dialog");
        assertNotNull(explained);
        assertEquals(str(R.string.app_permissions), ((android.widget.TextView) explained.getDialog().findViewById(R.id.tvDiagTitle)).getText().toString());
        // Cancel dismisses the explanation before the next attempt, so the following permission
        // request is not hidden behind it.
        explained.getDialog().findViewById(R.id.tvDiagCancel).performClick();
        settle(100);

        click(edit, R.id.ivImg1);
        pickInListDialog(0);
        // The grant is also recorded in the shadow application, so later permission checks pass.
        // After CAMERA is granted, the screen asks for storage write under code 202, and once that
        // is granted it starts the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(203, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(202, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(202, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(nextAction(edit, MediaStore.ACTION_IMAGE_CAPTURE));

        click(edit, R.id.ivImg1);
        // Row 1 is the gallery: it asks for storage read under code 201, then starts a pick intent
        // once that is granted.
        pickInListDialog(1);
        asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(201, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(201, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(nextAction(edit, Intent.ACTION_PICK));
    }

    /** Unticking the last gender ticks the other; the distance bar spans 1 to 160 km. */
    @Test
    public void searchPreferenceRules() throws Exception {
        String email = newEmail("rules");
        String token = createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        MainActivity main = signIn(email, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);
        assertEquals(str(R.string.men), text(edit, R.id.tvGenderInterest));

        // The interest starts as men only, so unticking men would leave none; the screen ticks
        // women instead, and the server then stores men false and women true.
        click(edit, R.id.llCheckMen);
        assertEquals(str(R.string.women), text(edit, R.id.tvGenderInterest));
        android.widget.SeekBar distance = edit.findViewById(R.id.seekDistance);
        // The bar's ends show 1 km at progress 0 and 160 km at progress 100; 160 is also what the
        // server stores after saving.
        distance.setProgress(0);
        assertEquals("1 km", text(edit, R.id.tvDistance));
        distance.setProgress(100);
        assertEquals("160 km", text(edit, R.id.tvDistance));

        click(edit, R.id.tvActionBtn);
        waitUntil("saved and closed", edit::isFinishing);
        JSONObject settings = get("/user/settings", token);
        assertFalse(settings.getBoolean("men"));
        assertTrue(settings.getBoolean("women"));
        assertEquals(160, settings.getInt("distance"));
    }

    /** Hiding age or location: a Plus member's switches are saved, a free member is led to the offers. */
    @Test
    public void privacySwitchesNeedPremiumOrPlus() throws Exception {
        String freeEmail = newEmail("free");
        String freeToken = createAccount(freeEmail, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT).getString("access_token");
        MainActivity main = signIn(freeEmail, PASSWORD);
        EditProfileActivity edit = openEditProfile(main);
        SwitchCompat hideAge = edit.findViewById(R.id.switchHideAge);
        // For a free member the switch is disabled. Tapping either row opens the offers screen,
        // while the switch and the server's age flag stay unchanged.
        assertFalse(hideAge.isEnabled());
        click(edit, R.id.rlHideAge);
        nextIntent(edit, PremiumOffersActivity.class);
        click(edit, R.id.rlHideLocation);
        nextIntent(edit, PremiumOffersActivity.class);
        assertFalse(hideAge.isChecked());
        assertTrue(privacyOf(freeToken).getBoolean("age"));

        String plusEmail = newEmail("plus");
        String plusToken = createAccount(plusEmail, PASSWORD, "Nour", "Female", "1994-02-10", BEIRUT).getString("access_token");
        // Plus is set on the server before sign-in. Hiding location then saves only that flag, and
        // age stays visible.
        subscribe(plusToken, "plus");
        MainActivity plusMain = signIn(plusEmail, PASSWORD);
        EditProfileActivity plusEdit = openEditProfile(plusMain);
        waitUntil("privacy loaded", () -> Boolean.TRUE.equals(plusEdit.findViewById(R.id.switchHideLocation).getTag()));
        click(plusEdit, R.id.rlHideLocation);
        waitUntil("hide location saved", () -> !privacyOf(plusToken).optBoolean("location", true));
        assertTrue(privacyOf(plusToken).getBoolean("age"));
    }

    /** A saved edit reaches the screens that show the profile: ProfileActivity and the Profile tab. */
    @Test
    public void savedEditRefreshesProfileScreens() throws Exception {
        String email = newEmail("refresh");
        createAccount(email, PASSWORD, "Rana", "Female", "1995-06-15", BEIRUT);
        MainActivity main = signIn(email, PASSWORD);
        View tab = openProfileTab(main);
        waitUntil("user loaded", () -> main.currentUser != null && !main.currentUser.getFirstName().isEmpty());
        ProfileActivity profile = start(ProfileActivity.class, new Intent(main, ProfileActivity.class)
                .putExtra("user_bundle", main.currentUser));

        click(profile, R.id.ivEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        // The test waits until the edit screen's preferences field is filled before changing the
        // name.
        waitUntil("settings loaded", () -> edit.preferences != null);
        type(edit, R.id.etFirstname, "Dana");
        click(edit, R.id.tvActionBtn);
        waitUntil("saved and closed", edit::isFinishing);

        // ProfileActivity, still open under the edit screen, and the Profile tab must both show
        // the new name without being reopened.
        waitUntil("profile screen refreshed", () -> text(profile, R.id.tvUserProfile).startsWith("Dana, "));
        waitUntil("profile tab refreshed", () -> textIn(tab, R.id.tvUserNameAge).startsWith("Dana, "));
    }

    /**
     * Returns null for an empty list, so an assertion on it fails as a mismatch and not with an
     * index exception.
     */
    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Counts the list rows of the newest alert dialog: two for an empty photo slot, three for a
     * filled one.
     */
    private static int listDialogRows() {
        return ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter().getCount();
    }

    private static void answerSaveQuestion(EditProfileActivity edit, int buttonId) {
        // Runs pending fragment transactions first, so a dialog fragment that was just shown can
        // be found by its tag.
        edit.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("message_action_dialog");
        assertNotNull("the save question", dialog);
        // The title check confirms the dialog found is the save question, since the permission
        // explanation uses the same tag.
        assertEquals(str(R.string.happy_with_your_changes),
                ((android.widget.TextView) dialog.getDialog().findViewById(R.id.tvDiagTitle)).getText().toString());
        dialog.getDialog().findViewById(buttonId).performClick();
        settle(100);
    }
}
