/*
 * Asks the user for a numeric PIN and finishes with RESULT_OK only when the entry matches the
 * stored PIN after decryption. onCreate inflates the forgot-password layout, and bindViews looks
 * up its views and then calls setupViews, which hides the two password rows and turns the email
 * field into a masked numeric field. The Submit button and the keyboard's Done action both lead to
 * submitPin. The back row is labelled as a skip and only finishes, without setting a result. The
 * screen slides in from the bottom when it opens and slides out to the bottom when it closes.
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

import app.common.AppPreferences;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

public class PinActivity extends BaseActivity implements View.OnClickListener {

    CustomEditText pinInput;
    RelativeLayout progressLayout;
    RelativeLayout forgotPasswordLayout;
    ImageView backArrow;
    ImageView forwardArrow;
    CustomTextView submitButton;
    CustomTextView backText;
    CustomTextView titleText;
    CustomTextView subtitleText;
    View passwordSeparator, confirmSeparator;
    CustomEditText passwordInput, confirmPasswordInput;
    LinearLayout backLayout;
    /**
     * Holds the stored PIN in encrypted form, and submitPin decrypts it before comparing. It is
     * assigned in setupViews, so submitPin can only run once bindViews has completed.
     */
    AppPreferences pinStorage;

    /**
     * Reuses the forgot-password layout for PIN entry. It also takes the AppPreferences instance
     * that submitPin reads the stored PIN from.
     */
    private void setupViews() {
        pinStorage = AppPreferences.getInstance(this);
        submitButton.setText(R.string.submit);
        backText.setText(R.string.skip_for_now);
        titleText.setText(getString(R.string.enter_pin));
        subtitleText.setText(R.string.set_pin_message);
        Drawable drawable;
        // The theme-aware getDrawable overload needs API 21, so older devices use the deprecated
        // one-argument form.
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
        // From API 17 the relative (start/end) variant is applied on top of the absolute one, and
        // the inherited rtl flag still decides which side gets the icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            pinInput.setCompoundDrawablesRelativeWithIntrinsicBounds(rtl ? drawable : null, null, rtl ? null : drawable, null);
        InputFilter[] filters = new InputFilter[1];
        // This caps the PIN at 10 characters. There is no minimum here, unlike the 4-character
        // check in SetPinActivity.savePin.
        filters[0] = new InputFilter.LengthFilter(10);
        pinInput.setFilters(filters);
        pinInput.setHint(R.string.enter_pin);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. Any other action returns false, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    pinInput.clearFocus();
                    submitPin();
                }
                return handled;
            }
        });
        // The shared layout's password and confirm-password rows play no part in PIN entry.
        passwordInput.setVisibility(View.GONE);
        passwordSeparator.setVisibility(View.GONE);
        confirmPasswordInput.setVisibility(View.GONE);
        confirmSeparator.setVisibility(View.GONE);
    }

    private void bindViews() {
        forgotPasswordLayout =  findViewById(R.id.rlForgotPassword);
        progressLayout =  findViewById(R.id.progressBar);
        titleText = findViewById(R.id.tvTitle);
        subtitleText = findViewById(R.id.tvSubTitle);
        backLayout =  findViewById(R.id.llBack);
        // The back row serves as "skip for now": its back arrow is hidden and a tinted forward
        // arrow is shown instead.
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        backText = findViewById(R.id.tvBack);
        backArrow = findViewById(R.id.ivBackArrow);
        backArrow.setVisibility(View.GONE);
        forwardArrow = findViewById(R.id.ivForwardArrow);
        forwardArrow.setVisibility(View.VISIBLE);
        forwardArrow.setColorFilter(Color.parseColor("#EB6536"), PorterDuff.Mode.SRC_IN);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        passwordInput =  findViewById(R.id.etPassword);
        passwordSeparator = findViewById(R.id.sepPassword);
        confirmPasswordInput =  findViewById(R.id.etConfirmPassword);
        confirmSeparator = findViewById(R.id.sepConfirmPass);
        pinInput =  findViewById(R.id.etEmailPin);
        pinInput.setSelection(pinInput.length());
        // setupViews uses every view bound above, so it must come last.
        setupViews();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish so that the slide-out-bottom transition
        // replaces the default one.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
    }

    @Override
    public void onClick(View v) {
        // Any exception from submitting or finishing is logged rather than thrown, so a failed
        // click does not crash the screen.
        try {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    submitPin();
                    break;
                case R.id.llBack:
                    finish();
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
        // Keeps the soft keyboard open so the user can type the PIN right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
        bindViews();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Login - Pin");
    }

    @Override
    protected void onDestroy() {
        // Releases the drawables under the root layout before the activity is torn down.
        GlobalFunctions.unbindDrawables(forgotPasswordLayout, this);
        super.onDestroy();
    }

    private void submitPin() {
        GlobalFunctions.hideKeyboard(this);
        // The raw text is compared without trimming, unlike in SetPinActivity.
        String pin = pinInput.getText().toString();
        // Empty input sends a prompt message in a show_info_msg_broadcast and keeps the screen
        // open.
        if (pin.isEmpty()) {
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.please_enter_your_pin)));
            return;
        }
        // Compares the input string with the decrypted stored value. For example, if "1234" is
        // stored and "1234" is typed, the result is RESULT_OK and the screen closes. If "1243" is
        // typed instead, the incorrect-PIN message is broadcast and the field keeps its text.
        if (pin.equals(GlobalFunctions.decryptData(pinStorage.getPin()))) {
            setResult(RESULT_OK);
            finish();
        } else
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.incorrect_pin)));
    }
}
