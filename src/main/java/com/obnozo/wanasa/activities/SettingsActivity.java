/*
 * Builds the account settings screen and sends each row's tap to an action: language and password
 * screens, sharing, PIN lock, logout, account deletion and resending the verification email.
 * Switch states are read from AppPreferences, and each switch's change listener writes the new
 * value back, so setChecked calls made elsewhere in the class are stored too. Turning chat backup
 * on chains Google sign-in (request 110), then the write-storage permission, then
 * AppUtils.scheduleDbBackup, and any failure along that path unchecks the switch. initServices
 * creates the Gigya API handle and the response listener that resendVerificationCode uses.
 */
package com.obnozo.wanasa.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.common.ImageLoaderHelper;
import app.dialog.MessageActionDialog.ActionListener;
import app.model.User;
import app.net.task.LogoutTask;
import app.net.task.UserFetchTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.onesignal.OneSignal;

public class SettingsActivity extends ConnectedActivity implements View.OnClickListener {

    // UI references
    View settingsLayout;
    RelativeLayout progressBar, appLanguageLayout, changePassLayout, shareAppLayout, lockAppLayout,
            logoutLayout, resendVerificationLayout, pushNotificationsLayout, chatBackupLayout;
    View resendSeparator;
    CustomTextView appLanguageText, deleteAccountText, appVersionText;
    ImageView actionIcon;
    SwitchCompat pushNotificationsSwitch, chatBackupSwitch;

    // Data holders
    AppPreferences prefs;
    /**
     * One instance is created in initServices and reused for every resend request.
     */
    SettingsResendListener resendListener;
    /**
     * Used in this class only to cancel all scheduled jobs whenever the chat backup switch
     * changes.
     */
    FirebaseJobDispatcher jobDispatcher;

    // Async tasks
    LogoutTask logoutTask;

    // Services
    String fontPath;
    GSAPI gsApi;
    /**
     * Rebuilt on each sign-in attempt; it is null if AppUtils cannot build a client.
     */
    private GoogleSignInClient googleClient;


    /**
     * Looks up every view, loads switch and label state from preferences and registers click
     * handlers; a row that never gets a listener ignores taps.
     */
    private void initViews() {
        // App preferences
        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        prefs = AppPreferences.getInstance(this);
        fontPath = "fonts/" + getString(R.string.regular_font);
        imageOptions = ImageLoaderHelper.createDisplayOptions(0);

        // Main layout
        settingsLayout = findViewById(R.id.rlSettings);

        // Progress bar
        progressBar = findViewById(R.id.progressBar);
        // onClick has no case for the overlay, but setting a listener makes it clickable, so taps
        // made while it is shown don't reach the rows underneath.
        progressBar.setOnClickListener(this);

        // Top-bar
        actionIcon = findViewById(R.id.ivActionIcon);
        actionIcon.setVisibility(View.GONE);

        // App language
        appLanguageLayout = findViewById(R.id.rlAppLanguage);
        appLanguageLayout.setOnClickListener(this);

        // Push Notifications
        pushNotificationsLayout = findViewById(R.id.rlPushNotifications);
        pushNotificationsLayout.setOnClickListener(this);
        chatBackupLayout = findViewById(R.id.rlChatBackup);
        chatBackupLayout.setOnClickListener(this);
        pushNotificationsSwitch = findViewById(R.id.switchPushNotifications);
        // The stored value is applied before the listener is attached, so loading it doesn't write
        // it back or call OneSignal.
        pushNotificationsSwitch.setChecked(prefs.isPushNotifications());
        pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPushNotifications(isChecked);
                // Keeps the OneSignal subscription in step with the stored flag on every change,
                // including toggles made through the row tap in onClick.
                OneSignal.setSubscription(isChecked);
            }
        });
        //Chat Backup Switch
        chatBackupSwitch = findViewById(R.id.switchChatBackup);

        // Without Play Services the switch is disabled and gets no listener, so later
        // setChecked(false) calls change only how it looks, not the stored preference.
        if (AppUtils.isPlayServicesAvailable(this)) {
            chatBackupSwitch.setChecked(prefs.isChatBackup());
            chatBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.setChatBackup(isChecked);
                    // Every change cancels scheduled jobs; after turning it on, a backup is
                    // scheduled only once sign-in and the permission succeed, in onActivityResult
                    // or onRequestPermissionsResult.
                    jobDispatcher.cancelAll();
                    if (isChecked) {
                        startGoogleSignIn();
                    }
                }
            });
        } else {
            chatBackupSwitch.setEnabled(false);
            chatBackupSwitch.setClickable(false);
        }


        appLanguageText = findViewById(R.id.tvAppLanguage);
        appLanguageText.setText(AppUtils.languageDisplayName(prefs.getLanguage()));
        appVersionText = findViewById(R.id.tvAppVersion);
        // Joins the version label and the version name with a single space.
        appVersionText.setText(String.format("%s %s", getString(R.string.version), GlobalFunctions.getVersionName(this)));

        deleteAccountText = findViewById(R.id.tvDeleteAccount);
        deleteAccountText.setOnClickListener(this);

        // change password
        changePassLayout = findViewById(R.id.rlChangePass);
        changePassLayout.setOnClickListener(this);

        // Share app
        shareAppLayout = findViewById(R.id.rlShareApp);
        shareAppLayout.setOnClickListener(this);

        // Logout
        logoutLayout = findViewById(R.id.rlLogout);
        logoutLayout.setOnClickListener(this);

        // Lock app
        lockAppLayout = findViewById(R.id.rlLockApp);
        lockAppLayout.setOnClickListener(this);

        // Resend Verification
        resendVerificationLayout = findViewById(R.id.rlResendVerification);
        resendSeparator = findViewById(R.id.sepResendVerification);

        // If user is logged in from facebook
        if (prefs.isFromFacebook()) {
            changePassLayout.setVisibility(View.GONE);
            resendVerificationLayout.setVisibility(View.GONE);
            resendSeparator.setVisibility(View.GONE);
        }

        // Check if verified
        if (prefs.isVerified()) {
            // This check runs after the Facebook one, so for an unverified user with a stored id
            // the else branch makes the row visible again.
            resendVerificationLayout.setVisibility(View.GONE);
            resendSeparator.setVisibility(View.GONE);
        } else {
            // Offer resending only when a Gigya id is stored
            if (!GlobalFunctions.decryptData(prefs.getGigyaId()).isEmpty()) {
                resendVerificationLayout.setVisibility(View.VISIBLE);
                resendSeparator.setVisibility(View.VISIBLE);
                // The click handler is set only here, so the row responds to taps only when this
                // branch showed it.
                resendVerificationLayout.setOnClickListener(this);
            }
        }

    }

    /**
     * If no client can be built, the switch is unchecked, which runs its listener and stores
     * false.
     */
    private void startGoogleSignIn() {
        googleClient = AppUtils.getGoogleSignInClient(this);
        if (googleClient != null) {
            // 110 is the request code matched in onActivityResult.
            startActivityForResult(googleClient.getSignInIntent(), 110);
        } else {
            chatBackupSwitch.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only the sign-in request is handled here; other codes, such as 113 from the language
            // row, reach only the superclass handler.
            if (requestCode == 110) {
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the account cached by Google Sign-In rather than the returned intent;
                    // a null account counts as a failed sign-in.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null) {
                        if (AppUtils.hasWriteStoragePermission(this)) {
                            AppUtils.scheduleDbBackup(this);
                        } else {
                            // Scheduling then happens in onRequestPermissionsResult once the user
                            // answers.
                            AppUtils.requestWriteStoragePermission(this);
                        }
                    } else {
                        chatBackupSwitch.setChecked(false);
                    }
                } else {
                    chatBackupSwitch.setChecked(false);
                }
            }
        } catch (Exception e) {
            // Any exception on this path also turns backup off through the switch listener.
            GlobalFunctions.printException(e);
            chatBackupSwitch.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlAppLanguage:
                Intent intent = new Intent(SettingsActivity.this, ChooseLanguageActivity.class);
                startActivityForResult(intent, 113);
                break;

            case R.id.rlPushNotifications:
                // Flipping the switch fires its change listener, so a row tap stores the value and
                // updates OneSignal just like a direct toggle.
                pushNotificationsSwitch.setChecked(!pushNotificationsSwitch.isChecked());
                break;

            case R.id.rlChatBackup:
                if (AppUtils.isPlayServicesAvailable(this)) {
                    // Toggling through the switch reuses its listener, so a row tap starts sign-in
                    // exactly as a direct toggle would.
                    chatBackupSwitch.setChecked(!chatBackupSwitch.isChecked());
                } else {
                    AppUtils.showMessageDialog(this, getString(R.string.outdated_google_play_services),
                            getString(R.string.please_update_google_play_services),
                            getString(R.string.update),
                            getString(R.string.cancel),
                            new ActionListener() {
                                @Override
                                public void onConfirm() {
                                    // Opens the store page for Google Play Services; cancelling
                                    // does nothing.
                                    GlobalFunctions.openURLinBrowser(SettingsActivity.this, "market://details?id=com.google.android.gms");
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                break;

            case R.id.tvDeleteAccount:
                confirmAccountAction(true);
                break;

            case R.id.rlChangePass:
                Intent intentChangePassword = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
                startActivity(intentChangePassword);
                break;

            case R.id.rlShareApp:
                GlobalFunctions.showShareDialog(this, getString(R.string.share_app_msg));
                break;

            case R.id.rlLockApp:
                Intent intentSetPin = new Intent(SettingsActivity.this, SetPinActivity.class);
                intentSetPin.putExtra("from_signup_bundle", false);
                startActivity(intentSetPin);
                break;

            case R.id.rlLogout:
                confirmAccountAction(false);
                break;

            case R.id.rlResendVerification:
                // The stored Gigya id is decrypted and sent as the regToken parameter.
                resendVerificationCode(GlobalFunctions.decryptData(prefs.getGigyaId()));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        initServices();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Profile - Settings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // logoutTask is null unless logoutUser has run; a task that exists is cancelled and
        // detached before the layout's drawables are unbound.
        if (logoutTask != null) {
            logoutTask.cancel(true);
            logoutTask.detach();
        }
        GlobalFunctions.unbindDrawables(settingsLayout, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case AppUtils.REQUEST_WRITE_STORAGE:
                // Check which permissions is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.scheduleDbBackup(SettingsActivity.this);
                } else {
                    chatBackupSwitch.setChecked(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * One yes/no dialog serves both delete (true) and logout (false); only the message text
     * differs.
     */
    private void confirmAccountAction(boolean delete) {
        AppUtils.showMessageDialog(this, getString(R.string.we_ll_miss_you),
                delete ? getString(R.string.are_you_sure_delete_account) :
                        getString(R.string.are_you_sure_logout), getString(R.string.yes),
                getString(R.string.no), new ActionListener() {
                    @Override
                    public void onConfirm() {
                        if (delete) {
                            // Fetch the user before logging out
                            new UserFetchTask(SettingsActivity.this, new UserFetchTask.UserFetchListener() {
                                @Override
                                public void onUserFetched(User user) {
                                    // A successful fetch leads to the same logoutUser call as the
                                    // plain logout path.
                                    logoutUser();
                                }

                                @Override
                                public void onUserFetchError(String error) {
                                    // An empty error shows the generic message, "no_internet"
                                    // shows nothing here, and any other string is broadcast as it
                                    // is.
                                    if (error.isEmpty()) {
                                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                                "msg_bundle", getString(R.string.message_error_occured)));
                                    } else if (!error.equals("no_internet")) {
                                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", error));
                                    }
                                }
                            }).execute();
                        } else {
                            logoutUser();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void logoutUser() {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);
        // The overlay stays visible until the task calls back.
        logoutTask = new LogoutTask(this, new LogoutTask.LogoutCallback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                // Success and failure both hide the overlay and call AppUtils.logout, so the local
                // logout happens whatever the server returns.
                AppUtils.logout(SettingsActivity.this);
            }

            @Override
            public void onFailure(String msg) {
                progressBar.setVisibility(View.GONE);
                AppUtils.logout(SettingsActivity.this);
            }
        });
        logoutTask.execute();
    }

    private void initServices() {
        gsApi = GSAPI.getInstance();
        resendListener = new SettingsResendListener();
    }

    /**
     * Asks Gigya to resend the verification email for the current session
     */
    public void resendVerificationCode(String token) {
        // If building or sending the request throws, the overlay is hidden and a generic error is
        // broadcast; otherwise it stays until SettingsResendListener gets the response.
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("regToken", token);
            gsApi.sendRequest("accounts.resendVerificationCode", params, true, resendListener, null);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Listener Class for Resend Verification Action
     */
    class SettingsResendListener implements GSResponseListener {

        @Override
        public void onGSResponse(String method, GSResponse response, Object context) {
            try {
                // Hidden first, so the overlay clears even if building the message throws.
                progressBar.setVisibility(View.GONE);

                int errorCode = response.getErrorCode();
                response.getErrorDetails();
                String msg = "";

                if (method.equals("accounts.resendVerificationCode")) {
                    // Error code 0 means the resend succeeded; any other code gives the generic
                    // error message.
                    if (errorCode == 0) {
                        msg = getString(R.string.email_verification_sent);
                    } else {
                        msg = getString(R.string.message_error_occured);
                    }
                }
                // Responses for any other method leave msg empty, so nothing is broadcast.
                if (!msg.isEmpty()) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", msg));
                }

            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }

}
