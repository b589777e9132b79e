/*
 * Lets a user change their password: it checks the three password fields, sends the old and new
 * values through a PasswordChangeTask, and reports each outcome as a "show_info_msg_broadcast"
 * broadcast. onCreate sets the layout and calls initViews, which looks up the views and hands off
 * to setupViews to relabel them and show the new and confirm fields. A submit click runs the
 * checks in a fixed order and calls changePassword only when all pass. An "UnAuthorized" error
 * triggers a single token refresh and a rerun of changePassword, with retryPending carried across
 * both attempts so that a second rejection ends the session. onDestroy cancels and detaches a task
 * that is still held.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.common.AppUtils;
import app.common.AppPreferences;
import app.net.task.PasswordChangeTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

public class ChangePasswordActivity extends ConnectedActivity implements View.OnClickListener
{
    CustomEditText oldPasswordField, newPasswordField, confirmPasswordField;
    CustomTextView submitButton, titleView, subtitleView;
    RelativeLayout forgotPasswordLayout, progressLayout;
    LinearLayout backLayout;
    View passwordSeparator, confirmPasswordSeparator, headerView;
    AppPreferences session;
    PasswordChangeTask changeTask;
    /**
     * True only between a token refresh and the retried request, and reset to false on success or
     * on any error other than "UnAuthorized".
     */
    boolean retryPending = false;


    private void initViews()
    {
        // The session is read and written in onRequestSuccess to keep a stored password in step
        // with the new one.
        session = AppPreferences.getInstance(this);
        forgotPasswordLayout = (RelativeLayout) findViewById(R.id.rlForgotPassword);
        headerView = findViewById(R.id.iHeader);
        headerView.setVisibility(View.VISIBLE);
        progressLayout = (RelativeLayout) findViewById(R.id.progressBar);
        titleView = (CustomTextView) findViewById(R.id.tvTitle);
        subtitleView = (CustomTextView) findViewById(R.id.tvSubTitle);
        backLayout = (LinearLayout) findViewById(R.id.llBack);
        backLayout.setVisibility(View.GONE);
        submitButton = (CustomTextView) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        newPasswordField = (CustomEditText) findViewById(R.id.etPassword);
        passwordSeparator = findViewById(R.id.sepPassword);
        confirmPasswordField = (CustomEditText) findViewById(R.id.etConfirmPassword);
        confirmPasswordSeparator = findViewById(R.id.sepConfirmPass);
        // The old password is typed into the etEmailPin view, which setupViews turns into a masked
        // password field.
        oldPasswordField = (CustomEditText) findViewById(R.id.etEmailPin);
        // Must come after every lookup above, because setupViews uses all of these fields.
        setupViews();
    }


    @Override
    public void onClick(View v)
    {
        try
        {
            // Only the submit button is given this listener in initViews.
            switch (v.getId())
            {
                case R.id.btnSubmit:
                    String oldPassword = oldPasswordField.getText().toString(),
                            newPassword = newPasswordField.getText().toString(),
                            confirmPassword = confirmPasswordField.getText().toString();
                    // Checks run in order, and the first failure shows one message and stops. For
                    // example, a new password "abc1234" (7 chars) with an empty confirmation
                    // reports the 8-character minimum, not the missing confirmation.
                    if (oldPassword.isEmpty())
                    {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_old_password_required)));
                        break;
                    }
                    if (newPassword.isEmpty())
                    {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_password_required)));
                        break;
                    }
                    // Exactly 8 characters passes, and the text is not trimmed, so spaces count
                    // toward the length.
                    if (newPassword.length() < 8)
                    {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_password_8_min_chars)));
                        break;
                    }
                    if (confirmPassword.isEmpty())
                    {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_confirm_password)));
                        break;
                    }
                    // The match is exact and case-sensitive: "Secret12" and "secret12" fail here.
                    if(!newPassword.equals(confirmPassword)) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_passwords_do_not_match)));
                        break;
                    }
                    changePassword(oldPassword, newPassword);
                    break;
            }
        }
        catch (Exception ex)
        {
            // Any exception is only logged, and the user sees no message.
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setupViews relabels this layout for changing a password.
        setContentView(R.layout.activity_forgot_password);
        initViews();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Profile - Settings - Change Password");
    }

    @Override
    protected void onDestroy()
    {
        if (changeTask != null)
        {
            changeTask.cancel(true);
            changeTask.detachActivity();
        }
        // Also stops any token refresh that onRequestError may have started through AppUtils.
        AppUtils.cancelRefresh();
        GlobalFunctions.unbindDrawables(forgotPasswordLayout, this);
        super.onDestroy();
    }


    private void setupViews()
    {
        submitButton.setText(getString(R.string.save));
        titleView.setText(R.string.change_password_q);
        subtitleView.setText(R.string.type_in_old_password);
        Drawable passwordIcon;
        // API 21 and later resolve the drawable against the activity theme, while older versions
        // use the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            passwordIcon = getResources().getDrawable(R.drawable.ic_password, getTheme());
        else
            passwordIcon = getResources().getDrawable(R.drawable.ic_password);
        if (passwordIcon != null)
        {
            // mutate gives this drawable its own state, so the colour filter does not tint other
            // users of the same icon resource.
            passwordIcon = passwordIcon.mutate();
            passwordIcon.setColorFilter(Color.parseColor("#46464A"), PorterDuff.Mode.SRC_IN);
        }
        // The rtl flag places the icon on the left edge; otherwise it goes on the right. On API 17
        // and later the relative call below sets the start and end sides with the same choice.
        oldPasswordField.setCompoundDrawablesWithIntrinsicBounds(rtl ? passwordIcon : null, null, rtl ? null : passwordIcon, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            oldPasswordField.setCompoundDrawablesRelativeWithIntrinsicBounds(rtl ? passwordIcon : null, null, rtl ? null : passwordIcon, null);
        }
        oldPasswordField.setHint(R.string.old_password);
        oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordField.setVisibility(View.VISIBLE);
        newPasswordField.setHint(R.string.new_password);
        passwordSeparator.setVisibility(View.VISIBLE);
        confirmPasswordField.setVisibility(View.VISIBLE);
        confirmPasswordField.setHint(R.string.confirm_new_password);
        confirmPasswordSeparator.setVisibility(View.VISIBLE);
        oldPasswordField.requestFocus();
    }


    final void changePassword(final String oldPassword, final String newPassword)
    {
        // The progress overlay shown here is hidden on every path except a token refresh that then
        // retries.
        progressLayout.setVisibility(View.VISIBLE);
        // oldPassword and newPassword are final, so the retry Runnable can resend the same values
        // after a refresh.
        changeTask = new PasswordChangeTask(this, oldPassword, newPassword, new PasswordChangeTask.PasswordChangeListener()
        {
            @Override
            public void onRequestSuccess()
            {
                retryPending = false;
                progressLayout.setVisibility(View.GONE);
                // only replace the stored password when one was saved before
                if (!session.getPassword().isEmpty())
                    session.setPassword(GlobalFunctions.encryptData(newPassword));
                // The success message is broadcast before finish, so it is sent while the activity
                // is still alive.
                sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.password_changed_successfully)));
                finish();
            }

            @Override
            public void onRequestError(String errorCode)
            {
                if (errorCode.equals("UnAuthorized"))
                {
                    // refresh the token once and retry; a second rejection ends the session
                    if (retryPending)
                    {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(ChangePasswordActivity.this);
                    }
                    else
                        AppUtils.refreshToken(ChangePasswordActivity.this, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Set before the retry so that a second "UnAuthorized" takes the
                                // session-expired branch instead of refreshing again.
                                retryPending = true;
                                changePassword(oldPassword, newPassword);
                            }
                        }, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If the refresh fails, only the overlay is hidden, and
                                // retryPending stays false.
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                }
                else
                {
                    retryPending = false;
                    progressLayout.setVisibility(View.GONE);
                    // An empty code shows a generic error, "no_internet" shows nothing here, and
                    // any other code is shown as the message text itself.
                    if (errorCode.isEmpty())
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    else if (!errorCode.equals("no_internet"))
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorCode));
                }
            }
        });
        // The task is kept in changeTask so that onDestroy can cancel it.
        changeTask.execute();
    }
}
