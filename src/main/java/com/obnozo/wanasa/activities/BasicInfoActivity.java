/*
 * Collects a user's sign-up basics (nickname, full name, birth date, gender, nationality and up to
 * four photos) and returns them to the calling activity as intent extras. onCreate reads a
 * UserProfile extra to prefill the form, and each row's click opens a picker that writes its
 * choice straight into the row's text view or the gender field. Each photo slot keeps its state in
 * its view tag: a default-drawable ID, or an image string set by cropping or loaded through
 * imageLoader. Camera and gallery picks go through runtime permission checks and then a square
 * crop before the result lands in a slot. Long-press drag swaps two filled slots, and submit
 * validates the fields in a fixed order before calling setResult and finish.
 */
package com.obnozo.wanasa.activities;

import androidx.fragment.app.FragmentManager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.ui.adapter.CountryAdapter;
import app.model.UserProfile;
import app.dialog.CountryPickerDialog;
import app.dialog.MessageActionDialog;
import app.common.AppUtils;
import app.common.ImageLoaderHelper;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.joooonho.SelectableRoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/*
 Basic Information:
 - Images
 - Nick name, Full name
 - Birth date
 - Gender
 - Nationality
 */

public class BasicInfoActivity extends BaseActivity implements View.OnClickListener, CountryPickerDialog.CountrySelectedListener {

    /**
     * The four photo slots, in display order; their tags hold either a default drawable resource
     * ID or an image string, and isDefaultImage tells the two apart.
     */
    SelectableRoundedImageView topLeftImage, topRightImage, bottomLeftImage, bottomRightImage;
    CustomEditText firstNameEdit, lastNameEdit;
    CustomTextView genderText, birthDateText, nationalityText;
    /**
     * confirmButton is a RelativeLayout used as a button; the other layouts are the tappable rows
     * and the photo area resized in initViews.
     */
    RelativeLayout imagesLayout, genderLayout, firstNameLayout, lastNameLayout, nationalityLayout, birthDateLayout, confirmButton;
    LinearLayout topImagesLayout, bottomImagesLayout;

    View rootView;
    /**
     * Profile handed in by the caller, or an empty UserProfile when the extra is missing or
     * unreadable, so populateFields never sees null here.
     */
    UserProfile userData;

    /**
     * Target of the last camera capture; onActivityResult crops it on success and deletes it when
     * the capture is cancelled.
     */
    Uri photoUri;

    /**
     * Set when a permission is denied and cleared in onPostResume, which then shows
     * permissionMessage once with a link to the app settings.
     */
    boolean needsPermissionSettings;
    /**
     * Holds "Male" or "Female", not the localized label shown in genderText; an empty value makes
     * submit reject the form.
     */
    String gender = "", permissionMessage = "";

    /**
     * This 1-based index is separate from the 0-based img_index_key tag that the remove option
     * reads.
     */
    int selectedImageIndex = 0; // topLeft = 1, topRight = 2, bottomLeft = 3, bottomRight = 4

    /**
     * Shared by the gender list and the image-source list; only the most recently shown one is
     * referenced here and dismissed in onDestroy.
     */
    AlertDialog pickerDialog;
    CountryPickerDialog countryPicker;
    DatePickerDialog birthDatePicker;

    private void populateFields() {

        // Nick-name field
        String fullName = userData.getFullName();
        // A missing nickname falls back to the full name, so the first field is seldom blank for a
        // prefilled profile.
        if (userData.getNickname().isEmpty())
            firstNameEdit.setText(fullName);
        else
            firstNameEdit.setText(userData.getNickname());

        // Last/Full name field
        lastNameEdit.setText(fullName);

        // Birthdate field
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The birth date is shown only when day, month and year are all positive. The 1-12 month
        // is shifted for Calendar.MONTH, which counts from 0 (January is 0).
        if (userData.getBirthDay() > 0 && userData.getBirthMonth() > 0 && userData.getBirthYear() > 0) {
            // The calendar keeps the current time of day, since only day, month and year are
            // overwritten.
            calendar.set(Calendar.DAY_OF_MONTH, userData.getBirthDay());
            // For example a stored month of 3 becomes Calendar.MONTH 2, so 5/3/1990 is shown as
            // "05 Mar 1990".
            calendar.set(Calendar.MONTH, userData.getBirthMonth() - 1);
            calendar.set(Calendar.YEAR, userData.getBirthYear());

            // A stored birth date giving an age under 18 is left off, so the user must pick one in
            // showBirthDatePicker before submit accepts the form.
            if (GlobalFunctions.getAge(calendar.getTime()) >= 18) {
                String date = GlobalFunctions.formatDate(calendar.getTime(), "dd MMM yyyy");
                birthDateText.setText(date);
            }
        }

        // Gender field
        String[] genders = getResources().getStringArray(R.array.genders);
        // Any gender other than MALE shows the second array entry and stores "Female", so after
        // this line gender is never empty.
        boolean isMale = userData.getGender().equals(UserProfile.Gender.MALE);
        genderText.setText(isMale ? genders[0] : genders[1]);
        gender = isMale ? "Male" : "Female";

        // Country field
        String[] countries = getResources().getStringArray(R.array.list_countries);
        // Nationality is prefilled only when the stored country exactly matches an entry of
        // list_countries; otherwise the row stays empty and submit asks for it.
        if (Arrays.asList(countries).contains(userData.getCountry())) {
            nationalityText.setText(userData.getCountry());
        }
    }

    private void initViews() {
        try {
            // The cast sits in a try so an unreadable or wrongly typed extra is logged and the
            // fallback below applies.
            userData = (UserProfile) getIntent().getSerializableExtra("gigya_user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        if (userData == null) userData = new UserProfile();

        // Display options passed to imageLoader whenever a slot is refilled from an image string,
        // during removal shifts and drag swaps.
        imageOptions = ImageLoaderHelper.createDisplayOptions(0);

        rootView = findViewById(R.id.rlBasicInfo);

        imagesLayout = (RelativeLayout) findViewById(R.id.rlImgs);
        // The photo area is made square: its height equals screen width minus a 40-unit margin
        // converted by dip2pix, matching the margins around it.
        int size = GlobalFunctions.getScreenWidth(this) - GlobalFunctions.dip2pix(40, this);
        imagesLayout.getLayoutParams().height = size;

        topImagesLayout = (LinearLayout) findViewById(R.id.llImgsTop);
        // Each row gets half the square minus a 2-unit gap; if dip2pix gives 120 and 6 on a
        // 1080-pixel screen, the area is 960 high and each row 474.
        topImagesLayout.getLayoutParams().height = (size / 2) - GlobalFunctions.dip2pix(2, this);

        bottomImagesLayout = (LinearLayout) findViewById(R.id.llImgsBottom);
        bottomImagesLayout.getLayoutParams().height = (size / 2) - GlobalFunctions.dip2pix(2, this);

        confirmButton = (RelativeLayout) findViewById(R.id.btnConfirm);
        // Every tappable row and photo slot uses this activity as its listener, and onClick routes
        // by view ID.
        confirmButton.setOnClickListener(this);

        genderLayout = (RelativeLayout) findViewById(R.id.rlGender);
        genderLayout.setOnClickListener(this);
        firstNameLayout = (RelativeLayout) findViewById(R.id.rlFirstname);
        firstNameLayout.setOnClickListener(this);
        lastNameLayout = (RelativeLayout) findViewById(R.id.rlLastname);
        lastNameLayout.setOnClickListener(this);

        firstNameEdit = (CustomEditText) findViewById(R.id.etFirstname);
        lastNameEdit = (CustomEditText) findViewById(R.id.etLastname);
        birthDateText = (CustomTextView) findViewById(R.id.tvBirthDate);
        genderText = (CustomTextView) findViewById(R.id.tvGender);
        nationalityText = (CustomTextView) findViewById(R.id.tvNationality);

        birthDateLayout = (RelativeLayout) findViewById(R.id.rlBirthdate);
        birthDateLayout.setOnClickListener(this);
        nationalityLayout = (RelativeLayout) findViewById(R.id.rlNationality);
        nationalityLayout.setOnClickListener(this);

        topLeftImage = (SelectableRoundedImageView) findViewById(R.id.ivImg1);
        // Every slot can start a drag and accept a drop, so any filled photo can be swapped with
        // any other filled one.
        topLeftImage.setOnLongClickListener(new ImageLongClickListener());
        topLeftImage.setOnDragListener(new ImageDragListener());
        topLeftImage.setOnClickListener(this);
        // img_index_key gives each slot its 0-3 position for the remove option; the plain tag
        // starts as the slot's default drawable ID, marking it as empty.
        topLeftImage.setTag(R.string.img_index_key, 0);
        topLeftImage.setTag(R.drawable.default_profile_img_top_left);

        topRightImage = (SelectableRoundedImageView) findViewById(R.id.ivImg2);
        topRightImage.setOnLongClickListener(new ImageLongClickListener());
        topRightImage.setOnDragListener(new ImageDragListener());
        topRightImage.setOnClickListener(this);
        topRightImage.setTag(R.drawable.default_profile_img_top_right);
        topRightImage.setTag(R.string.img_index_key, 1);

        bottomLeftImage = (SelectableRoundedImageView) findViewById(R.id.ivImg3);
        bottomLeftImage.setOnLongClickListener(new ImageLongClickListener());
        bottomLeftImage.setOnDragListener(new ImageDragListener());
        bottomLeftImage.setOnClickListener(this);
        bottomLeftImage.setTag(R.drawable.default_profile_img_bottom_left);
        bottomLeftImage.setTag(R.string.img_index_key, 2);

        bottomRightImage = (SelectableRoundedImageView) findViewById(R.id.ivImg4);
        bottomRightImage.setOnLongClickListener(new ImageLongClickListener());
        bottomRightImage.setOnDragListener(new ImageDragListener());
        bottomRightImage.setOnClickListener(this);
        bottomRightImage.setTag(R.drawable.default_profile_img_bottom_right);
        bottomRightImage.setTag(R.string.img_index_key, 3);
    }

    /**
     * The dialog reports the chosen name through onCountrySelected.
     */
    private void showCountryPicker() {
        FragmentManager fm = getSupportFragmentManager();
        countryPicker = new CountryPickerDialog();
        countryPicker.show(fm, "country_picker");
    }

    /**
     * Opens the date picker at the date already shown, parsed back with the same "dd MMM yyyy"
     * pattern, or at today minus 18 years when none is shown.
     */
    private void showBirthDatePicker() {
        Calendar calendar = Calendar.getInstance();
        String date = birthDateText.getText().toString();
        if (!date.isEmpty()) {
            calendar.setTime(GlobalFunctions.convertStringToDate(date, "dd MMM yyyy"));
        } else {
            calendar.add(Calendar.YEAR, -18);
        }

        // The picker's month is 0-based like Calendar's, so it is passed to cal.set unchanged.
        birthDatePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day);

                // An under-18 date only broadcasts a message and leaves the previously shown date
                // in place.
                if (GlobalFunctions.getAge(cal.getTime()) < 18) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                            getString(R.string.must_be_18_years)));
                } else {
                    String date = GlobalFunctions.formatDate(cal.getTime(), "dd MMM yyyy");
                    birthDateText.setText(date);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The picker's locale is fixed to US whatever the device language.
        birthDatePicker.setLocale(Locale.US);

        birthDatePicker.show(getFragmentManager(), "datepicker");
    }

    /**
     * Shows the genders array as a one-tap list; position 0 maps to "Male" and 1 to "Female", the
     * same order populateFields relies on.
     */
    private void showGenderPicker() {
        final String[] genders = getResources().getStringArray(R.array.genders);

        AlertDialog.Builder builder = new AlertDialog.Builder(BasicInfoActivity.this);
        ListView listView = new ListView(this);
        CountryAdapter adapter = new CountryAdapter(this, Arrays.asList(genders));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // pickerDialog is assigned when builder.show() runs below, before any item can be
                // tapped, so it refers to this dialog here.
                pickerDialog.dismiss();
                genderText.setText(genders[position]);
                switch (position) {
                    case 0:
                        gender = "Male";
                        break;
                    case 1:
                        gender = "Female";
                        break;
                }
            }
        });
        builder.setView(listView);

        // Skipping show while finishing avoids opening a window for an activity that is going
        // away; pickerDialog then keeps its old value.
        if (!isFinishing()) {
            pickerDialog = builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The crop screen answers with its own request code, so its result is handled first
            // and the method returns before the camera and gallery codes are checked.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();

                    // selectedImageIndex was set in onClick when the slot was tapped, and tells
                    // which slot the cropped photo is meant for.
                    switch (selectedImageIndex) {
                        case 1:
                            // The top-left slot is always first, so the photo goes there directly
                            // without looking for an earlier free slot.
                            topLeftImage.setTag(resultUri);
                            topLeftImage.setImageURI(resultUri);
                            break;

                        case 2:
                            // The photo goes to the earliest empty or default slot before this one
                            // when there is one, keeping photos packed toward the top-left;
                            // otherwise it replaces the tapped slot.
                            ImageView availableImage = getAvailableImageView(2);
                            if (availableImage != null) {
                                availableImage.setTag(resultUri);
                                availableImage.setImageURI(resultUri);
                            } else {
                                topRightImage.setTag(resultUri);
                                topRightImage.setImageURI(resultUri);
                            }
                            break;

                        case 3:
                            ImageView availableImage2 = getAvailableImageView(3);
                            if (availableImage2 != null) {
                                availableImage2.setTag(resultUri);
                                availableImage2.setImageURI(resultUri);
                            } else {
                                bottomLeftImage.setTag(resultUri);
                                bottomLeftImage.setImageURI(resultUri);
                            }
                            break;

                        case 4:
                            ImageView availableImage3 = getAvailableImageView(4);
                            if (availableImage3 != null) {
                                availableImage3.setTag(resultUri);
                                availableImage3.setImageURI(resultUri);
                            } else {
                                bottomRightImage.setTag(resultUri);
                                bottomRightImage.setImageURI(resultUri);
                            }
                            break;
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    GlobalFunctions.printException(result.getError());
                }
                return;
            }

            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // photoUri was set when the camera was launched; the captured photo is sent to
                    // the crop screen with a fixed aspect ratio and centre crop.
                    case 112: // photo taken with the camera
                        if (photoUri != null) {
                            CropImage.activity(photoUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAutoZoomEnabled(true)
                                    .setScaleType(CropImageView.ScaleType.CENTER_CROP)
                                    .setFixAspectRatio(true)
                                    .start(this);
                        } else {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        }
                        break;

                    // The gallery returns the chosen image's URI in the intent data, which goes
                    // through the same crop settings as a camera capture.
                    case 111: // photo picked from the gallery
                        if (data != null && data.getData() != null) {
                            CropImage.activity(data.getData())
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAutoZoomEnabled(true)
                                    .setScaleType(CropImageView.ScaleType.CENTER_CROP)
                                    .setFixAspectRatio(true)
                                    .start(this);
                        } else {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        }
                        break;
                }

            } else if (requestCode == 112 && photoUri != null) {
                getContentResolver().delete(photoUri, null, null);
            }

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onClick(View view) {

        // Photo slot taps record their 1-based index before opening the source dialog, so the
        // later crop result knows its target.
        switch (view.getId()) {
            case R.id.btnConfirm:
                submit();
                break;

            case R.id.rlFirstname:
                // Tapping the row around a name field passes that field to HighlightEditText.
                GlobalFunctions.HighlightEditText(this, firstNameEdit);
                break;

            case R.id.rlLastname:
                GlobalFunctions.HighlightEditText(this, lastNameEdit);
                break;

            case R.id.rlGender:
                showGenderPicker();
                break;

            case R.id.rlNationality:
                showCountryPicker();
                break;

            case R.id.ivImg1:
                selectedImageIndex = 1;
                showImageSourceDialog(topLeftImage);
                break;

            case R.id.ivImg2:
                selectedImageIndex = 2;
                showImageSourceDialog(topRightImage);
                break;

            case R.id.ivImg3:
                selectedImageIndex = 3;
                showImageSourceDialog(bottomLeftImage);
                break;

            case R.id.ivImg4:
                selectedImageIndex = 4;
                showImageSourceDialog(bottomRightImage);
                break;

            case R.id.rlBirthdate:
                showBirthDatePicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info);

        // initViews must run first: it reads the profile extra and binds the views that
        // populateFields fills.
        initViews();
        populateFields();

        ((WanasahApp) this.getApplication()).trackScreen(this, "Android - Signup - Basic Info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still showing are dismissed here as the activity is destroyed; the fragment
        // pickers use dismissAllowingStateLoss.
        if (pickerDialog != null && pickerDialog.isShowing())
            pickerDialog.dismiss();
        if (birthDatePicker != null && birthDatePicker.isVisible())
            birthDatePicker.dismissAllowingStateLoss();
        if (countryPicker != null && countryPicker.isVisible())
            countryPicker.dismissAllowingStateLoss();
        // The root view is passed to unbindDrawables as a last step.
        GlobalFunctions.unbindDrawables(rootView, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The permission callback only records a denial, and the settings prompt is shown here
        // after resume; clearing the flag first limits it to one prompt per denial.
        if (needsPermissionSettings) {
            needsPermissionSettings = false;
            AppUtils.showMessageDialog(this, getString(R.string.app_permissions), permissionMessage, getString(R.string.ok), getString(R.string.cancel), new MessageActionDialog.ActionListener() {
                @Override
                public void onConfirm() {
                    // Confirming sends the user to this app's system settings page, where a denied
                    // permission can be granted; cancelling does nothing.
                    GlobalFunctions.openAppSettings(BasicInfoActivity.this);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AppUtils.REQUEST_READ_STORAGE: // read external storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Read access granted: the gallery is opened with request code 111.
                    GlobalFunctions.getPhoto(BasicInfoActivity.this, 111);
                } else {
                    needsPermissionSettings = true;
                    permissionMessage = getString(R.string.allow_read_external_storage_permission);
                }
                break;

            case AppUtils.REQUEST_WRITE_STORAGE: // write external storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write access is the last camera prerequisite, so a grant here starts the
                    // capture with request code 112.
                    photoUri = GlobalFunctions.takePhoto(this, 112);
                } else {
                    needsPermissionSettings = true;
                    permissionMessage = getString(R.string.allow_write_external_storage_permission);
                }
                break;

            case AppUtils.REQUEST_CAMERA: // camera
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera access alone is not enough: write storage is also needed, so a
                    // missing grant triggers a second request whose grant is handled by the
                    // write-storage case.
                    if (AppUtils.hasWriteStoragePermission(this)) {
                        photoUri = GlobalFunctions.takePhoto(this, 112);
                    } else {
                        AppUtils.requestWriteStoragePermission(this);
                    }
                } else {
                    needsPermissionSettings = true;
                    permissionMessage = getString(R.string.allow_camera_permission);
                }
                break;
        }
    }

    /**
     * Returns the first slot, in top-left, top-right, bottom-left order, whose tag is missing or a
     * default drawable, starting the checks from the top-left. For example index 4 with a photo
     * top-left and a default top-right returns topRightImage. Returns null when none of the
     * checked slots are free; the bottom-right slot is never returned.
     */
    private ImageView getAvailableImageView(int index) {
        try {
            String img1 = topLeftImage.getTag() == null ? "" : topLeftImage.getTag().toString();
            String img2 = topRightImage.getTag() == null ? "" : topRightImage.getTag().toString();
            String img3 = bottomLeftImage.getTag() == null ? "" : bottomLeftImage.getTag().toString();

            // Falls through: returns the first empty or default slot among the first three images
            switch (index) {
                case 2:
                    if (img1.isEmpty() || isDefaultImage(img1)) {
                        return topLeftImage;
                    }
                case 3:
                    if (img1.isEmpty() || isDefaultImage(img1)) {
                        return topLeftImage;
                    }
                    if (img2.isEmpty() || isDefaultImage(img2)) {
                        return topRightImage;
                    }
                case 4:
                    if (img1.isEmpty() || isDefaultImage(img1)) {
                        return topLeftImage;
                    }
                    if (img2.isEmpty() || isDefaultImage(img2)) {
                        return topRightImage;
                    }
                    if (img3.isEmpty() || isDefaultImage(img3)) {
                        return bottomLeftImage;
                    }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        // Also reached for index 1 or any other value outside 2-4.
        return null;
    }

    /**
     * Reads all fields and slot tags, rejects the form with one broadcast message for the first
     * failing check, and otherwise returns the data to the caller and closes. The checks run in
     * this order: at least one photo, first name, gender, birth date, nationality; the last name
     * is not checked.
     */
    private void submit() {
        String firstname = firstNameEdit.getText().toString().trim();
        String lastname = lastNameEdit.getText().toString().trim();
        String nationality = nationalityText.getText().toString().trim();
        String birthdate = birthDateText.getText().toString().trim();

        String topLeftImage = this.topLeftImage.getTag() == null ? "" : this.topLeftImage.getTag().toString();
        String topRightImage = this.topRightImage.getTag() == null ? "" : this.topRightImage.getTag().toString();
        String bottomLeftImage = this.bottomLeftImage.getTag() == null ? "" : this.bottomLeftImage.getTag().toString();
        String bottomRightImage = this.bottomRightImage.getTag() == null ? "" : this.bottomRightImage.getTag().toString();

        // Only user photos are collected, in slot order, so a grid of photo, default, photo yields
        // two entries with no gap.
        ArrayList<String> images = new ArrayList<>(4);
        if (!topLeftImage.isEmpty() && !isDefaultImage(topLeftImage)) images.add(topLeftImage);
        if (!topRightImage.isEmpty() && !isDefaultImage(topRightImage)) images.add(topRightImage);
        if (!bottomLeftImage.isEmpty() && !isDefaultImage(bottomLeftImage)) images.add(bottomLeftImage);
        if (!bottomRightImage.isEmpty() && !isDefaultImage(bottomRightImage)) images.add(bottomRightImage);

        if (images.size() == 0) { // Check images
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.you_should_upload_atleast_1_picture)));
            return;
        } else if (firstname.isEmpty()) { // Check firstname
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_display_name_required)));
            return;
        } else if (gender.isEmpty()) { // Check gender
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_gender_required)));
            return;
        } else if (birthdate.isEmpty()) { // Check birthdate
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_birthdate_required)));
            return;
        } else if (nationality.isEmpty()) { // Check nationality
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_nationality_required)));
            return;
        }

        // The birth date is returned as the displayed "dd MMM yyyy" text and gender as "Male" or
        // "Female", not as the localized label.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("firstname_bundle", firstname);
        resultIntent.putExtra("lastname_bundle", lastname);
        resultIntent.putExtra("gender_bundle", gender);
        resultIntent.putExtra("birthdate_bundle", birthdate);
        resultIntent.putExtra("nationality_bundle", nationality);
        // images holds each slot's tag as a string.
        resultIntent.putExtra("images_bundle", images);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * A slot counts as default when its tag string equals one of the four default drawable IDs
     * written as decimal text, which is how Integer tags print through toString; any other string,
     * including an empty one, is not default.
     */
    private boolean isDefaultImage(String imageInfo) {
        switch (imageInfo) {
            case R.drawable.default_profile_img_top_left + "":
                return true;
            case R.drawable.default_profile_img_top_right + "":
                return true;
            case R.drawable.default_profile_img_bottom_left + "":
                return true;
            case R.drawable.default_profile_img_bottom_right + "":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCountrySelected(String countryName) {
        nationalityText.setText(countryName);
    }

    /**
     * Lists the photo actions for one slot; a slot with no tag or a default tag gets only
     * take-picture and choose-image, and a filled slot also gets remove as position 2.
     */
    private void showImageSourceDialog(final ImageView imageView) {
        final String[] photoOptions = new String[]{getString(R.string.take_picture), getString(R.string.choose_image), getString(R.string.remove)};
        final String[] defaultSlotOptions = new String[]{getString(R.string.take_picture), getString(R.string.choose_image)}; // is default

        AlertDialog.Builder builder = new AlertDialog.Builder(BasicInfoActivity.this);

        ListView listView = new ListView(this);

        boolean isDefault = imageView.getTag() == null || isDefaultImage(imageView.getTag().toString());

        CountryAdapter adapter = new CountryAdapter(this, Arrays.asList(isDefault ? defaultSlotOptions : photoOptions));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                try {
                    pickerDialog.dismiss();
                    switch (position) {
                        case 0:
                            // The camera route needs both camera and write-storage permission
                            // before takePhoto runs; a missing one is requested, and
                            // onRequestPermissionsResult continues the chain after a grant.
                            if (AppUtils.hasCameraPermission(BasicInfoActivity.this)) {
                                if (AppUtils.hasWriteStoragePermission(BasicInfoActivity.this)) {
                                    photoUri = GlobalFunctions.takePhoto(BasicInfoActivity.this, 112);
                                } else {
                                    AppUtils.requestWriteStoragePermission(BasicInfoActivity.this);
                                }
                            } else {
                                AppUtils.requestCameraPermission(BasicInfoActivity.this);
                            }
                            break;

                        case 1:
                            if (AppUtils.hasReadStoragePermission(BasicInfoActivity.this)) {
                                // The gallery route needs only read-storage permission; the result
                                // arrives with request code 111.
                                GlobalFunctions.getPhoto(BasicInfoActivity.this, 111);
                            } else {
                                AppUtils.requestReadStoragePermission(BasicInfoActivity.this);
                            }
                            break;

                        case 2:
                            // Clearing the tag first means the removed photo is no longer counted
                            // as a user photo by later checks.
                            imageView.setTag(null);
                            int index = (int) imageView.getTag(R.string.img_index_key); // 0: top left, 1: top right, 2: bottom left, 3: bottom right

                            // Get current values
                            boolean needsDefault = true;
                            // The other slots' tags are read once, before any of them moves, so
                            // each move below uses the original values.
                            String img2 = topRightImage.getTag() == null ? "" : topRightImage.getTag().toString();
                            String img3 = bottomLeftImage.getTag() == null ? "" : bottomLeftImage.getTag().toString();
                            String img4 = bottomRightImage.getTag() == null ? "" : bottomRightImage.getTag().toString();

                            // Move the following user images one slot back and reset the freed slots
                            int defaultResource = 0;
                            // Each later user photo moves one slot back and its old slot is reset
                            // to that slot's default drawable. For example removing top-left from
                            // photos A, B, C plus a default turns the grid into B, C, default,
                            // default.
                            switch (index) {
                                case 0:
                                    defaultResource = R.drawable.default_profile_img_top_left;
                                    if (!img2.isEmpty() && !isDefaultImage(img2)) {
                                        topLeftImage.setTag(img2);
                                        imageLoader.displayImage(img2, topLeftImage, imageOptions);
                                        topRightImage.setTag(R.drawable.default_profile_img_top_right);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_top_right);
                                        topRightImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    if (!img3.isEmpty() && !isDefaultImage(img3)) {
                                        topRightImage.setTag(img3);
                                        imageLoader.displayImage(img3, topRightImage, imageOptions);
                                        bottomLeftImage.setTag(R.drawable.default_profile_img_bottom_left);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_left);
                                        bottomLeftImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    if (!img4.isEmpty() && !isDefaultImage(img4)) {
                                        bottomLeftImage.setTag(img4);
                                        imageLoader.displayImage(img4, bottomLeftImage, imageOptions);
                                        bottomRightImage.setTag(R.drawable.default_profile_img_bottom_right);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_right);
                                        bottomRightImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    break;

                                case 1:
                                    defaultResource = R.drawable.default_profile_img_top_right;
                                    if (!img3.isEmpty() && !isDefaultImage(img3)) {
                                        topRightImage.setTag(img3);
                                        imageLoader.displayImage(img3, topRightImage, imageOptions);
                                        bottomLeftImage.setTag(R.drawable.default_profile_img_bottom_left);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_left);
                                        bottomLeftImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    if (!img4.isEmpty() && !isDefaultImage(img4)) {
                                        bottomLeftImage.setTag(img4);
                                        imageLoader.displayImage(img4, bottomLeftImage, imageOptions);
                                        bottomRightImage.setTag(R.drawable.default_profile_img_bottom_right);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_right);
                                        bottomRightImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    break;

                                case 2:
                                    defaultResource = R.drawable.default_profile_img_bottom_left;
                                    if (!img4.isEmpty() && !isDefaultImage(img4)) {
                                        bottomLeftImage.setTag(img4);
                                        imageLoader.displayImage(img4, bottomLeftImage, imageOptions);
                                        bottomRightImage.setTag(R.drawable.default_profile_img_bottom_right);
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_img_bottom_right);
                                        bottomRightImage.setImageBitmap(bitmap);
                                        needsDefault = false;
                                    }
                                    break;

                                case 3:
                                    defaultResource = R.drawable.default_profile_img_bottom_right;
                                    break;
                            }

                            // Only when no later photo moved into the removed slot does it get its
                            // own default drawable and tag; the bottom-right slot, index 3, always
                            // does.
                            if (needsDefault) {
                                imageView.setTag(defaultResource);
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), defaultResource);
                                imageView.setImageBitmap(bitmap);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Failures in the chosen action, such as a launch or decode error, are logged
                    // and the dialog stays closed.
                    GlobalFunctions.printException(e);
                }
            }
        });
        builder.setView(listView);

        if (!isFinishing()) {
            pickerDialog = builder.show();
        }
    }

    /**
     * Each slot runs its own instance; the dragged view arrives as the drag's local state, set in
     * ImageLongClickListener.
     */
    private final class ImageDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            // getLocalState returns the view passed to startDragAndDrop or startDrag, so this cast
            // holds for drags begun by ImageLongClickListener.
            SelectableRoundedImageView draggedImageView = (SelectableRoundedImageView) event.getLocalState();
            switch (action) {
                // Returning true for the start event lets this view receive the later drop and end
                // events of the same drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    break;

                case DragEvent.ACTION_DROP:
                    try {
                        SelectableRoundedImageView toHolder = (SelectableRoundedImageView) v;

                        String draggedImageData = draggedImageView.getTag() == null ? "" : draggedImageView.getTag().toString();
                        String dropImageData = toHolder.getTag() == null ? "" : toHolder.getTag().toString();

                        // Photos are swapped only when neither slot holds a default drawable, so
                        // dragging onto an empty slot leaves both as they were.
                        if (!isDefaultImage(draggedImageData) && !isDefaultImage(dropImageData)) { // Dropped images are user images (not default)
                            imageLoader.displayImage(draggedImageData, toHolder, imageOptions);
                            imageLoader.displayImage(dropImageData, draggedImageView, imageOptions);
                            // Tags are swapped along with the displayed images so submit and
                            // removal see the new order.
                            draggedImageView.setTag(dropImageData);
                            toHolder.setTag(draggedImageData);
                        }

                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    break;

                // Each listening slot gets the end event, so the dragged view is made visible
                // again whether or not the drop succeeded.
                case DragEvent.ACTION_DRAG_ENDED:
                    draggedImageView.setVisibility(View.VISIBLE);
                    break;
            }

            return true;
        }
    }

    /**
     * Starts a drag of the pressed slot and hides it while its shadow is dragged; the drop itself
     * is handled by ImageDragListener.
     */
    private final class ImageLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            // create new content clip data
            ClipData data = ClipData.newPlainText("", "");
            // create a new drag shadow
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            // start the drag
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The clip data is empty; the dragged view is passed as local state, which is all
                // the drop handler reads.
                view.startDragAndDrop(data, shadowBuilder, view, 0);
            } else { // deprecated
                // Older platform levels lack startDragAndDrop, so the earlier startDrag call is
                // used with the same arguments.
                view.startDrag(data, shadowBuilder, view, 0);
            }

            // The slot stays hidden until ACTION_DRAG_ENDED makes it visible again; returning true
            // marks the long press as consumed.
            view.setVisibility(View.INVISIBLE);
            return true;
        }
    }
}
