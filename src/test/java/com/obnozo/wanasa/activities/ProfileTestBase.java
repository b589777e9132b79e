/*
 * Test helpers for the profile, settings and sign-up screens: they drive the visible controls
 * (tabs, list dialogs, the date and country pickers, photo slots, drag and drop, the age range
 * bar) and seed account state straight through the backend. The photo helpers chain together: a
 * slot tap opens a list dialog, the row chosen starts a camera or gallery intent, a JPEG is
 * written where that intent expects it, the result is handed back, and then the cropper is run and
 * its own result delivered to the screen. Native graphics mode lets real bitmaps be drawn, encoded
 * and decoded.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eurisko.corelib.customs.RangeSeekBar;
import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the profile and settings tests. Real graphics: the photo slots decode the cropped files. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProfileTestBase extends AppTestBase {

    static final String PASSWORD = "Secret123";
    /**
     * Location as a "latitude,longitude" string, the same shape the sign-up tests pass when they
     * create accounts.
     */
    static final String BEIRUT = "33.8938,35.5018";

    /** A fresh app process holds no packages catalog yet. */
    @Before
    public void forgetCatalog() {
        // The catalog is a static field, so without this reset a value loaded in one test would
        // carry over to the next test in the same JVM.
        MainActivity.cachedCatalog = null;
    }

    static int ageOf(String isoDate) {
        // Counts whole years up to today, so on any day before 7 March the date "1994-03-07" gives
        // one year less than on or after it.
        return Period.between(LocalDate.parse(isoDate), LocalDate.now()).getYears();
    }

    static String textIn(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the Profile tab and returns the tab's view once it is shown. */
    static View openProfileTab(MainActivity main) {
        click(main, R.id.rlProfileTab);
        // The tab counts as open only once the name-and-age label exists and is shown, not merely
        // when it has been added to the layout.
        waitUntil("profile tab", () -> main.findViewById(R.id.tvUserNameAge) != null
                && main.findViewById(R.id.tvUserNameAge).isShown());
        // The root of the whole window is returned, so callers can look up any id on the tab
        // through it.
        return main.findViewById(R.id.tvUserNameAge).getRootView();
    }

    /** Opens EditProfileActivity from the Profile tab and waits for the search settings to load. */
    static EditProfileActivity openEditProfile(MainActivity main) {
        View tab = openProfileTab(main);
        // Waits for a non-empty first name, so the edit screen is not opened before the user has
        // loaded.
        waitUntil("user loaded", () -> main.currentUser != null && !main.currentUser.getFirstName().isEmpty());
        tab.findViewById(R.id.tvEditProfile).performClick();
        EditProfileActivity edit = next(main, EditProfileActivity.class);
        // Loading counts as finished only when both the preferences are set and the progress bar
        // is GONE.
        waitUntil("settings loaded", () -> edit.preferences != null
                && edit.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return edit;
    }

    /** Picks the row at the given position of the list dialog the app shows last. */
    static void pickInListDialog(int position) {
        // Only the most recently shown alert dialog is examined, so a dialog left open by an
        // earlier step would hide this one.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ListView list = (ListView) dialog.getView();
        // A fresh row view is built from the adapter, and the position is passed as the row id as
        // well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(100);
    }

    /** Opens the birth date picker, sets the date (month 0-11) and confirms it. */
    @SuppressWarnings("deprecation")
    static void pickBirthDate(EditProfileActivity edit, int year, int month, int day) {
        click(edit, R.id.rlBirthdate);
        // The click only schedules the fragment, so pending transactions run first; otherwise the
        // "datepicker" tag would not be found yet.
        edit.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment picker = (android.app.DialogFragment) edit.getFragmentManager().findFragmentByTag("datepicker");
        assertNotNull(picker);
        // This uses the framework fragment manager, not the support one that pickCountry uses.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        // Pressing the positive button is what hands the chosen date to the screen; updateDate
        // alone only changes the dialog.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /** Opens the nationality picker and picks the country. */
    static void pickCountry(EditProfileActivity edit, String country) {
        click(edit, R.id.rlNationality);
        // The country picker is a support-library fragment tagged "country_picker", so the support
        // manager is flushed and then searched.
        edit.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment)
                edit.getSupportFragmentManager().findFragmentByTag("country_picker");
        assertNotNull(picker);
        ListView list = picker.getView().findViewById(R.id.lstCountries);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row matches when its toString equals the name exactly; the first match is clicked.
            if (country.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle(100);
                return;
            }
        }
        // Fails the test when no row matches, instead of leaving the form unchanged.
        throw new AssertionError("no " + country + " in the picker");
    }

    /** A small JPEG picture in the cache directory (what the camera or the gallery holds). */
    static File writePicture(File file, int color) throws Exception {
        // Each picture is 120 by 90 pixels and filled with a single colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        // The parent folder is created first, since the camera output path may point into a folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the cropper the screen started and hands its answer back. */
    static void runCropper(Activity screen) {
        // The request is the intent the screen used to start the cropper, so the result can be
        // matched back to it.
        Intent request = nextIntent(screen, CropImageActivity.class);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        // The cropper finishes itself once it has a result, whether success or failure.
        waitUntil("the crop", crop::isFinishing);
        // Whatever result code and intent the cropper set are delivered back to the screen
        // unchanged.
        shadowOf(screen).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits for the activity to start an intent with the action; returns it. */
    static Intent nextAction(Activity from, String action) {
        // The one-element array holds the match, because the lambda can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        waitUntil("intent " + action, () -> {
            Intent i;
            // Each started intent is taken off the queue as it is read, so intents with other
            // actions that come before the match are dropped.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the photo slot, takes a picture with the camera and crops it. */
    static void photoFromCamera(EditProfileActivity edit, int slotId, int color) throws Exception {
        click(edit, slotId);
        // Row 0 of the slot's dialog is the camera.
        pickInListDialog(0);
        Intent capture = nextAction(edit, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera flow writes to the output URI the screen supplied, so the picture is stored
        // at that path.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(out.getPath()), color);
        // No data intent is returned, because the picture is already at the output path.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        runCropper(edit);
    }

    /** Taps the photo slot, picks a picture in the gallery and crops it. */
    static void photoFromGallery(EditProfileActivity edit, int slotId, int color) throws Exception {
        click(edit, slotId);
        // Row 1 of the slot's dialog is the gallery.
        pickInListDialog(1);
        Intent pick = nextAction(edit, Intent.ACTION_PICK);
        File picture = writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "gallery_" + System.nanoTime() + ".jpg"), color);
        // A gallery result carries the picked picture's URI as its data.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        runCropper(edit);
    }

    static void grantPhotoPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The photo URL a slot shows ("" for a placeholder). */
    static String photoIn(EditProfileActivity edit, int slotId) {
        // Slots that hold a picture carry its URL as a String tag.
        Object tag = edit.findViewById(slotId).getTag();
        // A null tag or a tag of any other type reads as "", which is what a slot still showing
        // its placeholder gives.
        return tag instanceof String ? (String) tag : "";
    }

    /** Long-presses the photo and drops it on the other slot. */
    static void dragPhoto(EditProfileActivity edit, int fromId, int toId) {
        View from = edit.findViewById(fromId);
        View to = edit.findViewById(toId);
        // The long press starts the drag on the source slot before anything is dropped.
        from.performLongClick();
        to.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, from));
        // All four slots receive ACTION_DRAG_ENDED, so any slot that hid the lifted picture can
        // show it again.
        for (int id : new int[]{R.id.ivImg1, R.id.ivImg2, R.id.ivImg3, R.id.ivImg4})
            edit.findViewById(id).dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, from));
        settle(50);
    }

    private static DragEvent dragEvent(int action, Object localState) {
        // The event is built by reflection, and its private action and local-state fields are set
        // directly.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", localState);
        return event;
    }

    // ---- the backend, for the account's own state that other screens set (subscriptions, photos) ----

    /** Records a store purchase of the plan type ("premium" or "plus") for the account, as the billing flow does. */
    static void subscribe(String token, String type) throws Exception {
        // The purchase gets the product id "wanasah.<type>.1month", and its token is made unique
        // by nanoTime.
        JSONObject purchase = new JSONObject().put("productId", "wanasah." + type + ".1month")
                .put("purchaseToken", "token-" + System.nanoTime()).put("purchaseTime", System.currentTimeMillis());
        // The purchase JSON is stored as text inside the receipt's data field, next to a
        // signature.
        JSONObject body = new JSONObject().put("duration", 1).put("packageID", type + "-1").put("type", type)
                .put("receipt", new JSONObject().put("data", purchase.toString()).put("signature", "signature"));
        JSONObject r = call("PUT", "/user/subscribe/" + type, token, body.toString(), false);
        // The full response is used as the failure message, so a refused call shows the server's
        // reply.
        assertEquals(r.toString(), 200, r.getInt("status"));
    }

    /** Uploads pictures of the given colours as the account's photos. */
    static void addPhotos(String token, int... colors) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 0; i < colors.length; i++) {
            // Files are named seed0.jpg, seed1.jpg and so on, so a later call overwrites the files
            // of an earlier one.
            File f = writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed" + i + ".jpg"), colors[i]);
            // Each picture is sent as Base64 JPEG bytes together with its index in the argument
            // list.
            images.put(new JSONObject().put("index", i).put("data",
                    java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(f.toPath()))));
        }
        JSONObject r = call("PUT", "/user/image", token, new JSONObject().put("action", "update").put("images", images).toString(), false);
        assertEquals(r.toString(), 200, r.getInt("status"));
    }

    static JSONObject get(String path, String token) throws Exception {
        JSONObject r = call("GET", path, token, null, false);
        assertEquals(r.toString(), 200, r.getInt("status"));
        // The body comes back as a string inside the response and is parsed into a JSONObject.
        return new JSONObject(r.getString("body"));
    }

    static List<String> imagesOf(JSONObject user) throws Exception {
        List<String> out = new ArrayList<>();
        // Throws JSONException if the user object has no "images" array.
        JSONArray a = user.getJSONArray("images");
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    static JSONObject privacyOf(String token) {
        try {
            return get("/user/subscription/settings", token);
        } catch (Exception e) {
            // Checked exceptions are wrapped in AssertionError, so this method can be called
            // inside lambdas.
            throw new AssertionError(e);
        }
    }

    /** Opens SettingsActivity from the Profile tab. */
    static SettingsActivity openSettings(MainActivity main) {
        View tab = openProfileTab(main);
        tab.findViewById(R.id.tvSettings).performClick();
        return next(main, SettingsActivity.class);
    }

    /** Drags the age bar's thumb that sits on one age to another age. */
    static void dragAgeThumb(EditProfileActivity edit, int fromAge, int toAge) {
        RangeSeekBar<?> bar = findRangeBar(edit.findViewById(R.id.rlAge));
        // Both x positions are computed before any touch, so the drag goes from the start thumb
        // straight to the target age.
        float fromX = ageX(bar, fromAge), toX = ageX(bar, toAge);
        long t = android.os.SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The gesture is down at the start, a move to the midpoint, then up at the target, 50 ms
        // apart, all at half the bar's height.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        settle(50);
    }

    private static float ageX(RangeSeekBar<?> bar, int age) {
        // The bar spans ages 18 to 99, so age 30 becomes 12 / 81, about 0.148, before the bar
        // turns it into a screen x.
        double normalized = (age - 18) / 81d;
        return ReflectionHelpers.callInstanceMethod(bar, "toScreenX",
                ReflectionHelpers.ClassParameter.from(double.class, normalized));
    }

    private static RangeSeekBar<?> findRangeBar(View root) {
        // Searches depth first and returns the first range bar it finds, or null if the tree holds
        // none.
        if (root instanceof RangeSeekBar) return (RangeSeekBar<?>) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RangeSeekBar<?> found = findRangeBar(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
