/*
 * Lets the user edit their profile and search settings in one screen, then saves them to the
 * server and closes. The editable parts are the names, gender, birth date, nationality and about
 * text, up to four photos in a two-by-two grid, and the search preferences (men, women, distance,
 * age range). Premium or plus members also get hide-age and hide-location switches. onCreate fills
 * the widgets from the User passed in the intent and loads the preferences, plus the privacy flags
 * for members. Saving is a chain in which each callback starts the next step: photo sort, then
 * profile update, then settings update, then finish. Every server call shares one token-refresh
 * retry flag.
 */
package com.obnozo.wanasa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import app.ui.adapter.CountryAdapter;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.common.ImageLoaderHelper;
import app.dialog.CountryPickerDialog;
import app.dialog.MessageActionDialog;
import app.model.IndexedImage;
import app.model.SearchFilter;
import app.model.SubscriptionSettings;
import app.model.User;
import app.net.task.DeleteImageTask;
import app.net.task.ImageUploadTask;
import app.net.task.SettingsTask;
import app.net.task.UpdateSubscriptionSettingsTask;
import app.net.task.LoadSubscriptionSettingsTask;
import app.net.task.UpdateProfileTask;
import app.net.task.UpdateSettingsTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.RangeSeekBar;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles clicks for every tappable row and photo slot and receives the nationality chosen in
 * CountryPickerDialog. imageLoader, imageOptions and rtl are used here but not declared here, so
 * they come from ConnectedActivity.
 */
public class EditProfileActivity extends ConnectedActivity implements View.OnClickListener, CountryPickerDialog.CountrySelectedListener {

    CustomTextView actionButton;
    RelativeLayout progressLayout;
    RelativeLayout hideAgeLayout;
    ProgressBar imagesProgressBar;
    RelativeLayout imagesLayout;
    LinearLayout topImagesLayout;
    LinearLayout bottomImagesLayout;
    RelativeLayout firstNameLayout;
    RelativeLayout lastNameLayout;
    RelativeLayout genderLayout;
    RelativeLayout birthDateLayout;
    RelativeLayout nationalityLayout;

    CustomTextView genderText;
    CustomTextView birthDateText;
    CustomTextView nationalityText;
    CustomTextView maxAgeText;
    CustomTextView minAgeText;
    CustomTextView genderInterestText;
    CustomTextView distanceText;
    CustomTextView countCharactersText;

    CustomEditText firstNameEdit;
    CustomEditText lastNameEdit;
    CustomEditText aboutMeEdit;

    SelectableRoundedImageView image1;
    SelectableRoundedImageView image2;
    SelectableRoundedImageView image3;
    SelectableRoundedImageView image4;

    View hideAgeSeparator;
    View hideLocationSeparator;
    SwitchCompat hideAgeSwitch;
    SwitchCompat hideLocationSwitch;
    RelativeLayout hideLocationLayout;
    LinearLayout menCheckLayout;
    LinearLayout womenCheckLayout;

    AppCompatCheckBox menCheckBox;
    AppCompatCheckBox womenCheckBox;

    SeekBar distanceSeekBar;
    RangeSeekBar<Integer> ageRangeBar;
    RelativeLayout ageLayout;

    CountryPickerDialog countryPicker;
    DatePickerDialog birthDatePicker;
    /**
     * Holds whichever list dialog was opened last, either the gender list or the photo options
     * list, so each item click and onDestroy can dismiss it.
     */
    AlertDialog pickerDialog;

    /**
     * The working copy of the profile, read from the intent extra. It is replaced by the server's
     * copy after a photo update or a profile update, and its image list is rewritten after a sort
     * or a delete.
     */
    User user;
    /**
     * Supplies the premium and plus membership checks and caches the hide-age and hide-location
     * flags, which the switches start from before the server values arrive.
     */
    AppPreferences premiumHelper;
    /**
     * Server privacy flags, where true means age or location is shown. They are the inverse of the
     * switches. The field stays null until fetchPrivacySettings succeeds, and that call is only
     * made for members.
     */
    SubscriptionSettings privacySettings;
    /**
     * The last search filter known from the server. It stays null until fetchPreferences succeeds,
     * and while null, hasPreferencesChanged reports a change so any save also sends settings.
     */
    SearchFilter preferences;
    ImageUploadTask photoUploadTask;
    DeleteImageTask removePhotoTask;
    UpdateProfileTask profileTask;
    SettingsTask loadPreferencesTask;
    LoadSubscriptionSettingsTask loadPrivacyTask;
    UpdateSubscriptionSettingsTask privacyTask;
    /**
     * Each running task is kept in a field so onDestroy can cancel it and detach it from this
     * activity.
     */
    UpdateSettingsTask settingsTask;

    ImageLoadingListener imageLoadingListener;

    /**
     * Output Uri of the camera capture, returned by takePhoto. The request-112 result passes it to
     * the cropper, or deletes it through the content resolver when the capture is cancelled.
     */
    Uri cropImageUri;
    /**
     * Snapshot fields filled by readFieldValues just before the change checks and the save.
     * ageRangeText has the form "min - max", for example "18 - 30". gender is not read from a
     * widget: populateFields and the gender picker set it directly.
     */
    String ageRangeText;
    String displayName = "";
    String lastName = "";
    String gender = "";
    String nationality = "";
    String birthDate = "";
    String aboutMe = "";
    /**
     * Filled by onRequestPermissionsResult when a permission is denied and shown by onPostResume,
     * after which permissionPending is cleared.
     */
    String permissionMessage = "";
    /**
     * Slot tapped last, from 1 to 4, set before the photo options dialog opens so the crop result
     * can find its target. 0 means no slot has been tapped yet.
     */
    int selectedImageSlot = 0;
    /**
     * Search distance in km. It defaults to 80, the seek bar listener rewrites it, and
     * populatePreferences can set a stored value that the bar mapping cannot produce.
     */
    int distanceKm;
    boolean menSelected;
    boolean womenSelected;
    /**
     * One flag shared by every server call. The first "UnAuthorized" refreshes the token, sets it
     * and reruns the call. A second "UnAuthorized" while it is set shows the session-expired
     * screen. Any other outcome clears it.
     */
    boolean unauthorizedRetry;
    boolean permissionPending;

    View rootView;

    /**
     * Reports whether any text field differs from the stored user. readFieldValues must run first,
     * because the snapshot fields are compared here. Birth dates are compared only up to the 'T',
     * since the stored and the edited values use different time formats. For example,
     * "1990-05-01T00:00:00" and "1990-05-01T00:00:00.000Z" both reduce to "1990-05-01" and count
     * as equal.
     */
    private boolean hasProfileChanges() {
        String storedDob = user.getDateOfBirth();
        String currentDob = birthDate;
        String[] storedParts = storedDob.split("T");
        String[] currentParts = currentDob.split("T");
        String storedDate = storedParts.length > 0 ? storedParts[0] : "";
        String currentDate = currentParts.length > 0 ? currentParts[0] : "";

        return !displayName.equals(user.getFirstName())
                || !lastName.equals(user.getLastName())
                || !gender.equals(user.getGender())
                || !nationality.equals(user.getNationality())
                || !storedDate.equals(currentDate)
                || !aboutMe.equals(user.getAbout());
    }

    /**
     * Creates a new picker each time. The chosen country comes back through onCountrySelected. The
     * reference is kept so onDestroy can dismiss a visible picker.
     */
    private void showCountryPicker() {
        FragmentManager fm = getSupportFragmentManager();
        this.countryPicker = new CountryPickerDialog();
        this.countryPicker.show(fm, "country_picker");
    }

    /**
     * Opens the calendar on the date already shown, or on today minus 18 years when the field is
     * empty. For example, a picker opened on 10 Mar of this year starts on 10 Mar eighteen years
     * back. A picked date with an age under 18 is rejected with a message and leaves the text
     * unchanged.
     */
    private void showBirthDatePicker() {
        Calendar now = Calendar.getInstance();
        String dateFormat = "dd MMM yyyy";
        String currentDate = birthDateText.getText().toString();
        if (!currentDate.isEmpty()) {
            // The text is parsed with the same pattern used to write it below, so a date set here
            // can be read back here.
            now.setTime(GlobalFunctions.convertStringToDate(currentDate, dateFormat));
        } else {
            now.add(Calendar.YEAR, -18);
        }
        birthDatePicker = DatePickerDialog.newInstance((datePickerDialog, year, month, day) -> {
            Calendar cal = Calendar.getInstance();
            // Only the year, month and day are replaced, so the time of day from
            // Calendar.getInstance stays in the value used for the age check.
            cal.set(year, month, day);
            if (GlobalFunctions.getAge(cal.getTime()) < 18)
                sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.must_be_18_years)));
            else
                birthDateText.setText(GlobalFunctions.formatDate(cal.getTime(), dateFormat));
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        birthDatePicker.setLocale(Locale.US);
        birthDatePicker.show(getFragmentManager(), "datepicker");
    }

    /**
     * Lists the localized gender labels with the same adapter used for the country-style lists.
     * Picking one shows the label, and position maps to the value sent to the server.
     */
    private void showGenderPicker() {
        String[] genders = getResources().getStringArray(R.array.genders);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView listView = new ListView(this);

        CountryAdapter adapter = new CountryAdapter(this, Arrays.asList(genders));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            pickerDialog.dismiss();
            genderText.setText(genders[i]);
            // Position 0 stores "Male" and position 1 stores "Female", whatever the localized
            // label reads. Any further position changes only the label and leaves gender as it
            // was.
            if (i == 0)
                gender = "Male";
            else if (i == 1)
                gender = "Female";
        });
        builder.setView(listView);
        // No dialog is shown while the activity is finishing, and pickerDialog keeps the one shown
        // so the item click can dismiss it.
        if (!isFinishing()) pickerDialog = builder.show();
    }

    /**
     * Routes every registered click by view id. Rows for the privacy switches, names, gender, date
     * and nationality, the four photo slots and the two interest checkboxes all come through here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvActionBtn:
                // The snapshot has to be taken first, because every change check below compares
                // the snapshot fields.
                readFieldValues();
                ArrayList<IndexedImage> photoUploadList = collectPhotoUploads();
                boolean imagesChanged = hasImageChanges(photoUploadList);
                // photoChanged is only ever set to true after a crop succeeds, and that photo was
                // already uploaded then. Once a photo has been updated, the button therefore runs
                // the save chain even when nothing else differs.
                if (imagesChanged || hasPreferencesChanged() || hasProfileChanges() || photoChanged) {
                    saveProfileChanges();
                }
                else
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.no_changes)));
                break;

            case R.id.rlHideLocation:
                // Members toggle the switch, and its change listener sends the privacy update.
                // Other users are sent to the premium offers screen instead.
                if (premiumHelper.isPremium() || premiumHelper.isPlus()) {
                    hideLocationSwitch.setChecked(!hideLocationSwitch.isChecked());
                } else {
                    openPremiumOffers();
                }
                break;

            case R.id.rlHideAge:
                if (premiumHelper.isPremium() || premiumHelper.isPlus()) {
                    hideAgeSwitch.setChecked(!hideAgeSwitch.isChecked());
                } else {
                    openPremiumOffers();
                }
                break;

            case R.id.rlGender:
                showGenderPicker();
                break;

            case R.id.rlLastname:
                // Moves the cursor to the end of the text before highlighting, so tapping anywhere
                // on the row edits from the end.
                lastNameEdit.setSelection(lastNameEdit.getText().length());
                GlobalFunctions.HighlightEditText(this, lastNameEdit);
                break;

            case R.id.rlFirstname:
                firstNameEdit.setSelection(firstNameEdit.getText().length());
                GlobalFunctions.HighlightEditText(this, firstNameEdit);
                break;

            case R.id.rlBirthdate:
                showBirthDatePicker();
                break;

            case R.id.rlNationality:
                showCountryPicker();
                break;

            case R.id.ivImg1:
                // The slot number must be stored before the dialog opens, because the crop result
                // arrives later in onActivityResult and reads it from this field.
                selectedImageSlot = 1;
                showPhotoOptions(this.image1);
                break;

            case R.id.ivImg2:
                selectedImageSlot = 2;
                showPhotoOptions(this.image2);
                break;

            case R.id.ivImg3:
                selectedImageSlot = 3;
                showPhotoOptions(this.image3);
                break;

            case R.id.ivImg4:
                selectedImageSlot = 4;
                showPhotoOptions(this.image4);
                break;

            case R.id.llCheckWomen:
                // Toggles the box, then enforces at least one choice. Unchecking women while men
                // is already off turns men back on, because false is passed.
                this.womenCheckBox.setChecked(!this.womenCheckBox.isChecked());
                updateInterestLabel(false);
                break;

            case R.id.llCheckMen:
                // Passing true means unchecking men while women is off turns women on. For
                // example, with only men checked, tapping men leaves only women checked.
                this.menCheckBox.setChecked(!this.menCheckBox.isChecked());
                updateInterestLabel(true);
                break;
        }
    }

    /**
     * Runs the same change checks as the save button, except photoChanged. When something differs,
     * a dialog asks whether to save: yes runs the save chain and no closes without saving. Any
     * exception during the checks is logged and the normal back action runs.
     */
    @Override
    public void onBackPressed() {
        try {
            readFieldValues();
            ArrayList<IndexedImage> photoUploadList = collectPhotoUploads();
            boolean imagesChanged = hasImageChanges(photoUploadList);
            if (imagesChanged || hasPreferencesChanged() || hasProfileChanges()) {
                AppUtils.showMessageDialog(this, getString(R.string.happy_with_your_changes), getString(R.string.save_them), getString(R.string.yes), getString(R.string.no), new MessageActionDialog.ActionListener() {
                    @Override
                    public void onConfirm() {
                        saveProfileChanges();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            super.onBackPressed();
        }
    }

    /**
     * Starts dragging a photo slot. The slot view itself goes in as the drag's local state so the
     * drop target can find the source. The clip data is empty because nothing is read from it.
     */
    private final class PhotoLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            ClipData dragData = ClipData.newPlainText("", "");

            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
            // From API level N (24) the newer startDragAndDrop is used. Older devices use
            // startDrag with the same arguments.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                v.startDragAndDrop(dragData, myShadow, v, 0);
            } else {
                v.startDrag(dragData, myShadow, v, 0);
            }

            // The source slot is hidden while its shadow is dragged. PhotoDragListener shows it
            // again when the drag ends.
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Attached to all four slots, so every slot can be a drop target. Returning true for every
     * event keeps this listener receiving the rest of the drag, including the end.
     */
    private final class PhotoDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // The local state is the slot view passed to the drag in PhotoLongClickListener.
            ImageView view = (SelectableRoundedImageView) event.getLocalState();

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    try {
                        // Dropped, swap now.
                        SelectableRoundedImageView targetImage = (SelectableRoundedImageView) v;
                        String sourceTag = view.getTag() == null ? "" : view.getTag().toString();
                        String targetTag = targetImage.getTag() == null ? "" : targetImage.getTag().toString();
                        // Photos are swapped only when both slots hold real photos, so a photo
                        // cannot be dragged onto a placeholder. Both images are reloaded from
                        // their tags, and the tags are swapped so collectPhotoUploads sees the new
                        // order. The keyed slot index tag stays with each view.
                        if (!isDefaultImageTag(sourceTag) && !isDefaultImageTag(targetTag)) {
                            imageLoader.displayImage(sourceTag, targetImage, imageOptions, imageLoadingListener);
                            imageLoader.displayImage(targetTag, view, imageOptions, imageLoadingListener);

                            view.setTag(targetTag);
                            targetImage.setTag(sourceTag);
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    break;
                // Each listening slot gets the end event and shows the source again, so the source
                // reappears whether or not the drop landed on a slot.
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setVisibility(View.VISIBLE);
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Runs after the server accepts a sort, and rebuilds the user's image list from the slot tags
     * in grid order. As many slots are read as the user had images, and placeholder or empty slots
     * are skipped. For example, with three images whose slots now hold C, A and B, the list
     * becomes [C, A, B].
     */
    void updatePhotoOrder() {
        if (user != null) {
            ImageView imageView = null;
            ArrayList<String> newUrls = new ArrayList<>();
            for (int i = 0; i < user.getImages().size(); i++) {
                switch (i) {
                    case 0:
                        imageView = image1;
                        break;
                    case 1:
                        imageView = image2;
                        break;
                    case 2:
                        imageView = image3;
                        break;
                    case 3:
                        imageView = image4;
                        break;
                }
                    String tag = imageView.getTag() == null ? "" : imageView.getTag().toString();
                    if (!isDefaultImageTag(tag) && !tag.isEmpty() ) {
                        newUrls.add(tag);
                    }
            }
                user.setImages(newUrls);
        }
    }

    /**
     * Second step of the save chain. It sends the profile only when a text field changed, and
     * otherwise moves on to the settings step.
     */
    void saveProfile() {
        if (hasProfileChanges()) {
            saveUserProfile(displayName, lastName, gender, birthDate, nationality, aboutMe);
        } else {
            saveSettingsAndExit();
        }
    }

    /**
     * Last step of the save chain. It sends settings only when they changed, and otherwise closes
     * the screen. saveSettings also closes the screen when it succeeds.
     */
    void saveSettingsAndExit() {
        if (hasPreferencesChanged()) {
            saveSettings(menSelected, womenSelected, distanceKm, ageRangeText);
        } else {
            if (!isFinishing())
                finish();
        }
    }

    /**
     * Set when a crop succeeds and not cleared anywhere in this class. It only affects the save
     * button check in onClick.
     */
    boolean photoChanged = false;
    /**
     * Handles three results. Request 111 is a gallery pick, 112 is a camera capture, and the
     * cropper returns its own code. Both kinds of source go through the same cropper with a fixed
     * aspect ratio and centre crop. The cropped file is then placed in a slot and uploaded at
     * once. Exceptions are logged and nothing is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImageView imageView = null;
        try {
            switch (requestCode) {
                case 111:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getData() != null) {
                            // The gallery result carries its Uri in the intent data. A missing Uri
                            // shows the generic error instead of starting the cropper.
                            CropImage.activity(data.getData())
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAutoZoomEnabled(true)
                                    .setScaleType(CropImageView.ScaleType.CENTER_CROP)
                                    .setFixAspectRatio(true)
                                    .start(this);
                        } else {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        }
                    }
                    break;
                case 112:
                    if (resultCode == Activity.RESULT_OK) {
                        // A camera result carries no Uri of its own, so the Uri prepared by
                        // takePhoto before the capture is the one cropped.
                        if (this.cropImageUri != null) {
                            CropImage.activity(this.cropImageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAutoZoomEnabled(true)
                                    .setScaleType(CropImageView.ScaleType.CENTER_CROP)
                                    .setFixAspectRatio(true)
                                    .start(this);
                        } else {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        }
                    } else {
                        // When the capture is cancelled, the entry created for cropImageUri is
                        // removed from the content resolver.
                        if(this.cropImageUri != null) {
                            getContentResolver().delete(this.cropImageUri, null, null);
                        }
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {
                        photoChanged = true;
                        final Uri resultUri = result.getUri();
                        // getImageForSlot redirects a new photo to the first earlier slot that has
                        // none, so photos fill the grid from the top left without gaps. For
                        // example, tapping slot 4 while slot 1 has a photo and slot 2 does not
                        // puts the photo in slot 2. Slot 1 is never redirected.
                        switch (selectedImageSlot) {
                            case 1:
                                imageView = image1;
                                break;
                            case 2:
                                imageView = getImageForSlot(2);
                                if (imageView == null)
                                    imageView = image2;
                                break;
                            case 3:
                                imageView = getImageForSlot(3);
                                if (imageView == null)
                                    imageView = image3;
                                break;
                            case 4:
                                imageView = getImageForSlot(4);
                                if (imageView == null)
                                    imageView = image4;
                                break;
                        }
                        if (imageView != null) {
                            // The tag now holds the local Uri, so the slot counts as a real photo
                            // for collectPhotoUploads and isDefaultImageTag.
                            imageView.setTag(resultUri);
                            imageView.setImageURI(resultUri);

                            // The server index comes from the view's keyed index tag, 0 to 3, not
                            // from selectedImageSlot. A redirected photo therefore uploads with
                            // the index of the slot that actually shows it.
                            int imageSlot = (int) imageView.getTag(R.string.img_index_key);

                            ArrayList<IndexedImage> list = new ArrayList<>();
                            // The cropped file is decoded with 500 by 500 passed to
                            // GlobalFunctions.decodeFile, then base64-encoded. The bitmap is
                            // recycled right after encoding because only the string is needed.
                            Bitmap decodedBitmap = GlobalFunctions.decodeFile(resultUri.getPath(), 500, 500);
                            String imageString = GlobalFunctions.encodeTobase64(decodedBitmap);
                            decodedBitmap.recycle();

                            IndexedImage photo = new IndexedImage();
                            photo.setIndex(imageSlot);
                            photo.setSource(imageString);

                            list.add(photo);
                            // Only this one photo is sent, with the "update" action. Its success
                            // callback replaces the user with the server copy and redraws the
                            // grid.
                            uploadPhotos(list, "update");
                        }
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        GlobalFunctions.printException(result.getError());
                    }
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onCountrySelected(String country) {
        nationalityText.setText(country);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        initViews();
        populateFields();
        fetchPreferences();
        if (premiumHelper.isPremium() || premiumHelper.isPlus()) {
            fetchPrivacySettings();
        }
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Profile - Edit");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        if (birthDatePicker != null && birthDatePicker.isVisible()) {
            birthDatePicker.dismissAllowingStateLoss();
        }
        if (countryPicker != null && countryPicker.isVisible()) {
            countryPicker.dismissAllowingStateLoss();
        }
        if(photoUploadTask != null) {
            photoUploadTask.cancel(true);
            photoUploadTask.detach();
        }
        if (removePhotoTask != null) {
            removePhotoTask.cancel(true);
            removePhotoTask.detachActivity();
        }
        if (profileTask != null) {
            profileTask.cancel(true);
            profileTask.detachActivity();
        }
        if (settingsTask != null) {
            settingsTask.cancel(true);
            settingsTask.detachActivity();
        }
        if (loadPreferencesTask != null) {
            loadPreferencesTask.cancel(true);
            loadPreferencesTask.detach();
        }
        if (loadPrivacyTask != null) {
            loadPrivacyTask.cancel(true);
            loadPrivacyTask.detach();
        }
        if (privacyTask != null) {
            privacyTask.cancel(true);
            privacyTask.detach();
        }
        AppUtils.cancelRefresh();
        GlobalFunctions.unbindDrawables(rootView, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (permissionPending) {
            permissionPending = false;
            AppUtils.showMessageDialog(this, getString(R.string.app_permissions), permissionMessage, getString(R.string.ok), getString(R.string.cancel), new MessageActionDialog.ActionListener() {
                @Override
                public void onConfirm() {
                    GlobalFunctions.openAppSettings(EditProfileActivity.this);
                }
                @Override
                public void onCancel() {}
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppUtils.REQUEST_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GlobalFunctions.getPhoto(this, 111);
                } else {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_read_external_storage_permission);
                }
                break;

            case AppUtils.REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.cropImageUri = GlobalFunctions.takePhoto(this, 112);
                } else {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_write_external_storage_permission);
                }
                break;

            case AppUtils.REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(AppUtils.hasWriteStoragePermission(this)){
                        this.cropImageUri = GlobalFunctions.takePhoto(this, 112);
                    } else {
                        AppUtils.requestWriteStoragePermission(this);
                    }
                } else {
                    permissionPending = true;
                    permissionMessage = getString(R.string.allow_camera_permission);
                }
                break;
        }
    }

    /**
     * Loads the search filter and, on success, fills the age range, distance and interest widgets
     * through populatePreferences. The progress overlay stays visible until the call ends.
     */
    private void fetchPreferences() {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.loadPreferencesTask = new SettingsTask(EditProfileActivity.this,new SettingsTask.SettingsCallback() {
            @Override
            public void onSuccess(SearchFilter filter) {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                preferences = filter;
                populatePreferences();
            }
            @Override
            public void onFailure(String message) {
                // The first "UnAuthorized" refreshes the token. If the refresh succeeds, the flag
                // is set and this load reruns. A second "UnAuthorized" shows the session-expired
                // screen. A failed refresh only hides the progress overlay.
                if (message.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                fetchPreferences();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    // An empty message shows the generic error, "no_internet" shows nothing here,
                    // and any other text is shown as it is.
                    if(message.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if(!message.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", message));
                }
            }
        });
        this.loadPreferencesTask.execute();
    }

    /**
     * Loads the member privacy flags. The server values mean "shown", so they are inverted when
     * stored as hide flags in AppPreferences, and the switches are set from them. Failure handling
     * follows fetchPreferences.
     */
    private void fetchPrivacySettings() {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.loadPrivacyTask = new LoadSubscriptionSettingsTask(this, new LoadSubscriptionSettingsTask.SubscriptionSettingsCallback() {
            @Override
            public void onSuccess(SubscriptionSettings settings) {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                privacySettings = settings;
                premiumHelper.setHideAge(!privacySettings.getAge());
                premiumHelper.setHideLocation(!privacySettings.getLocation());
                populatePrivacySettings();
            }
            @Override
            public void onFailure(String message) {
                if (message.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                fetchPrivacySettings();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(message.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if(!message.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", message));
                    // Even after a failed load the switch tags are set to true, so later toggles
                    // still send a privacy update, built from the cached flags.
                    hideLocationSwitch.setTag(true);
                    hideAgeSwitch.setTag(true);
                }
            }
        });
        this.loadPrivacyTask.execute();
    }

    private void openPremiumOffers() {
        Intent intent = new Intent(this, PremiumOffersActivity.class);
        startActivity(intent);
    }

    /**
     * Takes a fresh snapshot, then checks in turn for a display name, gender, birth date and
     * nationality. It stops at the first empty one with a message. The last name and about text
     * may be empty.
     */
    private void saveProfileChanges() {
        readFieldValues();
        ArrayList<IndexedImage> photoUploadList = collectPhotoUploads();
        if (displayName.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_display_name_required)));
            return;
        }
        if (gender.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_gender_required)));
            return;
        }
        if (birthDate.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_birthdate_required)));
            return;
        }
        if (nationality.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_nationality_required)));
            return;
        }
        // Reordered photos are sorted first, the profile is saved afterwards
        if (hasImageChanges(photoUploadList)) {
            // The sort sends every slot holding a real photo, with its slot index. On success its
            // callback rewrites the image order and calls saveProfile, and on most errors it still
            // calls saveProfile so the chain goes on.
            uploadPhotos(photoUploadList, "sort");
        } else {
            saveProfile();
        }
    }

    /**
     * Resets all four slots to their placeholder image, with both tags: the keyed index 0 to 3 and
     * a plain tag equal to the drawable id. populateFields is then expected to draw real photos
     * over the first slots. Slots left over, for example after a delete, show placeholders again.
     */
    void setDefaultImages() {
        image1.setTag(R.string.img_index_key, 0);
        image1.setTag(R.drawable.default_profile_img_top_left);
        this.image1.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_top_left));

        image2.setTag(R.string.img_index_key, 1);
        image2.setTag(R.drawable.default_profile_img_top_right);
        this.image2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_top_right));

        image3.setTag(R.string.img_index_key, 2);
        image3.setTag(R.drawable.default_profile_img_bottom_left);
        this.image3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_left));

        image4.setTag(R.string.img_index_key, 3);
        image4.setTag(R.drawable.default_profile_img_bottom_right);
        this.image4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_right));
    }

    /**
     * Copies the user into the widgets. The stored birth date is reformatted for display, and each
     * image URL is put into the slot at the same position, in order, both as the tag and as the
     * image loaded.
     */
    void populateFields() {
        ImageView imageView = null;
        this.firstNameEdit.setText(user.getFirstName());
        this.lastNameEdit.setText(user.getLastName());
        this.aboutMeEdit.setText(user.getAbout());
        if (user.getGender().isEmpty()) {
            this.genderText.setText("");
        } else {
            // An empty gender shows nothing. "male" in any letter case shows the male label, and
            // any other non-empty value shows the female label.
            this.genderText.setText(getString(user.getGender().toLowerCase().equals("male") ? R.string.male : R.string.female));
        }
        this.gender = user.getGender();
        this.nationalityText.setText(user.getNationality());
        this.birthDateText.setText(GlobalFunctions.formatDate(user.getDateOfBirth(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy"));
        for (int i = 0; i < user.getImages().size(); i++) {
            String imageUrl = user.getImages().get(i);
            switch (i) {
                case 0:
                    imageView = this.image1;
                    break;
                case 1:
                    imageView = this.image2;
                    break;
                case 2:
                    imageView = this.image3;
                    break;
                case 3:
                    imageView = this.image4;
                    break;
            }
            imageView.setTag(imageUrl);
            this.imageLoader.displayImage(imageUrl, imageView, this.imageOptions, imageLoadingListener);
        }
    }

    private void initViews() {

        premiumHelper = AppPreferences.getInstance(this);

        // One listener is shared by every slot load. The progress bar is shown while a load runs.
        // When a load fails or is cancelled, the slot's placeholder is drawn again, chosen by its
        // keyed index tag.
        this.imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                imagesProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imagesProgressBar.setVisibility(View.GONE);
                try {
                    // The same index-to-placeholder mapping as setDefaultImages. A view without an
                    // index tag throws here, and the exception is caught and logged.
                    int imageSlot = (Integer) view.getTag(R.string.img_index_key);
                    int defaultResource = 0;
                    switch (imageSlot) {
                        case 0:
                            defaultResource = R.drawable.default_profile_img_top_left;
                            break;
                        case 1:
                            defaultResource = R.drawable.default_profile_img_top_right;
                            break;
                        case 2:
                            defaultResource = R.drawable.default_profile_img_bottom_left;
                            break;
                        case 3:
                            defaultResource = R.drawable.default_profile_img_bottom_right;
                            break;
                    }
                    SelectableRoundedImageView imageView = (SelectableRoundedImageView) view;
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), defaultResource));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imagesProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                imagesProgressBar.setVisibility(View.GONE);
                try {
                    int imageSlot = (Integer) view.getTag(R.string.img_index_key);
                    int defaultResource = 0;
                    switch (imageSlot) {
                        case 0:
                            defaultResource = R.drawable.default_profile_img_top_left;
                            break;
                        case 1:
                            defaultResource = R.drawable.default_profile_img_top_right;
                            break;
                        case 2:
                            defaultResource = R.drawable.default_profile_img_bottom_left;
                            break;
                        case 3:
                            defaultResource = R.drawable.default_profile_img_bottom_right;
                            break;
                    }
                    SelectableRoundedImageView imageView = (SelectableRoundedImageView) view;
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), defaultResource));
                } catch(Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        };

        try {
            // The user comes from the "user_bundle" extra. If it is missing or cannot be read, an
            // empty User is used so the later calls have an object to work with.
            this.user = (User) getIntent().getSerializableExtra("user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        if (this.user == null)
            this.user = new User();

        this.distanceKm = 80;
        this.imageOptions = ImageLoaderHelper.createDisplayOptions(0);

        this.rootView = findViewById(R.id.rlEditProfile);
        this.progressLayout = findViewById(R.id.progressBar);
        this.progressLayout.setOnClickListener(this);
        this.imagesProgressBar = findViewById(R.id.pbUserProfileImgs);
        this.actionButton = findViewById(R.id.tvActionBtn);
        this.actionButton.setVisibility(View.VISIBLE);
        this.actionButton.setOnClickListener(this);
        this.imagesLayout = findViewById(R.id.rlImgs);
        // The photo block is as tall as the screen width minus 40 dp, and each row gets half of
        // that minus 2 dp. For example, a 1080 px wide screen where 40 dp is 120 px gives a 960 px
        // block, and each row is 480 px minus 2 dp.
        int imagesHeight = GlobalFunctions.getScreenWidth(this) - GlobalFunctions.dip2pix(40, this);
        imagesLayout.getLayoutParams().height = imagesHeight;
        this.topImagesLayout = findViewById(R.id.llImgsTop);
        this.topImagesLayout.getLayoutParams().height = (imagesHeight / 2) - GlobalFunctions.dip2pix(2, this);
        this.bottomImagesLayout = findViewById(R.id.llImgsBottom);
        this.bottomImagesLayout.getLayoutParams().height = (imagesHeight / 2) - GlobalFunctions.dip2pix(2, this);
        this.genderLayout = findViewById(R.id.rlGender);
        this.genderLayout.setOnClickListener(this);
        this.firstNameLayout = findViewById(R.id.rlFirstname);
        this.firstNameLayout.setOnClickListener(this);
        this.lastNameLayout = findViewById(R.id.rlLastname);
        this.lastNameLayout.setOnClickListener(this);
        this.firstNameEdit = findViewById(R.id.etFirstname);
        this.lastNameEdit = findViewById(R.id.etLastname);
        this.aboutMeEdit = findViewById(R.id.etAboutMe);
        this.birthDateText = findViewById(R.id.tvBirthDate);
        this.genderText = findViewById(R.id.tvGender);
        this.nationalityText = findViewById(R.id.tvNationality);
        this.birthDateLayout = findViewById(R.id.rlBirthdate);
        this.birthDateLayout.setOnClickListener(this);
        this.nationalityLayout = findViewById(R.id.rlNationality);
        this.nationalityLayout.setOnClickListener(this);
        this.image1 = findViewById(R.id.ivImg1);
        this.image1.setOnLongClickListener(new PhotoLongClickListener());
        this.image1.setOnDragListener(new PhotoDragListener());
        this.image1.setOnClickListener(this);
        // Each slot carries two tags. The keyed img_index_key tag is the server slot index and
        // stays with the view through swaps. The plain tag is the content: a placeholder drawable
        // id, an image URL or a local Uri.
        this.image1.setTag(R.string.img_index_key, 0);
        this.image1.setTag(R.drawable.default_profile_img_top_left);
        this.image2 = findViewById(R.id.ivImg2);
        this.image2.setOnLongClickListener(new PhotoLongClickListener());
        this.image2.setOnDragListener(new PhotoDragListener());
        this.image2.setOnClickListener(this);
        this.image2.setTag(R.drawable.default_profile_img_top_right);
        this.image2.setTag(R.string.img_index_key, 1);
        this.image3 = findViewById(R.id.ivImg3);
        this.image3.setOnLongClickListener(new PhotoLongClickListener());
        this.image3.setOnDragListener(new PhotoDragListener());
        this.image3.setOnClickListener(this);
        this.image3.setTag(R.drawable.default_profile_img_bottom_left);
        this.image3.setTag(R.string.img_index_key, 2);
        this.image4 = findViewById(R.id.ivImg4);
        this.image4.setOnLongClickListener(new PhotoLongClickListener());
        this.image4.setOnDragListener(new PhotoDragListener());
        this.image4.setOnClickListener(this);
        this.image4.setTag(R.drawable.default_profile_img_bottom_right);
        this.image4.setTag(R.string.img_index_key, 3);
        this.countCharactersText = findViewById(R.id.tvCountCharacters);
        this.genderInterestText = findViewById(R.id.tvGenderInterest);
        this.distanceText = findViewById(R.id.tvDistance);
        this.maxAgeText = findViewById(R.id.tvMaxAge);
        this.minAgeText = findViewById(R.id.tvMinAge);
        this.menCheckBox = findViewById(R.id.checkMen);
        // The checkboxes cannot be tapped directly. Only their rows toggle them through onClick,
        // which keeps the at-least-one rule in updateInterestLabel.
        this.menCheckBox.setClickable(false);
        this.menCheckBox.setEnabled(false);
        this.womenCheckBox = findViewById(R.id.checkWomen);
        this.womenCheckBox.setClickable(false);
        this.womenCheckBox.setEnabled(false);
        this.menCheckBox.setChecked(true);
        this.menCheckLayout = findViewById(R.id.llCheckMen);
        this.menCheckLayout.setOnClickListener(this);
        this.womenCheckLayout = findViewById(R.id.llCheckWomen);
        this.womenCheckLayout.setOnClickListener(this);
        this.distanceSeekBar = findViewById(R.id.seekDistance);
        this.distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to 1 km and 100 maps to 160 km. Values in between are multiplied
                // by 1.6 and truncated, so 50 gives 80 and 33 gives 52, since 52.8 is cut to 52.
                distanceKm = progress == 0 ? 1 : (progress == 100 ? 160 : (int) (progress * 1.6));
                distanceText.setText(String.format(Locale.US, getString(R.string.x_km), distanceKm));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The bar starts at the midpoint, 80 km, matching the default distanceKm set above, until
        // populatePreferences applies the stored value.
        this.distanceSeekBar.setProgress(50);
        this.ageLayout = findViewById(R.id.rlAge);
        // The age range runs from 18 to 99 and starts at 18 to 30. It is created in code and
        // placed below the flAge view with 10 dp side margins and a 15 dp top margin.
        this.ageRangeBar = new RangeSeekBar<Integer>(18, 99, this);
        this.ageLayout.addView(this.ageRangeBar);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.ageRangeBar.getLayoutParams();
        param.addRule(RelativeLayout.BELOW, R.id.flAge);
        int leftAndRight = GlobalFunctions.dip2pix(10, this);
        param.setMargins(leftAndRight, GlobalFunctions.dip2pix(15, this), leftAndRight, leftAndRight);
        this.ageRangeBar.setNotifyWhileDragging(true);
        this.ageRangeBar.setSelectedMinValue(18);
        this.ageRangeBar.setSelectedMaxValue(30);
        // In right-to-left layouts the bar is rotated 180 degrees so the minimum thumb sits on the
        // right.
        if (rtl)
            this.ageRangeBar.setRotation(180);
        this.minAgeText.setText("18");
        this.maxAgeText.setText("30");
        // Because notify-while-dragging is on, the min and max labels follow the thumbs during a
        // drag. readFieldValues later builds ageRangeText from these labels.
        this.ageRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minAgeText.setText(String.valueOf(bar.getSelectedMinValue()));
                maxAgeText.setText(String.valueOf(bar.getSelectedMaxValue()));
            }
        });

        hideAgeLayout = findViewById(R.id.rlHideAge);
        hideAgeLayout.setOnClickListener(this);
        hideAgeSeparator = findViewById(R.id.sepHideAge);
        hideAgeSwitch = findViewById(R.id.switchHideAge);
        hideLocationLayout = findViewById(R.id.rlHideLocation);
        hideLocationLayout.setOnClickListener(this);
        hideLocationSeparator = findViewById(R.id.sepHideLocation);
        hideLocationSwitch = findViewById(R.id.switchHideLocation);

        // For non-members both switches are disabled, so a tap reaches the row's click handler,
        // which opens premium offers.
        if (!premiumHelper.isPremium() && !premiumHelper.isPlus()) {
            hideLocationSwitch.setClickable(false);
            hideLocationSwitch.setEnabled(false);
            hideAgeSwitch.setClickable(false);
            hideAgeSwitch.setEnabled(false);
        }

        hideLocationLayout.setVisibility(View.VISIBLE);
        hideLocationSeparator.setVisibility(View.VISIBLE);
        hideAgeLayout.setVisibility(View.VISIBLE);
        hideAgeSeparator.setVisibility(View.VISIBLE);
        // The initial state comes from the cached flag. The tag set to false disarms the change
        // listener until populatePrivacySettings or a failed load sets it to true, so no update is
        // sent before the server state is known.
        this.hideAgeSwitch.setChecked(premiumHelper.isHideAge());
        this.hideAgeSwitch.setTag(false);
        this.hideAgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (premiumHelper.isPremium() || premiumHelper.isPlus()) {
                    Boolean tag = (Boolean) hideAgeSwitch.getTag();
                    // Each toggle sends both flags: this switch's new value and the cached value
                    // of the other one. For example, turning hide age on while the cached hide
                    // location is false sends hideAge true and hideLocation false.
                    if (tag)
                        savePrivacy(isChecked, premiumHelper.isHideLocation());
                } else {
                    openPremiumOffers();
                }

            }
        });

        this.hideLocationSwitch.setChecked(premiumHelper.isHideLocation());
        this.hideLocationSwitch.setTag(false);
        this.hideLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (premiumHelper.isPremium() || premiumHelper.isPlus()) {
                    Boolean tag = (Boolean) hideLocationSwitch.getTag();
                    if (tag)
                        savePrivacy(premiumHelper.isHideAge(), isChecked);
                } else {
                    openPremiumOffers();
                }
            }
        });

        // The size is recomputed on every edit callback, so long last names shrink the text as
        // they are typed.
        this.lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adjustTextSize(lastNameEdit);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                adjustTextSize(lastNameEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                adjustTextSize(lastNameEdit);
            }
        });

        this.firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adjustTextSize(firstNameEdit);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                adjustTextSize(firstNameEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.aboutMeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 512. For example, 40 characters display
                // "40/512".
                countCharactersText.setText(String.valueOf(aboutMeEdit.length()) + "/" + 512);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * True when the load never succeeded or any snapshot value differs from the loaded filter. The
     * age text must match exactly in the "min - max" form that readFieldValues builds.
     */
    boolean hasPreferencesChanged() {
        if (this.preferences == null) {
            return true;
        }
        if (menSelected != this.preferences.isMen()
                || womenSelected != this.preferences.isWomen()
                || distanceKm != this.preferences.getDistance()
                || !ageRangeText.equals(this.preferences.getAge())) {
            return true;
        }
        return false;
    }

    private void populatePreferences() {
        if (preferences != null) {
            // The stored age is split on "-" and each half trimmed, so "18 - 30" sets both thumbs
            // and both labels. A value that does not parse is logged, and the defaults stay as
            // they are.
            if (!preferences.getAge().isEmpty()) {
                try {
                    String[] valuesArr = preferences.getAge().split("-");
                    ageRangeBar.setSelectedMinValue(Integer.parseInt(valuesArr[0].trim()));
                    ageRangeBar.setSelectedMaxValue(Integer.parseInt(valuesArr[1].trim()));
                    minAgeText.setText(valuesArr[0].trim());
                    maxAgeText.setText(valuesArr[1].trim());
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
            if (preferences.getDistance() > 0) {
                // This is the inverse of the seek bar mapping, rounded: a stored 80 km gives
                // progress 50, and 160 gives 100. setProgress reruns the listener, which rewrites
                // distanceKm from the progress. The next lines then hold and show the stored value,
                // which the mapping may not reach (5 km gives 4).
                this.distanceSeekBar.setProgress((int) Math.round(preferences.getDistance() / 1.6));
                this.distanceKm = preferences.getDistance();
                this.distanceText.setText(String.format(Locale.US, getString(R.string.x_km), preferences.getDistance()));
            }
            // The men state is passed as the argument, so a stored filter with neither box checked
            // ends up with men checked.
            this.menCheckBox.setChecked(preferences.isMen());
            this.womenCheckBox.setChecked(preferences.isWomen());
            updateInterestLabel(this.menCheckBox.isChecked());
        }
    }

    /**
     * The switches take the inverse of the server flags. The tags are armed only after setChecked,
     * so applying the loaded values does not send them back to the server.
     */
    private void populatePrivacySettings() {
        if (privacySettings != null) {
            hideLocationSwitch.setChecked(!privacySettings.getLocation());
            hideAgeSwitch.setChecked(!privacySettings.getAge());
            hideLocationSwitch.setTag(true);
            hideAgeSwitch.setTag(true);
        }
    }

    /**
     * Reads every widget into the snapshot fields. The displayed "dd MMM yyyy" date is converted
     * to the server format with milliseconds and a Z suffix, and the age range is joined as "min -
     * max". gender is left as the picker set it.
     */
    private void readFieldValues() {
        displayName = firstNameEdit.getText().toString().trim();
        lastName = lastNameEdit.getText().toString().trim();
        nationality = nationalityText.getText().toString().trim();
        birthDate = GlobalFunctions.formatDate(birthDateText.getText().toString().trim(), "dd MMM yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        menSelected = menCheckBox.isChecked();
        womenSelected = womenCheckBox.isChecked();
        ageRangeText = minAgeText.getText().toString() + " - " + maxAgeText.getText().toString();
        aboutMe = aboutMeEdit.getText().toString().trim();
    }

    // Tags equal to one of the default placeholder drawable ids mean the slot holds no photo
    private boolean isDefaultImageTag(String tag) {
        // Matching is on the tag's string form, which is how the Integer drawable ids set on the
        // slots compare here. URL tags, Uri tags and "" all return false, so callers check for
        // empty tags themselves.
        switch (tag) {
            case "2131230878":
            case "2131230879":
            case "2131230876":
            case "2131230877":
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows "both", "women" or "men" from the box states. When both boxes are off, one is switched
     * back on: women when the argument is true, men when it is false.
     */
    private void updateInterestLabel(boolean isWomenSelection) {
        if (menCheckBox.isChecked() && womenCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.both));
        } else if (womenCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.women));
        } else if (menCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.men));
        } else {
            if (isWomenSelection) {
                womenCheckBox.setChecked(true);
                genderInterestText.setText(getString(R.string.women));
            } else {
                menCheckBox.setChecked(true);
                genderInterestText.setText(getString(R.string.men));
            }
        }
    }

    /**
     * Deletes one photo on the server. On success, the first matching URL is removed from the
     * user's list, the updated user is broadcast, and the grid is reset and redrawn, so later
     * photos move up. For example, deleting B from [A, B, C] shows A and C in the first two slots
     * and placeholders after them. Errors follow the shared retry rules.
     */
    void deletePhoto(String imageUrl) {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.removePhotoTask = new DeleteImageTask(this, imageUrl, new DeleteImageTask.DeleteImageListener() {
            @Override
            public void onSuccess() {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                ArrayList<String> urlsList = user.getImages();
                for (int i = 0; i < urlsList.size(); i++) {
                    if (urlsList.get(i).equals(imageUrl)) {
                        urlsList.remove(i);
                        break;
                    }
                }
                Intent intent = new Intent("update_user_broadcast");
                intent.putExtra("user_bundle", user);
                sendBroadcast(intent);

                EditProfileActivity.this.setDefaultImages();
                EditProfileActivity.this.populateFields();
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                deletePhoto(imageUrl);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(errorMsg.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if(!errorMsg.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                }
            }
        });
        this.removePhotoTask.execute();
    }

    /**
     * Lists each slot that holds a real photo as an IndexedImage pair. The index is the slot
     * index 0–3 and the source is the photo source. Empty and placeholder slots are skipped,
     * so the indices can have gaps: photos in slots 0 and 2 give indices 0 and 2.
     */
    private ArrayList<IndexedImage> collectPhotoUploads() {
        String firstPhoto = image1.getTag() == null ? "" : image1.getTag().toString();
        String secondPhoto = image2.getTag() == null ? "" : image2.getTag().toString();
        String thirdPhoto = image3.getTag() == null ? "" : image3.getTag().toString();
        String forthPhoto = image4.getTag() == null ? "" : image4.getTag().toString();
        ArrayList<IndexedImage> photoList = new ArrayList<>(4);
        user.getImages();
        if (!firstPhoto.isEmpty() && !isDefaultImageTag(firstPhoto)) {
            IndexedImage photoItem = new IndexedImage();
            photoItem.setIndex(0);
            photoItem.setSource(firstPhoto);
            photoList.add(photoItem);
        }
        if (!secondPhoto.isEmpty() && !isDefaultImageTag(secondPhoto)) {
            IndexedImage photoItem = new IndexedImage();
            photoItem.setIndex(1);
            photoItem.setSource(secondPhoto);
            photoList.add(photoItem);
        }
        if (!thirdPhoto.isEmpty() && !isDefaultImageTag(thirdPhoto)) {
            IndexedImage photoItem = new IndexedImage();
            photoItem.setIndex(2);
            photoItem.setSource(thirdPhoto);
            photoList.add(photoItem);
        }
        if (!forthPhoto.isEmpty() && !isDefaultImageTag(forthPhoto)) {
            IndexedImage photoItem = new IndexedImage();
            photoItem.setIndex(3);
            photoItem.setSource(forthPhoto);
            photoList.add(photoItem);
        }

        return photoList;
    }

    /**
     * Compares listed photos with stored URLs by position in the list, not by slot index. Listed
     * photos beyond the stored count are ignored, and an empty list gives false. For example,
     * stored [A, B] with the slots now holding B and A differs at the first position and returns
     * true.
     */
    private boolean hasImageChanges(ArrayList<IndexedImage> photoList) {
        boolean changed = false;
        if (photoList.size() > 0) {
            ArrayList<String> currentPhotos = user.getImages();
            int size = currentPhotos.size();
            for (int i = 0; i < photoList.size(); i++) {
                String memoryPhoto = photoList.get(i).getSource();
                if (size > i) {
                    String storedPhoto = currentPhotos.get(i);
                    if (!storedPhoto.equals(memoryPhoto)) {
                        changed = true;
                        break;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Sends photos with either the "sort" or the "update" action. A sort success rewrites the
     * image order from the slot tags and continues the save chain. An update success replaces the
     * user with the server copy. Either success broadcasts the user and redraws the grid.
     */
    private void uploadPhotos(ArrayList<IndexedImage> photoList, final String action) {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.photoUploadTask = new ImageUploadTask(this, photoList, action, new ImageUploadTask.ImageUploadCallback() {
            @Override
            public void onSuccess(User updated) {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                if (action.equals("sort")) {
                    updatePhotoOrder();
                    saveProfile();
                } else {
                    user = User.copy(updated);
                }
                Intent intent = new Intent("update_user_broadcast");
                intent.putExtra("user_bundle", user);
                sendBroadcast(intent);

                EditProfileActivity.this.setDefaultImages();
                EditProfileActivity.this.populateFields();
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                // The retry reuses the same list and action, so a refreshed token
                                // resends exactly what failed.
                                uploadPhotos(photoList, action);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(errorMsg.isEmpty()){
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        // After a failed sort the chain still goes on to the profile step, except
                        // on "no_internet", where it stops and the screen stays open.
                        if (action.equals("sort")) {
                            saveProfile();
                        }
                    }
                    else if (!errorMsg.equals("no_internet")){
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                        if (action.equals("sort")) {
                            saveProfile();
                        }
                    }
                }
            }
        });
        this.photoUploadTask.execute();
    }

    /**
     * Sends the edited profile. The parameters are final so the retry after a token refresh can
     * resend the same values. On success the user is replaced, broadcast and redrawn, and the
     * chain moves on to the settings step.
     */
    void saveUserProfile(final String displayName, final String lastName, final String gender, final String birthDate, final String nationality, final String aboutMe) {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.profileTask = new UpdateProfileTask(this, displayName, lastName, birthDate, nationality, gender, aboutMe, "", new UpdateProfileTask.UpdateProfileListener() {
            @Override
            public void onSuccess(User updated) {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                user = User.copy(updated);
                Intent intent = new Intent("update_user_broadcast");
                intent.putExtra("user_bundle", user);
                sendBroadcast(intent);
                populateFields();
                // The success message is shown here only when no settings update follows, because
                // saveSettings shows the same message when it succeeds.
                if(!hasPreferencesChanged())
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.profile_update_success)));
                saveSettingsAndExit();
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                saveUserProfile(displayName, lastName, gender, birthDate, nationality, aboutMe);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(errorMsg.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        // A failed profile update still goes on to the settings step, so the
                        // screen may close after showing the error. With "no_internet" the chain
                        // stops.
                        saveSettingsAndExit();
                    }
                    else if (!errorMsg.equals("no_internet")){
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                        saveSettingsAndExit();
                    }
                }
            }
        });
        this.profileTask.execute();
    }

    /**
     * Sends the search settings. On success, preferences is rebuilt from the values sent so later
     * change checks compare against them. It then broadcasts that settings changed, shows success
     * and closes the screen. On error the screen stays open.
     */
    void saveSettings(final boolean men, final boolean women, final int distance, final String ageRange) {
        this.progressLayout.setVisibility(View.VISIBLE);
        this.settingsTask = new UpdateSettingsTask(this, men, women, distance, ageRange, new UpdateSettingsTask.UpdateSettingsListener() {
            @Override
            public void onSuccess() {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                preferences = new SearchFilter();
                preferences.setMen(men);
                preferences.setWomen(women);
                preferences.setDistance(distance);
                preferences.setAge(ageRange);
                sendBroadcast(new Intent("update_user_settings_broadcast"));
                sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.profile_update_success)));
                if (!isFinishing()) finish();
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                saveSettings(men, women, distance, ageRange);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(errorMsg.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if (!errorMsg.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                }
            }
        });
        this.settingsTask.execute();
    }

    /**
     * Sends the member privacy flags. The server takes visibility flags, so both values are
     * inverted on the way out. On success the loaded settings, if any, and the cached hide flags
     * are updated.
     */
    private void savePrivacy(final boolean hideAge, final boolean hideLocation) {

        progressLayout.setVisibility(View.VISIBLE);
        this.privacyTask = new UpdateSubscriptionSettingsTask(this, !hideAge, !hideLocation, new UpdateSubscriptionSettingsTask.SubscriptionSettingsCallback() {
            @Override
            public void onSuccess() {
                unauthorizedRetry = false;
                progressLayout.setVisibility(View.GONE);
                if (privacySettings != null) {
                    privacySettings.setAge(!hideAge);
                    privacySettings.setLocation(!hideLocation);
                }
                premiumHelper.setHideAge(hideAge);
                premiumHelper.setHideLocation(hideLocation);
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (unauthorizedRetry) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(EditProfileActivity.this);
                    } else {
                        AppUtils.refreshToken(EditProfileActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                unauthorizedRetry = true;
                                savePrivacy(hideAge, hideLocation);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    unauthorizedRetry = false;
                    progressLayout.setVisibility(View.GONE);
                    if(errorMsg.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if (!errorMsg.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                }
            }
        });
        this.privacyTask.execute();
    }

    // Returns the first earlier slot that still holds no photo, or null
    private ImageView getImageForSlot(int imageSlot) {
        ImageView imageView = null;
        // Slot 1 and any other number fall through and return null, and the caller then uses the
        // tapped slot. For example, tapping slot 3 with slot 1 filled and slot 2 empty returns
        // image2.
        switch (imageSlot) {
            case 2:
                try {
                    String tag1 = image1.getTag() == null ? "" : image1.getTag().toString();
                    if (tag1.isEmpty() || isDefaultImageTag(tag1))
                        imageView = image1;
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
                break;
            case 3:
                try {
                    String tag1 = image1.getTag() == null ? "" : image1.getTag().toString();
                    String tag2 = image2.getTag() == null ? "" : image2.getTag().toString();
                    if (tag1.isEmpty() || isDefaultImageTag(tag1))
                        imageView = image1;
                    else if (tag2.isEmpty() || isDefaultImageTag(tag2))
                        imageView = image2;
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
                break;
            case 4:
                try {
                    String tag1 = image1.getTag() == null ? "" : image1.getTag().toString();
                    String tag2 = image2.getTag() == null ? "" : image2.getTag().toString();
                    String tag3 = image3.getTag() == null ? "" : image3.getTag().toString();
                    if (tag1.isEmpty() || isDefaultImageTag(tag1))
                        imageView = image1;
                    else if (tag2.isEmpty() || isDefaultImageTag(tag2))
                        imageView = image2;
                    else if (tag3.isEmpty() || isDefaultImageTag(tag3))
                        imageView = image3;
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
                break;
        }
        return imageView;
    }
    /**
     * Builds the options list for one slot. A placeholder slot or an untagged slot offers take
     * picture and choose image. A slot with a photo also offers remove, so list position 2 exists
     * only then.
     */
    private void showPhotoOptions(final ImageView photo) {
        final String[] photoOptions = {getString(R.string.take_picture), getString(R.string.choose_image), getString(R.string.remove)};
        final String[] defaultSlotOptions = {getString(R.string.take_picture), getString(R.string.choose_image)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView listView = new ListView(this);
        CountryAdapter adapter = new CountryAdapter(this, Arrays.asList(photo.getTag() == null || isDefaultImageTag(photo.getTag().toString()) ? defaultSlotOptions : photoOptions));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // pickerDialog holds this dialog as well as the gender one, so onDestroy
                    // dismisses whichever was shown last.
                    pickerDialog.dismiss();
                    switch (position) {
                        case 0:
                            // Taking a picture needs both camera and write access. A missing one
                            // is requested, and onRequestPermissionsResult continues the flow.
                            if (AppUtils.hasCameraPermission(EditProfileActivity.this)) {
                                if(AppUtils.hasWriteStoragePermission(EditProfileActivity.this)){
                                    cropImageUri = GlobalFunctions.takePhoto(EditProfileActivity.this, 112);
                                } else {
                                    AppUtils.requestWriteStoragePermission(EditProfileActivity.this);
                                }
                            } else {
                                AppUtils.requestCameraPermission(EditProfileActivity.this);
                            }
                            break;
                        case 1:
                            if (AppUtils.hasReadStoragePermission(EditProfileActivity.this)) {
                                GlobalFunctions.getPhoto(EditProfileActivity.this, 111);
                            } else {
                                AppUtils.requestReadStoragePermission(EditProfileActivity.this);
                            }
                            break;
                        case 2:
                            String photoTag = photo.getTag() == null ? "" : photo.getTag().toString();
                            if (!isDefaultImageTag(photoTag)) {
                                // Removing is refused while the user has one image or fewer, so at
                                // least one photo always stays. Otherwise the slot's tag is sent
                                // to the server as the photo to delete.
                                if (user.getImages().size() > 1) {
                                    deletePhoto(photoTag);
                                } else {
                                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.you_should_keep_atleast_1_picture)));
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        builder.setView(listView);
        if (!isFinishing()) pickerDialog = builder.show();
    }

    /**
     * Text shorter than 25 characters uses 16 sp, and 25 to 35 characters use 13 sp. Longer text
     * keeps the last size set. For example, 30 characters show at 13 sp.
     */
    private void adjustTextSize(CustomEditText editText) {
        if (editText.getText().length() >= 0 && editText.getText().length() < 25) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (editText.getText().length() >= 25 && editText.getText().length() <= 35) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }
}
