/*
 * Drives a two-stage password recovery screen that reuses one input field. First it collects an
 * email and asks ForgotPasswordTask to send a PIN; once that succeeds, it collects the PIN and a
 * new password and hands them to PasswordResetTask. The isRequestingPin flag selects the stage:
 * onClick reads it to decide what to check and send, and updateViews reads it to rewrite the
 * labels, icon, hint and input type and to show or hide the password fields. The back control
 * steps from the second stage to the first and closes the screen from the first. Messages reach
 * the user as show_info_msg_broadcast intents, and onDestroy cancels whichever task was started.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.net.task.ForgotPasswordTask;
import app.net.task.PasswordResetTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * emailPinField holds the email in the first stage and the PIN in the second, and updateViews
     * switches its setup between the two.
     */
    CustomEditText emailPinField, passwordField, confirmPasswordField;
    CustomTextView backText, titleText, subtitleText, submitButton;
    LinearLayout backLayout;
    RelativeLayout progressLayout, forgotPasswordLayout;
    ImageView backArrow;
    /**
     * Last email taken from the launching intent or from a submitted request; it refills the field
     * when the user goes back to the first stage, and getStringExtra gives null when the extra is
     * absent.
     */
    String email = "";
    ForgotPasswordTask pinRequestTask;
    PasswordResetTask passwordResetTask;

    /**
     * True while the screen asks for an email and false once a PIN has been sent; it changes only
     * when a PIN request succeeds or when back is pressed in the second stage, and updateViews
     * follows each change.
     */
    boolean isRequestingPin = true;
    View passwordSeparator, confirmPasswordSeparator;

    /**
     * Binds views and wires listeners, then calls updateViews last, because updateViews needs
     * every field to be bound first, including the password fields it hides.
     */
    private void initViews() {

        try {
            email = getIntent().getStringExtra("email_bundle");

        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        forgotPasswordLayout = findViewById(R.id.rlForgotPassword);
        progressLayout = findViewById(R.id.progressBar);

        titleText = findViewById(R.id.tvTitle);
        subtitleText = findViewById(R.id.tvSubTitle);

        backLayout = findViewById(R.id.llBack);
        backLayout.setOnClickListener(this);
        backText = findViewById(R.id.tvBack);

        backArrow = findViewById(R.id.ivBackArrow);
        backArrow.setColorFilter(Color.parseColor("#EB6536"), PorterDuff.Mode.SRC_IN);

        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        passwordField = findViewById(R.id.etPassword);
        passwordSeparator = findViewById(R.id.sepPassword);

        confirmPasswordField= findViewById(R.id.etConfirmPassword);
        confirmPasswordSeparator = findViewById(R.id.sepConfirmPass);

        emailPinField = findViewById(R.id.etEmailPin);

        updateViews();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.btnSubmit:

                    if (isRequestingPin) {
                        // Trimmed, so an address padded with spaces is sent without them and a
                        // field of only spaces counts as empty; the trimmed value is also kept for
                        // refilling the field later.
                        email = emailPinField.getText().toString().trim();

                        if (email.isEmpty()) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_email_required)));
                        } else {
                            requestPin(email);
                        }

                    } else {
                        // The PIN and passwords are taken as typed, without trimming, so spaces
                        // count toward the 8 characters. The checks run in order and only the
                        // first failure is reported: with a PIN filled in, a 7-character password
                        // gives the 8-character message and the confirmation is never looked at.
                        String pin = emailPinField.getText().toString();
                        String newpassword = passwordField.getText().toString();
                        String confirmPassword = confirmPasswordField.getText().toString();

                        if (pin.isEmpty()) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_verification_pin_required)));
                        } else if (newpassword.isEmpty()) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_password_required)));
                        } else if (newpassword.length() < 8) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_password_8_min_chars)));
                        } else if (confirmPassword.isEmpty()) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_confirm_password)));
                        } else if (!newpassword.equals(confirmPassword)) {
                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_passwords_do_not_match)));
                        } else {
                            resetPassword(pin, newpassword);
                        }
                    }
                    break;

                case R.id.llBack:

                    // In the second stage back does not close the screen; it returns to the email
                    // stage, where updateViews refills the field with the stored email.
                    if (isRequestingPin) {
                        finish();
                    } else {
                        isRequestingPin = true;
                        updateViews();
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from reading the fields or starting a task is logged, and the click
            // then has no further effect.
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Each task field stays null until its request is first sent, hence the null checks; a
        // started task is cancelled and then detached from this activity.
        if(pinRequestTask != null) {
            pinRequestTask.cancel(true);
            pinRequestTask.detachActivity();
        }

        if(passwordResetTask != null) {
            passwordResetTask.cancel(true);
            passwordResetTask.detachActivity();
        }

        GlobalFunctions.unbindDrawables(forgotPasswordLayout, this);
        super.onDestroy();
    }

    /**
     * Applies the current stage to the shared views; it resets the field text on each call, so
     * switching stages discards whatever was typed.
     */
    private void updateViews() {

        if (isRequestingPin) {
            submitButton.setText(getString(R.string.send));
            backText.setText(getString(R.string.back_to_login));

            titleText.setText(getString(R.string.forgot_password));
            subtitleText.setText(getString(R.string.forgot_password_instructions));

            Drawable icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = getResources().getDrawable(R.drawable.ic_username, getTheme());
            } else {
                icon = getResources().getDrawable(R.drawable.ic_username);
            }

            if (icon != null) {
                // mutate gives this drawable its own state, so the tint does not carry over to
                // other uses of the same resource.
                icon = icon.mutate();
                icon.setColorFilter(Color.parseColor("#46464A"), PorterDuff.Mode.SRC_IN);
            }

            // The icon goes on the right in left-to-right layouts and on the left when rtl,
            // inherited from the base activity, is set; from API 17 the relative variant is
            // applied as well.
            emailPinField.setCompoundDrawablesWithIntrinsicBounds(rtl ? icon : null, null, rtl ? null : icon, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                emailPinField.setCompoundDrawablesRelativeWithIntrinsicBounds(rtl ? icon : null, null, rtl ? null : icon, null);
            }

            emailPinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Refills the field with the stored email, which is the last submitted address when
            // coming back from the PIN stage.
            emailPinField.setText(email);
            emailPinField.setHint(R.string.your_email_address);
            emailPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            passwordField.setVisibility(View.GONE);
            passwordSeparator.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            confirmPasswordSeparator.setVisibility(View.GONE);

        } else {

            submitButton.setText(getString(R.string.reset_password));
            backText.setText(getString(R.string.view_registered_email));

            titleText.setText(getString(R.string.enter_pin));
            subtitleText.setText(getString(R.string.a_verification_pin_has_been_sent_to_your_email));

            Drawable icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = getResources().getDrawable(R.drawable.ic_password, getTheme());
            } else {
                icon = getResources().getDrawable(R.drawable.ic_password);
            }

            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(Color.parseColor("#46464A"), PorterDuff.Mode.SRC_IN);
            }

            emailPinField.setCompoundDrawablesWithIntrinsicBounds(rtl ? icon : null, null, rtl ? null : icon, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                emailPinField.setCompoundDrawablesRelativeWithIntrinsicBounds(rtl ? icon : null, null, rtl ? null : icon, null);
            }

            // NEXT lets the keyboard move on to the password field below, while the email stage,
            // with its single field, uses DONE.
            emailPinField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Cleared so the email is not carried over as a PIN; the numeric password input type
            // masks the digits.
            emailPinField.setText("");
            emailPinField.setHint(R.string.verification_pin);
            emailPinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            passwordField.setVisibility(View.VISIBLE);
            passwordSeparator.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
            confirmPasswordSeparator.setVisibility(View.VISIBLE);
        }

        ((WanasahApp) getApplication()).trackScreen(this, isRequestingPin ? "Android - Forgot password - Request pin" : "Android - Forgot password - New password");
    }

    /**
     * Shows the progress overlay and starts the PIN request. On success it switches to the PIN
     * stage. On failure it hides the overlay: an empty error shows the generic message,
     * "no_internet" shows nothing here, and any other text is shown as received.
     */
    private void requestPin(String email) {
        progressLayout.setVisibility(View.VISIBLE);

        pinRequestTask = new ForgotPasswordTask(this, email, new ForgotPasswordTask.ForgotPasswordListener() {
            @Override
            public void onSuccess() {
                progressLayout.setVisibility(View.GONE);

                isRequestingPin = false;
                updateViews();
            }

            @Override
            public void onError(String error) {
                progressLayout.setVisibility(View.GONE);

                if (error.isEmpty()) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                } else if (!error.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", error));
                }
            }
        });
        pinRequestTask.execute();
    }

    /**
     * Sends the PIN and new password; on success it announces the change and closes the screen. On
     * failure an empty error shows the generic message, and any other error except "no_internet"
     * is reported as a wrong PIN instead of the server's text. The screen stays in the PIN stage
     * so the user can try again.
     */
    private void resetPassword(String pin, String password) {
        progressLayout.setVisibility(View.VISIBLE);

        passwordResetTask = new PasswordResetTask(this, pin, password, new PasswordResetTask.PasswordResetListener() {
            @Override
            public void onRequestSuccess() {
                progressLayout.setVisibility(View.GONE);

                sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.password_changed_successfully)));

                finish();

            }

            @Override
            public void onRequestError(String error) {

                progressLayout.setVisibility(View.GONE);

                if (error.isEmpty()) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                } else if (!error.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.wrong_pin_entered)));
                }
            }
        });
        passwordResetTask.execute();
    }
}
