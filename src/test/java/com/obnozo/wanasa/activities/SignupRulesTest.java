/*
 * Checks the sign-up rules outside the happy path: chat answers that are refused and rewound, the
 * order in which the basic-info form validates its fields, how photo slots pack, remove and swap,
 * the permission and cropper failure branches, and a registration the server refuses. Each test
 * drives the screens through the base class helpers and reads results from dialog messages, view
 * tags and the intent that confirm returns. The helpers at the end build permission answers and
 * drag events by hand and search view trees for text.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnozo.wanasa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The rules, branches and error paths the sign-up jobs rest on. */
public class SignupRulesTest extends SignupTestBase {

    /** Missing and malformed answers are refused with their messages; tapping the e-mail answer starts over. */
    @Test
    public void chatStepsRefuseMissingAnswersAndRewindToEmail() {
        BotSignupActivity bot = openSignup();
        // A blank answer counts as missing, which gives a different message from a malformed
        // address.
        answer(bot, "  ");
        expectInfo(R.string.message_email_required);
        answer(bot, "not-an-address");
        expectInfo(R.string.message_invalid_email);
        // Neither refused answer adds a reply bubble.
        assertTrue(replies(bot).isEmpty());

        String email = newEmail("rules");
        answer(bot, email);
        // The reply appears only after the address has been checked, so the test waits for it
        // instead of asserting at once.
        waitUntil("e-mail accepted", () -> replies(bot).size() == 1);
        answer(bot, "");
        expectInfo(R.string.message_password_required);
        answer(bot, PASSWORD);
        answer(bot, "");
        expectInfo(R.string.message_confirm_password);
        // Both refused answers leave the count at two replies: the e-mail and the password.
        assertEquals(2, replies(bot).size());

        // Tapping the first reply clears every reply and brings back the e-mail step with its
        // input field, while the primary button stays hidden.
        tapReply(bot, 0);
        assertTrue(replies(bot).isEmpty());
        TextView input = bot.findViewById(R.id.etInput);
        assertTrue(input.isShown());
        assertEquals(str(R.string.email), input.getHint().toString());
        assertFalse(bot.findViewById(R.id.btnPrimary).isShown());
    }

    /** Confirm checks pictures, display name, birth date (18 or older) and nationality, in that order. */
    @Test
    public void confirmChecksEachFieldInTurn() throws Exception {
        grantPhotoPermissions();
        // The form is started on its own, without the bot, to test its checks in isolation.
        BasicInfoActivity basic = start(BasicInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BasicInfoActivity.class));

        // confirm returns null when the form refuses to close.
        assertNull(confirm(basic));
        expectInfo(R.string.you_should_upload_atleast_1_picture);
        // The picture goes into the third slot while the first two are empty, which the end of the
        // test relies on.
        photoFromGallery(basic, R.id.ivImg3, newPicture(RED));

        // A name made only of spaces counts as missing.
        type(basic, R.id.etFirstname, "   ");
        assertNull(confirm(basic));
        expectInfo(R.string.message_display_name_required);
        // The spaces around the name are removed before it is sent, as the later "Lina" check
        // shows.
        type(basic, R.id.etFirstname, " Lina ");

        assertNull(confirm(basic));
        expectInfo(R.string.message_birthdate_required);
        // A date exactly 17 years ago is under 18, so the picker refuses it and leaves the field
        // empty.
        Calendar seventeen = Calendar.getInstance();
        seventeen.add(Calendar.YEAR, -17);
        pickBirthDate(basic, seventeen.get(Calendar.YEAR), seventeen.get(Calendar.MONTH), seventeen.get(Calendar.DAY_OF_MONTH));
        expectInfo(R.string.must_be_18_years);
        assertEquals("", text(basic, R.id.tvBirthDate));
        // Calendar months start at 0, so JANUARY is month 0 and the date is sent as "31 Jan 2000".
        pickBirthDate(basic, 2000, Calendar.JANUARY, 31);

        assertNull(confirm(basic));
        expectInfo(R.string.message_nationality_required);
        pickNationality(basic, "jorda", "Jordan");

        Intent values = confirm(basic);
        assertNotNull(values);
        assertEquals("Lina", values.getStringExtra("firstname_bundle"));
        // Gender untouched: the form shows and sends male.
        assertEquals(str(R.string.male), text(basic, R.id.tvGender));
        assertEquals("Male", values.getStringExtra("gender_bundle"));
        assertEquals("31 Jan 2000", values.getStringExtra("birthdate_bundle"));
        assertEquals("Jordan", values.getStringExtra("nationality_bundle"));
        // The picture chosen for the third slot was packed into the first.
        assertEquals(1, values.getStringArrayListExtra("images_bundle").size());
        // The sent URI equals the first slot's tag, which shows the picture moved from slot three
        // to slot one.
        assertEquals(String.valueOf(basic.findViewById(R.id.ivImg1).getTag()),
                values.getStringArrayListExtra("images_bundle").get(0));
    }

    /** Pictures fill the slots from top-left; removing one moves the later ones back; dragging swaps two pictures. */
    @Test
    public void photoSlotsPackRemoveAndSwap() throws Exception {
        grantPhotoPermissions();
        BasicInfoActivity basic = start(BasicInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BasicInfoActivity.class));
        View s1 = basic.findViewById(R.id.ivImg1), s2 = basic.findViewById(R.id.ivImg2),
                s3 = basic.findViewById(R.id.ivImg3), s4 = basic.findViewById(R.id.ivImg4);

        // Pictures aimed at slots 1, 4 and 2 end up in slots 1, 2 and 3 in that order, and slot 4
        // keeps its default drawable tag.
        photoFromGallery(basic, R.id.ivImg1, newPicture(RED));
        photoFromGallery(basic, R.id.ivImg4, newPicture(BLUE));
        photoFromGallery(basic, R.id.ivImg2, newPicture(RED));
        String a = tag(s1), b = tag(s2), c = tag(s3);
        assertTrue(a.startsWith("file:") && b.startsWith("file:") && c.startsWith("file:"));
        // Putting the three tags in a set checks that all of them are different.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(a, b, c)).size());
        assertEquals(String.valueOf(R.drawable.default_profile_img_bottom_right), tag(s4));

        // A default slot offers camera and gallery; a filled one also offers removal.
        click(basic, R.id.ivImg4);
        // A slot still showing its default picture offers two rows.
        assertEquals(2, rowsOfListDialog());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(basic, R.id.ivImg1);
        // A filled slot offers three rows, and row 2 removes its picture.
        assertEquals(3, rowsOfListDialog());
        chooseInListDialog(2);
        // After removing a, b and c move up one slot, and slots 3 and 4 get back their own default
        // drawables.
        assertEquals(Arrays.asList(b, c, String.valueOf(R.drawable.default_profile_img_bottom_left),
                String.valueOf(R.drawable.default_profile_img_bottom_right)), Arrays.asList(tag(s1), tag(s2), tag(s3), tag(s4)));

        // A long press lifts the picture; dropping it on another picture swaps them.
        assertTrue(s1.performLongClick());
        // The lifted picture's slot becomes invisible until the drag ends.
        assertEquals(View.INVISIBLE, s1.getVisibility());
        drop(s2, s1);
        endDrag(s1, s1, s2, s3, s4);
        assertEquals(View.VISIBLE, s1.getVisibility());
        // Dropping slot 1 on slot 2 swaps their pictures, so c and b trade places.
        assertEquals(Arrays.asList(c, b), Arrays.asList(tag(s1), tag(s2)));
        // Dropped on an empty slot, nothing moves.
        s2.performLongClick();
        drop(s3, s2);
        endDrag(s2, s1, s2, s3, s4);
        // Dropping on a slot that shows its default drawable changes no tags.
        assertEquals(Arrays.asList(c, b, String.valueOf(R.drawable.default_profile_img_bottom_left)),
                Arrays.asList(tag(s1), tag(s2), tag(s3)));

        type(basic, R.id.etFirstname, "Sami");
        pickBirthDate(basic, 1990, Calendar.JULY, 4);
        pickNationality(basic, "swed", "Sweden");
        // Only filled slots are sent, in slot order.
        assertEquals(Arrays.asList(c, b), confirm(basic).getStringArrayListExtra("images_bundle"));
    }

    /**
     * The camera asks for the camera, then the storage permission; a refused gallery permission
     * points to the app settings on return; a file that is no picture fails in the cropper.
     */
    @Test
    public void photoPermissionsAndCropFailure() throws Exception {
        // A controller is kept so the activity can be paused and resumed around the denied
        // permission.
        ActivityController<BasicInfoActivity> controller = Robolectric.buildActivity(BasicInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BasicInfoActivity.class)).setup();
        BasicInfoActivity basic = controller.get();

        click(basic, R.id.ivImg1);
        chooseInListDialog(0);
        // The camera row asks for one permission at a time: the camera with code 203, then storage
        // with code 202.
        answerPermission(basic, 203, Manifest.permission.CAMERA, true);
        answerPermission(basic, 202, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The capture intent starts only after both permissions are granted, and it carries an
        // output URI.
        Intent capture = startedIntent(basic, MediaStore.ACTION_IMAGE_CAPTURE);
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        click(basic, R.id.ivImg1);
        chooseInListDialog(1);
        // Denying while paused and then resuming is what makes the app-settings dialog appear on
        // return.
        controller.pause();
        answerPermission(basic, 201, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        controller.resume().postResume();
        // The dialog is added as a fragment, so pending transactions run before it is looked up by
        // tag.
        basic.getSupportFragmentManager().executePendingTransactions();
        DialogFragment settings = (DialogFragment) basic.getSupportFragmentManager().findFragmentByTag("message_action_dialog");
        assertNotNull("the app-settings dialog", settings);
        assertTrue(hasText(settings.getDialog().getWindow().getDecorView(), str(R.string.allow_read_external_storage_permission)));
        settings.dismiss();

        // Granted from the settings, the gallery opens; a file that is no picture fails in the cropper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File notAPicture = new File(basic.getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            // The file has a .jpg name but holds plain text, so the cropper cannot decode it.
            out.write("just text".getBytes(StandardCharsets.UTF_8));
        }
        photoFromGallery(basic, R.id.ivImg1, notAPicture);
        expectInfo(R.string.message_error_occured);
        // The failed crop leaves the first slot on its default drawable.
        assertEquals(String.valueOf(R.drawable.default_profile_img_top_left), tag(basic.findViewById(R.id.ivImg1)));
    }

    /** A sign-up the server refuses (the address taken since it was checked) shows why and stays at the lock step. */
    @Test
    public void refusedRegistrationStaysOnLockStep() throws Exception {
        String email = newEmail("late");
        BotSignupActivity bot = signupUpToLock(email, "Rami", 0);
        // The address is taken only after the bot accepted it, so the server refuses the address
        // when the account is registered.
        createAccount(email, "Other1234", "Other", "Male", "1990-01-01", "33.89,35.50");
        click(bot, R.id.btnSecondary);
        expectInfo(R.string.email_already_exists);
        // Waits long enough for any navigation to happen before checking that none did.
        settle(300);
        assertFalse(bot.isFinishing());
        Intent i;
        while ((i = shadowOf(bot).getNextStartedActivity()) != null)
            assertFalse(MainActivity.class.getName().equals(i.getComponent() == null ? "" : i.getComponent().getClassName()));
        assertEquals(str(R.string.lock_the_app), text(bot, R.id.tvBtnPrimary));
        assertTrue(bot.findViewById(R.id.btnSecondary).isShown());
    }

    // ---- helpers ----

    static String tag(View v) {
        // String.valueOf turns a null tag into "null" and an Integer drawable id into its digits,
        // so default tags can be compared with String.valueOf(R.drawable...).
        return String.valueOf(v.getTag());
    }

    static void answerPermission(Activity activity, int requestCode, String permission, boolean grant) {
        // Only the latest permission request is checked, and it must have the expected code and
        // exactly one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("a permission request", request);
        assertEquals(requestCode, request.requestCode);
        assertEquals(Collections.singletonList(permission), Arrays.asList(request.requestedPermissions));
        // The shadow application is granted the permission before the callback runs, so a later
        // permission check by the activity agrees with the answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle(50);
    }

    static DragEvent dragEvent(int action, View dragged) {
        // All coordinates are 0, the dragged view is passed as the local state, and the result
        // flag is true only for a drop.
        return DragEvent.obtain(action, 0, 0, 0, 0, 0, dragged, null, null, null, null, action == DragEvent.ACTION_DROP);
    }

    static void drop(View target, View dragged) {
        // The target gets the drag-started event before the drop, the order in which the platform
        // delivers them.
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, dragged));
        target.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, dragged));
    }

    static void endDrag(View dragged, View... slots) {
        // Every slot passed in receives the end of the drag, so the lifted view is shown again.
        for (View v : slots) v.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, dragged));
    }

    static boolean hasText(View v, String text) {
        // Only exact whole-text matches count; the tree is searched depth first, and the search
        // stops at the first hit.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
