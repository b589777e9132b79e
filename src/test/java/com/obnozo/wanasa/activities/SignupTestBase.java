package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.dialog.CountryPickerDialog;

/**
 * Helpers of the sign-up tests: the chat steps, the basic-info form and its pickers. Real graphics,
 * so that the photo slots can show the cropped files as a device does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SignupTestBase extends AppTestBase {

    static final String PASSWORD = "Secret123";

    /** Waits until the given message is the newest info message. */
    static void expectInfo(int stringId) {
        String expected = str(stringId);
        waitUntil("message \"" + expected + "\"", () -> {
            List<String> all = infoMessages();
            return !all.isEmpty() && expected.equals(all.get(all.size() - 1));
        });
    }

    /** From the login screen, "register account" opens the chat-style sign-up; waits for its greeting. */
    static BotSignupActivity openSignup() {
        skipFirstLaunch();
        LoginActivity login = launch();
        click(login, R.id.llRegisterAccount);
        BotSignupActivity bot = next(login, BotSignupActivity.class);
        waitUntil("the greeting", () -> bot.findViewById(R.id.llBotButtons).getVisibility() == View.VISIBLE);
        return bot;
    }

    /** Types into the bot's field and presses the keyboard's Done key. */
    static void answer(BotSignupActivity bot, String value) {
        TextView input = bot.findViewById(R.id.etInput);
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The texts of the user's reply bubbles, in order. */
    static List<String> replies(BotSignupActivity bot) {
        List<String> out = new ArrayList<>();
        LinearLayout list = bot.findViewById(R.id.llBot);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tvBotUserMsg);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** Taps the n-th reply bubble (0 = first). */
    static void tapReply(BotSignupActivity bot, int n) {
        LinearLayout list = bot.findViewById(R.id.llBot);
        int seen = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.rlBotUsrMsg);
            if (bubble != null && seen++ == n) {
                bubble.performClick();
                settle(50);
                return;
            }
        }
        throw new AssertionError("no reply bubble " + n);
    }

    /** Runs email, password and confirmation with a new address; the bot then offers the basic info. */
    static BotSignupActivity signupUpToBasicInfo(String email) {
        BotSignupActivity bot = openSignup();
        answer(bot, email);
        waitUntil("the password step", () -> replies(bot).contains(email));
        answer(bot, PASSWORD);
        answer(bot, PASSWORD);
        waitUntil("the basic-info button", () -> bot.findViewById(R.id.btnPrimary).isShown());
        return bot;
    }

    /** Waits for the activity to start the given class for a result, and returns the intent. */
    static Intent startedIntent(Activity from, String className) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + className, () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                String cls = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
                if (className.equals(cls)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the bot's primary button and opens BasicInfoActivity from the intent it starts. */
    static BasicInfoActivity openBasicInfo(BotSignupActivity bot) {
        click(bot, R.id.btnPrimary);
        Intent intent = startedIntent(bot, BasicInfoActivity.class.getName());
        return start(BasicInfoActivity.class, intent);
    }

    /** A small picture written to the cache directory (the camera's or the gallery's file). */
    static File writePicture(File file, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File newPicture(int color) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        return writePicture(new File(dir, "gallery_" + System.nanoTime() + ".jpg"), color, 120, 80);
    }

    /** Taps the n-th row of the newest list dialog (image source, gender). */
    static void chooseInListDialog(int row) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a list dialog", dialog);
        ListView list = (ListView) shadowOf(dialog).getView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle(50);
    }

    static int rowsOfListDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return ((ListView) shadowOf(dialog).getView()).getAdapter().getCount();
    }

    /** Runs the cropper on the intent the screen started and hands its answer back. */
    static void runCropper(Activity screen) {
        Intent cropIntent = startedIntent(screen, CropImageActivity.class.getName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        waitUntil("the crop", crop::isFinishing);
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        settle(50);
    }

    /** Taps a photo slot, chooses the gallery, picks the file and runs it through the cropper. */
    static void photoFromGallery(BasicInfoActivity basic, int slotId, File picture) {
        click(basic, slotId);
        chooseInListDialog(1);
        Intent pick = startedIntent(basic, Intent.ACTION_PICK);
        shadowOf(basic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        runCropper(basic);
    }

    /** Taps a photo slot, chooses the camera, writes the "taken" picture to its file and crops it. */
    static void photoFromCamera(BasicInfoActivity basic, int slotId, int color) throws Exception {
        click(basic, slotId);
        chooseInListDialog(0);
        Intent capture = startedIntent(basic, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(out.getPath()), color, 90, 140);
        shadowOf(basic).receiveResult(capture, Activity.RESULT_OK, null);
        runCropper(basic);
    }

    static void grantPhotoPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the birth-date picker, sets the date (month 0-11) and presses OK. */
    static void pickBirthDate(BasicInfoActivity basic, int year, int month, int day) {
        click(basic, R.id.rlBirthdate);
        basic.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment picker = (android.app.DialogFragment) basic.getFragmentManager().findFragmentByTag("datepicker");
        assertNotNull("the date picker", picker);
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
    }

    /** Opens the country picker, searches, and taps the only row left. */
    static void pickNationality(BasicInfoActivity basic, String search, String expected) {
        click(basic, R.id.rlNationality);
        basic.getSupportFragmentManager().executePendingTransactions();
        CountryPickerDialog picker = (CountryPickerDialog) basic.getSupportFragmentManager().findFragmentByTag("country_picker");
        assertNotNull("the country picker", picker);
        ListView list = picker.getDialog().findViewById(R.id.lstCountries);
        int all = list.getAdapter().getCount();
        ((TextView) picker.getDialog().findViewById(R.id.etCountrySearch)).setText(search);
        waitUntil("the search", () -> list.getAdapter().getCount() < all);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(expected, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(50);
        assertTrue(picker.isRemoving() || picker.getDialog() == null || !picker.getDialog().isShowing());
    }

    static void chooseGender(BasicInfoActivity basic, int row) {
        click(basic, R.id.rlGender);
        chooseInListDialog(row);
    }

    /** Confirms the form; returns the values it hands back (null when it stays open). */
    static Intent confirm(BasicInfoActivity basic) {
        click(basic, R.id.btnConfirm);
        return basic.isFinishing() ? shadowOf(basic).getResultIntent() : null;
    }

    /**
     * Runs the chat steps and the basic info (a gallery and a camera picture, the given name,
     * gender row, 12 May 1992, Lebanon) for a new address; the bot then offers the lock step.
     */
    static BotSignupActivity signupUpToLock(String email, String name, int genderRow) throws Exception {
        grantPhotoPermissions();
        BotSignupActivity bot = signupUpToBasicInfo(email);
        BasicInfoActivity basic = openBasicInfo(bot);
        photoFromGallery(basic, R.id.ivImg1, newPicture(RED));
        photoFromCamera(basic, R.id.ivImg2, BLUE);
        type(basic, R.id.etFirstname, name);
        chooseGender(basic, genderRow);
        pickBirthDate(basic, 1992, java.util.Calendar.MAY, 12);
        pickNationality(basic, "leban", "Lebanon");
        Intent values = confirm(basic);
        assertNotNull(values);
        shadowOf(bot).receiveResult(basic.getIntent(), Activity.RESULT_OK, values);
        settle(50);
        assertEquals(str(R.string.lock_the_app), text(bot, R.id.tvBtnPrimary));
        return bot;
    }

    static final int RED = Color.RED;
    static final int BLUE = Color.BLUE;
}
