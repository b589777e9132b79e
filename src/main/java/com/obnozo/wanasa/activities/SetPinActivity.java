/*
 * Lets the user set or change a numeric PIN of 4 to 10 characters, which is stored encrypted in
 * AppPreferences, and, when opened from settings, remove it. The from_signup_bundle extra (true
 * when absent) picks the mode. From signup, the header is hidden and the back row skips ahead with
 * RESULT_OK. From settings, the header is shown, and the back row removes the PIN after a confirm
 * dialog and is invisible when no PIN is stored. Save and the keyboard's Done action both run
 * savePin, which rejects empty, short or unchanged PINs and otherwise encrypts and stores the PIN
 * and finishes with RESULT_OK. Outside signup, onResume and onStop reconnect and disconnect the
 * app's socket.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.MessageActionDialog;
import app.common.AppUtils;
import app.common.AppPreferences;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

public class SetPinActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout progressLayout;
    RelativeLayout forgotPasswordLayout;
    ImageView backArrow;
    ImageView forwardArrow;
    CustomEditText pinInput;
    CustomTextView backText;
    CustomTextView submitButton;
    CustomTextView titleText;
    CustomTextView subtitleText;
    View passwordSeparator, confirmSeparator;
    View header;
    CustomEditText passwordInput, confirmPasswordInput;
    LinearLayout backLayout;
    AppPreferences pinStorage;
    /**
     * Read first in bindViews. The header, the back row and its label, the back arrow, the screen
     * name and the socket handling in onResume and onStop all depend on it.
     */
    boolean fromSignup;

    private void setupViews() {
        submitButton.setText(R.string.save);
        // The same row means "skip" during signup and "remove PIN" in settings, and onClick
        // branches the same way.
        backText.setText(fromSignup ? R.string.skip_for_now : R.string.remove_pin);
        titleText.setText(getString(R.string.enter_pin));
        subtitleText.setText(R.string.set_pin_message);
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable = getResources().getDrawable(R.drawable.ic_password, getTheme());
        else
            //noinspection deprecation
            drawable = getResources().getDrawable(R.drawable.ic_password);
        if (drawable != null) {
            // Changing drawable color
            drawable = drawable.mutate();
            drawable.setColorFilter(Color.parseColor("#46464A"), PorterDuff.Mode.SRC_IN);
        }
        // Tinted icon on the left or right depending on layout direction
        pinInput.setCompoundDrawablesWithIntrinsicBounds(rtl ? drawable : null, null, rtl ? null : drawable, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            pinInput.setCompoundDrawablesRelativeWithIntrinsicBounds(rtl ? drawable : null, null, rtl ? null : drawable, null);
        InputFilter[] filters = new InputFilter[1];
        // The upper bound is 10 characters, and savePin enforces the lower bound of 4.
        filters[0] = new InputFilter.LengthFilter(10);
        pinInput.setFilters(filters);
        pinInput.setHint(R.string.enter_pin);
        // Pre-fills the field with the decrypted stored PIN, replacing the text set in bindViews.
        pinInput.setText(GlobalFunctions.decryptData(pinStorage.getPin()));
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is consumed, and it saves the PIN the same way the Save button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    pinInput.clearFocus();
                    savePin();
                }
                return handled;
            }
        });
        passwordInput.setVisibility(View.GONE);
        passwordSeparator.setVisibility(View.GONE);
        confirmPasswordInput.setVisibility(View.GONE);
        confirmSeparator.setVisibility(View.GONE);
    }

    private void bindViews() {
        // The preferences are loaded before any view work because the back row's visibility below
        // reads the stored PIN.
        pinStorage = AppPreferences.getInstance(this);
        // The default is true, so a launch without this extra behaves as the signup flow.
        fromSignup = getIntent().getBooleanExtra("from_signup_bundle", true);
        forgotPasswordLayout = findViewById(R.id.rlForgotPassword);
        progressLayout = findViewById(R.id.progressBar);
        header = findViewById(R.id.iHeader);
        // The header is shown only when the screen is opened from settings.
        header.setVisibility(fromSignup ? View.GONE : View.VISIBLE);
        titleText = findViewById(R.id.tvTitle);
        subtitleText = findViewById(R.id.tvSubTitle);
        backLayout = findViewById(R.id.llBack);
        // During signup the row skips the PIN. In settings, with no stored PIN there is nothing to
        // remove, so the row is hidden. INVISIBLE still keeps its space.
        backLayout.setVisibility(!fromSignup && pinStorage.getPin().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        backLayout.setOnClickListener(this);
        backText = findViewById(R.id.tvBack);
        backArrow = findViewById(R.id.ivBackArrow);
        // The back arrow is shown only during signup, and the forward arrow is never shown on this
        // screen.
        backArrow.setVisibility(fromSignup ? View.VISIBLE : View.GONE);
        backArrow.setColorFilter(Color.parseColor("#EB6536"), PorterDuff.Mode.SRC_IN);
        forwardArrow = findViewById(R.id.ivForwardArrow);
        forwardArrow.setVisibility(View.GONE);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        passwordInput = findViewById(R.id.etPassword);
        passwordSeparator = findViewById(R.id.sepPassword);
        confirmPasswordInput = findViewById(R.id.etConfirmPassword);
        confirmSeparator = findViewById(R.id.sepConfirmPass);
        pinInput = findViewById(R.id.etEmailPin);
        pinInput.setText(pinStorage.getPin());
        // setupViews needs every view above bound and pinStorage set.
        setupViews();
        // The cursor is placed after setupViews so that it lands at the end of the pre-filled PIN.
        pinInput.setSelection(pinInput.length());
    }

    private void confirmRemovePin() {
        AppUtils.showMessageDialog(this, getString(R.string.brave_move),
                getString(R.string.are_you_sure_remove_pin), getString(R.string.yes), getString(R.string.no),
                new MessageActionDialog.ActionListener() {

                    @Override
                    public void onConfirm() {
                        // An empty string means "no PIN", which is why bindViews hides the remove
                        // row when getPin() is empty.
                        pinStorage.setPin("");
                        // Hides the remove row at once, since there is nothing left to remove.
                        backLayout.setVisibility(View.INVISIBLE);
                        pinInput.setText("");
                        sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle", getString(R.string.pin_removed_successfully)));
                        GlobalFunctions.hideKeyboard(SetPinActivity.this);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    savePin();
                    break;
                case R.id.llBack:
                    // In signup the skip returns RESULT_OK without saving anything. In settings
                    // the same row asks whether to remove the PIN.
                    if (fromSignup) {
                        setResult(RESULT_OK);
                        finish();
                    } else
                        confirmRemovePin();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Keeps the soft keyboard open so the user can start typing at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        bindViews();
        ((WanasahApp) getApplication()).trackScreen(SetPinActivity.this, fromSignup ?
                "Android - Signup - Set Pin" : "Android - Profile - Settings - Set Pin");
    }

    @Override
    protected void onDestroy() {
        GlobalFunctions.unbindDrawables(forgotPasswordLayout, this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Outside signup, the app's socket is reconnected on resume if it exists and is not
        // already connected.
        if (!fromSignup && ((WanasahApp) getApplication()).getSocket() != null && !((WanasahApp) getApplication()).getSocket().connected())
            ((WanasahApp) getApplication()).getSocket().connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Outside signup, the socket is dropped only when the app has gone to the background or
        // the screen is locked. The broadcast is sent only when a socket existed.
        if (!fromSignup && (GlobalFunctions.isAppIsInBackground(this) || GlobalFunctions.isLockScreen(this))) {
            if (((WanasahApp) getApplication()).getSocket() != null) {
                ((WanasahApp) getApplication()).getSocket().disconnect();
                sendBroadcast(new Intent("app_in_background_broadcast"));
            }
        }
    }

    private void savePin() {
        GlobalFunctions.hideKeyboard(this);
        // Unlike in PinActivity, the text is trimmed before the checks.
        String pin = pinInput.getText().toString().trim();
        if (pin.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.please_enter_your_pin)));
            return;
        }
        // Entries of 1 to 3 characters are rejected. Together with the 10-character filter, this
        // gives an accepted length of 4 to 10.
        if (pin.length() < 4) {
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.pin_must_be_4_digits)));
            return;
        }
        // Saving the current PIN again is refused. For example, with "1234" stored, typing "1234"
        // broadcasts the choose-a-different-PIN message, while typing "5678" saves it and
        // finishes.
        if (pin.equals(GlobalFunctions.decryptData(pinStorage.getPin())))
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.please_choose_a_different_pin)));
        else {
            // The PIN is stored encrypted, and PinActivity decrypts it with decryptData to check
            // entries.
            pinStorage.setPin(GlobalFunctions.encryptData(pin));
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.pin_set_successfully)));
            setResult(RESULT_OK);
            finish();
        }
    }
}
