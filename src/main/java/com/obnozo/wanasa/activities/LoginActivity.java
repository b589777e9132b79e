/*
 * Runs the sign-in screen. At start it checks for an app update and for Play services, then routes
 * a saved session to a PIN screen or an automatic login, or reveals the form. An email and
 * password sign-in first checks whether the email is taken, then goes through the Gigya
 * accounts.login call or the app's own LoginTask. Facebook and Twitter sign-in go through Gigya
 * social login, and every Gigya reply reaches one listener that dispatches on the method name.
 * After a LoginTask success it may sync a stored purchase, send an unverified user to signup, or
 * restore a chat database from the Google Drive app folder. navigateOrDefer keeps a step in
 * pendingAction while the app is in the background so onStart can run it later.
 */
package com.obnozo.wanasa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.net.task.EmailCheckTask;
import app.net.task.LoginTask;
import app.net.task.SubscriptionTask;
import app.net.task.VerifyUserTask;
import app.model.User;
import app.model.UserProfile;
import app.dialog.LanguageDialog;
import app.dialog.MessageActionDialog;
import app.common.AppPreferences;
import app.common.AppUtils;

import com.androidadvance.topsnackbar.TSnackbar;
import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.facebook.CallbackManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.madx.updatechecker.lib.UpdateRunnable;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The Gigya singleton and the one listener passed to every Gigya request in this class. Both
     * are set in initGigya, which onCreate runs before initViews.
     */
    GSAPI gigyaApi;
    GigyaResponseListener gigyaListener;
    LoginTask loginTask;
    EmailCheckTask emailCheckTask;
    Handler handler;
    String fontPath, regToken;
    View loginLayout, registerLayout, progressBar, loginForm;
    EditText emailField, passwordField;
    TextView keepLoginText, forgotPassText, signinButton, langText, skipText;
    ImageView facebookButton, twitterButton;
    CheckBox keepLoginCheck;
    AppPreferences appPrefs;
    /**
     * A navigation step held back while the app was in the background: 1 opens main, 2 opens
     * signup, 0 means none. onStart runs it and resets it to 0.
     */
    int pendingAction;
    SubscriptionTask profileSyncTask;
    /**
     * isGigyaNewUser marks a social login that returned no email and is passed to signup. The two
     * dialog flags hold a dialog that was asked for while paused, so onResume can show it.
     * backPressedOnce arms the two-press exit.
     */
    boolean isGigyaNewUser, showLanguageDialog, showWelcomeDialog, backPressedOnce;
    /**
     * The profile parsed from the latest Gigya reply, handed to the signup screen. The listener
     * replaces it with an empty profile at the start of each reply, and goToSignup does the same
     * after starting signup.
     */
    UserProfile user;
    Activity activity;
    AlertDialog updateDialog;
    /**
     * Read from the launch intent, set true by the Facebook button and false by the register and
     * sign-in buttons. It decides whether an unverified user goes to main or signup, and whether a
     * social account whose email exists logs in.
     */
    boolean fromSignup = false;
    private GoogleSignInClient googleSignInClient;
    private DriveClient driveClient;
    private DriveResourceClient driveResourceClient;
    VerifyUserTask verifyUserTask;
    private CallbackManager facebookCallbackManager;
    /**
     * Set false when the email check fails with an error other than already_exists or no_internet.
     * A later successful accounts.login then goes to signup with isGigyaUser set, instead of to
     * main.
     */
    boolean isLoginFlow = true;
    /**
     * loginSucceeded is set by a LoginTask success. It lets accounts.login error 403042 still open
     * the main screen.
     */
    boolean isGigyaUser = false, loginSucceeded = false;
    /**
     * Set when the signup screen returns RESULT_OK, and forwarded to MainActivity as the
     * from_signup_bundle extra.
     */
    boolean signupCompleted = false;

    /**
     * Binds the views and fills the form from preferences. It must run after setContentView, and
     * before onResume and onStart, which read appPrefs, handler and emailField.
     */
    private void initViews() {
        fromSignup = getIntent().getBooleanExtra("from_signup_bundle", false);
        fontPath = "fonts/" + getString(R.string.regular_font);
        appPrefs = AppPreferences.getInstance(this);
        handler = new Handler();
        // With no access token, push delivery is switched off. performLogin switches it back on
        // according to the user's setting.
        if (appPrefs.getAccessToken().isEmpty()) OneSignal.setSubscription(false);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setOnClickListener(this);
        loginLayout = findViewById(R.id.rlLogin);
        loginForm = findViewById(R.id.llLogin);
        registerLayout = findViewById(R.id.llRegisterAccount);
        registerLayout.setOnClickListener(this);
        facebookButton = findViewById(R.id.ivFb);
        facebookButton.setOnClickListener(this);
        twitterButton = findViewById(R.id.ivTw);
        twitterButton.setOnClickListener(this);
        emailField = findViewById(R.id.etEmail);
        emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The saved email is kept encrypted, so it is decrypted before display, and it is only
        // shown for accounts not marked as from Facebook. onResume repeats this check.
        if(!appPrefs.isFromFacebook()) {
            emailField.setText(GlobalFunctions.decryptData(appPrefs.getEmail()));
        } else {
            emailField.setText("");
        }
        // Puts the cursor after the prefilled text.
        emailField.setSelection(emailField.length());
        passwordField = findViewById(R.id.etPassword);
        // Any editor action hides the keyboard, but only the Done action starts a login and
        // consumes the event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                GlobalFunctions.hideKeyboard(LoginActivity.this);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        langText = findViewById(R.id.tvLang);
        String lang = appPrefs.getLanguage();
        // Arabic gets a fixed label. Other codes get their first letter upper-cased, so "en" shows
        // as "En".
        langText.setText(lang.equals("ar") ? "\u0639\u0631" : GlobalFunctions.setUpperCaseFirstChar(lang));
        langText.setOnClickListener(this);
        skipText = findViewById(R.id.tvSkip);
        skipText.setOnClickListener(this);
        forgotPassText = findViewById(R.id.tvForgotPass);
        forgotPassText.setOnClickListener(this);

        keepLoginText = findViewById(R.id.tvKeepLogin);
        keepLoginText.setOnClickListener(this);
        signinButton = findViewById(R.id.btnSignin);
        signinButton.setOnClickListener(this);

        keepLoginCheck = findViewById(R.id.checkKeepLogin);
        // Restores the keep-login box from the saved choice. The tvKeepLogin handler writes it
        // back.
        keepLoginCheck.setChecked(appPrefs.shouldBeChecked());

    }

    /**
     * Clears the pending flag first so onResume will not show the dialog twice. Both answers mark
     * the intro as shown; yes turns the video preference off and the music-only answer turns it
     * on.
     */
    private void showWelcomeDialogIfNeeded() {
        showWelcomeDialog = false;
        AppUtils.showMessageDialog(LoginActivity.this,
                getString(R.string.welcome),
                getString(R.string.meet_new_people_msg),
                getString(R.string.yes),
                getString(R.string.no_here_for_music), new MessageActionDialog.ActionListener() {
                    @Override
                    public void onConfirm() {
                        appPrefs.setIntroShown(true);
                        appPrefs.setShowVideo(false);
                    }

                    @Override
                    public void onCancel() {
                        appPrefs.setIntroShown(true);
                        appPrefs.setShowVideo(true);
                    }
                });
    }

    /**
     * Clears the pending flag before showing. If showing the fragment throws, the form is revealed
     * anyway so the screen is not left without controls.
     */
    private void showLanguageDialog() {
        try {
            showLanguageDialog = false;
            new LanguageDialog().show(getSupportFragmentManager(), "app_lang_frag");
        } catch (Exception ex) {
            setFormVisible(true);
            GlobalFunctions.printException(ex);
        }
    }

    /**
     * The sign-in intent returns to onActivityResult with request code 110, which starts the Drive
     * restore. With no client, the restore is skipped and step 1 (main) runs or is deferred.
     */
    private void startGoogleSignIn() {

        googleSignInClient = AppUtils.getGoogleSignInClient(this);
        if(googleSignInClient != null) {
            startActivityForResult(googleSignInClient.getSignInIntent(), 110);
        } else {
            navigateOrDefer(1);
        }

    }

    /**
     * Runs VerifyUserTask with the spinner shown. Only a success changes state, by marking the
     * user verified in preferences. Callers often navigate right after calling this, so it may
     * finish after the screen has moved on.
     */
    private void verifyUser() {
        progressBar.setVisibility(View.VISIBLE);
        verifyUserTask = new VerifyUserTask(this, new VerifyUserTask.ResultCallback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                appPrefs.setVerified(true);
            }

            @Override
            public void onFailure(String errMsg) {
                progressBar.setVisibility(View.GONE);
            }
        });
        verifyUserTask.execute();
    }

    /**
     * Request codes: 110 is the Google sign-in for the backup restore, 120 is the PIN screen and
     * 121 is the signup screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 110: {
                try {
                    if (resultCode == Activity.RESULT_OK) {

                        // The account is read back from GoogleSignIn, not from the result intent.
                        // Both Drive clients are built from it.
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

                        if(signInAccount != null) {

                            driveClient = Drive.getDriveClient(this, signInAccount);
                            driveResourceClient = Drive.getDriveResourceClient(LoginActivity.this, signInAccount);

                            // The restore writes a database file, so storage permission is needed
                            // first. When it has to be requested, onRequestPermissionsResult
                            // repeats these same three steps on a grant, turning chat backup on
                            // and scheduling it.
                            if(AppUtils.hasWriteStoragePermission(LoginActivity.this)) {
                                requestDriveSync();
                                appPrefs.setChatBackup(true);
                                AppUtils.scheduleDbBackup(this);
                            } else {
                                AppUtils.requestWriteStoragePermission(LoginActivity.this);
                            }

                        } else {
                            // With no account, the user is told the restore failed and continues
                            // only if already logged in.
                            progressBar.setVisibility(View.GONE);
                            sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                            continueIfLoggedIn();
                        }

                    } else {
                        // A cancelled sign-in skips the restore quietly. It continues to main only
                        // when an access token exists.
                        progressBar.setVisibility(View.GONE);
                        continueIfLoggedIn();
                    }

                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                    progressBar.setVisibility(View.GONE);
                }
                break;
            }
            case 120: {
                try {
                    // An accepted PIN logs in again with the saved encrypted credentials, with
                    // keep-login and fromGigya both true.
                    if (resultCode == Activity.RESULT_OK)
                        performLogin(GlobalFunctions.decryptData(appPrefs.getEmail()), GlobalFunctions.decryptData(appPrefs.getPassword()), true, true);
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                    progressBar.setVisibility(View.GONE);
                }
                break;
            }
            case 121: {
                try {
                    // This only records the result. goToMain forwards it to the main screen later.
                    if (resultCode == Activity.RESULT_OK)
                        signupCompleted = true;
                } catch (Exception ex) {
                    GlobalFunctions.printException(ex);
                    progressBar.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The first press arms the flag and shows a toast, and the delayed runnable disarms it after
     * 2000 ms. Only a second press inside that window reaches the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            GlobalFunctions.showToast(LoginActivity.this, getString(R.string.click_once_to_exit));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * The register, Facebook and sign-in buttons clear the stored session first, so data from
     * another account is not carried into the new login. Any exception here is logged and
     * swallowed.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.llRegisterAccount: {
                    appPrefs.clearSession();
                    fromSignup = false;
                    goToSignup();
                    break;
                }
                case R.id.ivFb: {
                    appPrefs.clearSession();
                    // Marking fromSignup true makes checkEmailAvailability log an existing social
                    // account in with its uid. It also makes performLogin send an unverified user
                    // to main, flagged as from Facebook.
                    fromSignup = true;
                    loginWithFacebook();
                    break;
                }
                case R.id.ivTw: {
                    loginWithTwitter();
                    break;
                }
                case R.id.tvKeepLogin: {
                    // The label toggles the box, and the new state is saved right away.
                    keepLoginCheck.setChecked(!keepLoginCheck.isChecked());
                    if (keepLoginCheck.isChecked()) appPrefs.setShouldBeChecked(true);
                    else appPrefs.setShouldBeChecked(false);
                    break;
                }
                case R.id.tvForgotPass: {
                    Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    // Forgot-password opens with the trimmed email already filled in.
                    intent.putExtra("email_bundle", emailField.getText().toString().trim());
                    startActivity(intent);
                    break;
                }
                case R.id.btnSignin: {
                    appPrefs.clearSession();
                    fromSignup = false;
                    attemptLogin();
                    break;
                }
                case R.id.tvLang: {
                    showLanguageDialog();
                    break;
                }
                case R.id.tvSkip: {
                    // Skip clears the user id and opens main without any login.
                    appPrefs.setUserId("");
                    goToMain();
                    break;
                }
            }

        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) { // Not the root of its task: close this instance
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        activity = this;

        // Gigya and the views must be ready before the update check, because its callback can lead
        // to checkPlayServices and routing, which use appPrefs and the views.
        initGigya();

        initViews();

        try {

            // If the checker reports success, the dialog it passes is styled and kept so onDestroy
            // can dismiss it, and no routing happens here. If it reports no success, startup
            // continues with the Play services check.
            UpdateRunnable mUpdateRunnable = new UpdateRunnable(this, new Handler(), new UpdateRunnable.OnUpdateListener() {
                @Override
                public void onUpdateAvailable(boolean success, AlertDialog dialog) {
                    if (success) {
                        if (dialog != null) {
                            updateDialog = dialog;
                            AppUtils.styleDialog(LoginActivity.this, updateDialog, fontPath);
                        }
                    } else {
                        checkPlayServices();
                    }
                }
            });
            // Starts a forced check with the light theme.
            mUpdateRunnable.lightTheme(true).force(true).start();

        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            // If the checker cannot start, startup still proceeds to the Play services check and
            // routing.
            checkPlayServices();
        }

        ((WanasahApp) getApplication()).trackScreen(this, "Android - Login");

    }

    /**
     * Dismisses the update dialog and cancels and detaches the login, sync and email-check tasks,
     * so their callbacks do not reach this destroyed activity. Drawables are unbound before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask.detach();
        }
        if (profileSyncTask != null) {
            profileSyncTask.cancel(true);
            profileSyncTask.detachActivity();
        }
        if (emailCheckTask != null) {
            emailCheckTask.cancel(true);
            emailCheckTask.detachActivity();
        }
        GlobalFunctions.unbindDrawables(loginLayout, this);
        super.onDestroy();
    }

    /**
     * Only the storage request is handled. An empty grantResults counts as a denial, which reports
     * that the restore failed and continues if logged in.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppUtils.REQUEST_WRITE_STORAGE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestDriveSync();
                    appPrefs.setChatBackup(true);
                    AppUtils.scheduleDbBackup(LoginActivity.this);

                } else {
                    progressBar.setVisibility(View.GONE);
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                    continueIfLoggedIn();
                }

                break;
            }
        }

    }

    /**
     * The email field is refreshed on every resume, so credentials saved while another screen was
     * on top show up here. A pending language dialog wins over the welcome dialog, which then
     * waits for a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!appPrefs.isFromFacebook()) {
            emailField.setText(GlobalFunctions.decryptData(appPrefs.getEmail()));
        } else {
            emailField.setText("");
        }
        if (showLanguageDialog) {
            showLanguageDialog();
        } else if (showWelcomeDialog) {
            showWelcomeDialogIfNeeded();
        }
    }

    /**
     * Runs the step deferred by navigateOrDefer, then clears it. A value of 0 does nothing in
     * handleNextStep. Nothing runs while finishing, so a closing instance does not navigate.
     */
    @Override
    protected void onStart() {
        if (!isFinishing()) {
            handleNextStep(pendingAction);
            pendingAction = 0;
        }
        super.onStart();
    }

    /**
     * Shows or hides the form and the language label together. INVISIBLE keeps their layout space,
     * so the screen does not shift when they appear.
     */
    private void setFormVisible(boolean isVisible) {
        loginForm.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        langText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Ends each backup-restore path. It goes to main only when an access token exists; otherwise
     * the user stays here, and the caller has already hidden the spinner.
     */
    private void continueIfLoggedIn() {
        if (!appPrefs.getAccessToken().isEmpty()) navigateOrDefer(1);
    }

    /**
     * Without Play services, the user can open the store page, which also closes this screen, or
     * cancel and continue routing anyway.
     */
    private void checkPlayServices() {
        if (AppUtils.isPlayServicesAvailable(this)) {
            checkSessionAndRoute();
        } else {
            AppUtils.showMessageDialog(LoginActivity.this,
                    getString(R.string.outdated_google_play_services),
                    getString(R.string.please_update_google_play_services),
                    getString(R.string.update),
                    getString(R.string.cancel), new MessageActionDialog.ActionListener() {
                        @Override
                        public void onConfirm() {
                            GlobalFunctions.openURLinBrowser(LoginActivity.this, "market://details?id=com.google.android.gms");
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            checkSessionAndRoute();
                        }
                    });
        }
    }

    /**
     * The new-task and clear-task flags remove this activity from the stack, so Back from main
     * does not return here. The slide direction is mirrored when rtl is set.
     */
    private void goToMain() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_signup_bundle", signupCompleted);
        startActivity(intent);
        overridePendingTransition(rtl ? R.anim.slide_in_left : R.anim.slide_in_right,
                rtl ? R.anim.slide_out_right : R.anim.slide_out_left);

    }

    /**
     * Passes the last Gigya profile and the social flags to signup, whose result returns with code
     * 121. The profile is then replaced by an empty one so a later flow does not reuse it.
     */
    private void goToSignup() {
        Intent intent = new Intent(LoginActivity.this, BotSignupActivity.class);
        intent.putExtra("gigya_user_bundle", user);
        intent.putExtra("is_social_bundle", isGigyaNewUser);
        intent.putExtra("isGigyaUser", isGigyaUser);
        startActivityForResult(intent, 121);
        user = new UserProfile();
    }

    /**
     * Both fields must be non-empty. Only the email is trimmed; the password is used exactly as
     * typed. A valid email goes to checkEmailAvailability with fromLogin true, and each failure is
     * shown through the info broadcast.
     */
    private void attemptLogin() {
        GlobalFunctions.hideKeyboard(this);
        String email = emailField.getText().toString(), pass = passwordField.getText().toString();
        if (!email.isEmpty() && !pass.isEmpty()) {
            if (GlobalFunctions.isEmailValid(email.trim())) {
                checkEmailAvailability(email.trim(), pass, true);
            } else {
                sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", getString(R.string.sorry_cant_do_that_buddy)));
            }
        } else {
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_email_pass_fields_required)));
        }
    }

    private void initGigya() {
        gigyaApi = GSAPI.getInstance();
        gigyaListener = new GigyaResponseListener();
    }

    /**
     * Handles every Gigya reply for this screen, choosing by method name and error code. Each
     * reply first hides the spinner and resets isGigyaNewUser and user. A message collected in
     * toastMsg is broadcast once at the end, and any exception gives the generic error.
     */
    class GigyaResponseListener implements GSResponseListener {

        @Override
        public void onGSResponse(String method, GSResponse response, Object context) {

            try {

                isGigyaNewUser = false;
                progressBar.setVisibility(View.GONE);
                user = new UserProfile();
                int error = response.getErrorCode();
                String errorDetails = response.getErrorDetails();
                String toastMsg = "";

                // accounts.login replies come from loginWithCredentials and gigyaLogin.
                if (method.equals("accounts.login")) {
                    if (error == 0) {

                        // Verification starts alongside navigation; it does not wait for the task
                        // to finish.
                        verifyUser();
                        try {
                            GSObject obj = response.getData();
                            user = UserProfile.fromJson(new JSONObject(obj.toJsonString()));
                            appPrefs.setGigyaUser(obj.toString());
                            // isLoginFlow is false only after an email-check error other than
                            // already_exists or no_internet. In that case the success is treated
                            // as a Gigya account that still needs signup.
                            if(isLoginFlow) {
                                navigateOrDefer(1);
                            } else {
                                isGigyaUser = true;
                                navigateOrDefer(2);
                            }
                        } catch (Exception ex) {
                            toastMsg = getString(R.string.message_error_occured);
                        }

                    } else if (error == 206002) {
                        // On error code 206002, the reply data carries a regToken. The dialog's
                        // resend action passes that token to resendVerificationCode.
                        final String token = response.getData().getString("regToken", "");
                        AppUtils.showMessageDialog(activity,
                                getString(R.string.verify_your_account),
                                getString(R.string.message_check_email_verify_account),
                                getString(R.string.resend),
                                getString(R.string.ok), new MessageActionDialog.ActionListener() {
                                    @Override
                                    public void onConfirm() {
                                        resendVerificationCode(token);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    } else if (error == 403042) {
                        // On error code 403042, main still opens if a LoginTask had already
                        // succeeded in this activity. Otherwise the wrong-credentials message is
                        // shown.
                        if(loginSucceeded) {
                            goToMain();
                        } else {
                            toastMsg = getString(R.string.message_email_pass_incorrect);
                        }
                    }  else {
                        toastMsg = getString(R.string.message_error_occured);
                    }

                } else if (method.equals("login")) {

                    // A login reply comes from the Facebook or Twitter buttons. With no email, the
                    // user goes to signup as a new social user. With an email,
                    // checkEmailAvailability decides, with fromLogin false.
                    if (error == 0) {

                        GSObject obj = response.getData();
                        user = UserProfile.fromJson(new JSONObject(obj.toJsonString()));
                        appPrefs.setGigyaUser(obj.toString());
                        if (user.getEmail().isEmpty()) {
                            isGigyaNewUser = true;
                            verifyUser();
                            navigateOrDefer(2);
                        } else {
                            checkEmailAvailability(user.getEmail(), "", false);
                        }
                    } else if (error == 206001) {
                        // On error code 206001, the regToken is kept in the field and account info
                        // is fetched. That reply is handled below in the same way as a successful
                        // social login.
                        regToken = response.getString("regToken", null);
                        fetchAccountInfo(false);
                    } else if (error == 206002) {
                        final String token = response.getData().getString("regToken", "");
                        // Here the resend offer is an indefinite top snackbar rather than a
                        // dialog.
                        showSnackbar(getString(R.string.message_check_email_verify_account), getString(R.string.resend),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        resendVerificationCode(token);
                                    }
                                }, true);
                    } else {
                        toastMsg = getString(R.string.message_error_occured);
                    }
                } else if (method.equals("accounts.isAvailableLoginID")) {

                    if (error == 0) {
                        // When the flag is absent, the email counts as available. A taken email on
                        // a non-plus account starts verification.
                        boolean isAvailable = response.getData().getBool("isAvailable", true);
                        if(!isAvailable && !appPrefs.isPlus()) {
                            verifyUser();
                        }
                    }

                } else if (method.equals("accounts.resendVerificationCode")) {
                    if (error == 0) {
                        toastMsg = getString(R.string.email_verification_sent);
                    } else {
                        toastMsg = getString(R.string.message_error_occured);
                    }
                } else if (method.equals("accounts.getAccountInfo")) {
                    // Follows the same rules as a successful social login: no email means signup,
                    // otherwise the email check decides.
                    if (error == 0) {
                        GSObject obj = response.getData();
                        user = UserProfile.fromJson(new JSONObject(obj.toJsonString()));
                        appPrefs.setGigyaUser(obj.toString());
                        if (user.getEmail().isEmpty()) {
                            isGigyaNewUser = true;
                            verifyUser();
                            navigateOrDefer(2);
                        } else {
                            checkEmailAvailability(user.getEmail(), "", false);
                        }
                    } else {
                        toastMsg = getString(R.string.message_error_occured);
                    }
                }
                // At most one message is shown per reply.
                if (!toastMsg.isEmpty())
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", toastMsg));

            } catch (Exception ex) {
                GlobalFunctions.printException(ex);
                progressBar.setVisibility(View.GONE);
                sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", getString(R.string.message_error_occured)));
            }
        }
    }

    /**
     * Asks Drive to sync first, so the app folder listing in queryBackupFile is up to date. With
     * no Drive client or a failed sync, the user is told the restore failed and continues only if
     * logged in.
     */
    private void requestDriveSync() {

        if (driveClient != null) {

            driveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    queryBackupFile();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    GlobalFunctions.printException(e);
                    progressBar.setVisibility(View.GONE);
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                    continueIfLoggedIn();
                }
            });

        } else {

            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
            continueIfLoggedIn();
        }


    }

    /**
     * Lists the SQLite files in the Drive app folder and restores the one whose title is "backup_"
     * plus the local database name. For example, if the decrypted saved email has a hashCode of
     * 42, it looks for "backup_wanasah_db_42" and writes the local file "wanasah_db_42". Every
     * ending hides the spinner and calls continueIfLoggedIn.
     */
    private void queryBackupFile() {

        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/x-sqlite3"))
                .build();

        driveResourceClient
                .getAppFolder()
                .addOnCompleteListener(new OnCompleteListener<DriveFolder>() {
                    @Override
                    public void onComplete(@NonNull Task<DriveFolder> task) {
                        // A failed fetch is reported by the failure listener below.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // These listeners are bound to the activity, so they are dropped when it
                        // stops rather than running against a hidden screen.
                        driveResourceClient
                                .queryChildren(task.getResult(), query)
                                .addOnSuccessListener(LoginActivity.this,
                                        new OnSuccessListener<MetadataBuffer>() {
                                            @Override
                                            public void onSuccess(MetadataBuffer metadataBuffer) {

                                                // An empty listing and a listing with no matching
                                                // title both end with the no-backup message.
                                                if(metadataBuffer.getCount() > 0) {

                                                    String path = "wanasah_db_" + GlobalFunctions.decryptData(appPrefs.getEmail()).hashCode();

                                                    // The first file with the matching title is
                                                    // restored. The return after it leaves the loop, so
                                                    // only one restore runs.
                                                    for (Metadata md : metadataBuffer) {
                                                        if(md.getTitle().equals("backup_" + path)) {
                                                            DriveId id = md.getDriveId();
                                                            String ext = md.getFileExtension();
                                                            String mime = md.getMimeType();

                                                            // The continuation runs on the main thread by
                                                            // default, which is why it can touch progressBar
                                                            // directly.
                                                            driveResourceClient.openFile(id.asDriveFile(), DriveFile.MODE_READ_ONLY)
                                                                    .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                                                                        @Override
                                                                        public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                                                                            DriveContents backupContents = task.getResult();

                                                                            try {

                                                                                // The current user database is deleted first, so the
                                                                                // copied file replaces it completely rather than
                                                                                // merging.
                                                                                AppUtils.deleteUserDatabase(getApplicationContext());

                                                                                // The name matches the one performLogin checks with
                                                                                // email.hashCode, so after a restore, the next login
                                                                                // with this email skips the restore.
                                                                                File file = getDatabasePath(path);
                                                                                file.getParentFile().mkdirs();
                                                                                file.createNewFile();
                                                                                try (InputStream inputStream = backupContents.getInputStream();
                                                                                     FileOutputStream outputStream = new FileOutputStream(file)) {
                                                                                    // Copies in 4096-byte chunks and writes only the
                                                                                    // count bytes each read returned, until read reports
                                                                                    // -1 at the end of the stream.
                                                                                    byte[] buffer = new byte[4096];
                                                                                    int count;
                                                                                    while ((count = inputStream.read(buffer)) != -1) {
                                                                                        outputStream.write(buffer, 0, count);
                                                                                    }
                                                                                }
                                                                            } catch (Exception ex) {
                                                                                // A partial copy is dropped, and the user is told.
                                                                                GlobalFunctions.printException(ex);
                                                                                AppUtils.deleteUserDatabase(getApplicationContext());
                                                                                sendBroadcast(new Intent("show_info_msg_broadcast")
                                                                                        .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                                                                            }

                                                                            // The contents are discarded whether or not the copy
                                                                            // worked. The discard task becomes the result of the
                                                                            // chain.
                                                                            Task<Void> discardTask = driveResourceClient.discardContents(backupContents);

                                                                            // Even after a failed copy, the flow continues here,
                                                                            // after the user has been told.
                                                                            progressBar.setVisibility(View.GONE);
                                                                            continueIfLoggedIn();

                                                                            return discardTask;
                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        // Catches a failed open, or an exception thrown out
                                                                        // of the continuation such as the one from
                                                                        // getResult.
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            GlobalFunctions.printException(e);
                                                                            progressBar.setVisibility(View.GONE);
                                                                            sendBroadcast(new Intent("show_info_msg_broadcast")
                                                                                    .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                                                                            continueIfLoggedIn();
                                                                        }
                                                                    });
                                                            return;
                                                        }
                                                    }

                                                    // No backup of this account among the files
                                                    progressBar.setVisibility(View.GONE);
                                                    sendBroadcast(new Intent("show_info_msg_broadcast")
                                                            .putExtra("msg_bundle", getString(R.string.no_backup_found_on_that_account)));
                                                    continueIfLoggedIn();

                                                } else {
                                                    progressBar.setVisibility(View.GONE);
                                                    sendBroadcast(new Intent("show_info_msg_broadcast")
                                                            .putExtra("msg_bundle", getString(R.string.no_backup_found_on_that_account)));
                                                    continueIfLoggedIn();
                                                }

                                            }
                                        })
                                .addOnFailureListener(LoginActivity.this,
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // The listing failed: the user is told the restore
                                                // failed and continues only if logged in.
                                                progressBar.setVisibility(View.GONE);
                                                sendBroadcast(new Intent("show_info_msg_broadcast")
                                                        .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                                                continueIfLoggedIn();
                                            }
                                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressBar.setVisibility(View.GONE);
                        sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle", getString(R.string.could_not_restore_chat_backup)));
                        continueIfLoggedIn();
                    }
                });
    }

    /**
     * After 1000 ms, picks the start screen. With keep-login and a PIN, it opens PinActivity,
     * whose result 120 logs in. With keep-login and no PIN, it logs in automatically only for plus
     * or Facebook accounts with a saved email and password. Otherwise it may show the language or
     * welcome dialog, deferred to onResume while paused, and reveals the form.
     */
    private void checkSessionAndRoute() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appPrefs.isKeepLogin()) {
                    if (!appPrefs.getPin().isEmpty()) {
                        Intent intent = new Intent(LoginActivity.this, PinActivity.class);
                        startActivityForResult(intent, 120);
                        setFormVisible(true);
                    } else {
                        // The stored values are still encrypted here; only their emptiness is
                        // checked before they are decrypted for the login.
                        if (!appPrefs.getEmail().isEmpty() && !appPrefs.getPassword().isEmpty() && (appPrefs.isPlus() || appPrefs.isFromFacebook())) {
                            performLogin(GlobalFunctions.decryptData(appPrefs.getEmail()), GlobalFunctions.decryptData(appPrefs.getPassword()), true, true);
                        } else {
                            setFormVisible(true);
                        }
                    }
                } else if (appPrefs.isFirstLaunch()) {
                    if (!paused) showLanguageDialog();
                    else showLanguageDialog = true;
                    setFormVisible(true);
                } else if (!appPrefs.isIntroShown()) {
                    if (!paused) showWelcomeDialogIfNeeded();
                    else showWelcomeDialog = true;
                    setFormVisible(true);
                } else setFormVisible(true);
            }
        }, 1000);
    }

    /**
     * Starts a Gigya social login in a webview dialog. The reply reaches the listener under the
     * method name "login".
     */
    public void loginWithTwitter() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("provider", "twitter");
            params.put("pendingRegistration", "false");
            gigyaApi.setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
            gigyaApi.login(this, params, gigyaListener, "twitter");
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Replaces any snackbar on screen with a new one at the top of the content root, indefinite
     * when infinite is set. The action dismisses it and posts the runnable to handler, so the
     * runnable runs after the click has been handled.
     */
    private void showSnackbar(String msg, String action, final Runnable onActionClick, boolean infinite) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = TSnackbar.make(findViewById(android.R.id.content), msg, infinite ? TSnackbar.LENGTH_INDEFINITE : TSnackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.parseColor("#EB6536"));
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), fontPath));
        textView.setTextColor(0xFFFFFFFF);
        if (action != null && !action.isEmpty()) {
            snackbar.setActionTextColor(Color.BLACK);
            snackbar.setAction(action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        snackbar.dismiss();
                        if (onActionClick != null) {
                            handler.post(onActionClick);
                        }
                        sendBroadcast(new Intent());
                    } catch (Exception ex) {
                        GlobalFunctions.printException(ex);
                    }
                }
            });
        }
        snackbar.show();
    }

    /**
     * The regToken parameter hides the field of the same name. The reply is handled under
     * accounts.resendVerificationCode, which shows either the sent message or the error.
     */
    public void resendVerificationCode(final String regToken) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("regToken", regToken);
            gigyaApi.sendRequest(
                    "accounts.resendVerificationCode",
                    params,
                    true,
                    gigyaListener,
                    null);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Shows the spinner and sends accounts.login through sendGigyaRequest, so the reply lands in
     * the accounts.login branch.
     */
    private void loginWithCredentials(String loginId, String password) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("loginID", loginId);
            params.put("password", password);
            sendGigyaRequest("accounts.login", params, null);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Sends with a 30000 ms timeout. The callback key becomes the context argument the listener
     * receives, which the listener does not read.
     */
    private void sendGigyaRequest(String action, GSObject params, String callBackPassKey) {
        try {

            gigyaApi.sendRequest(
                    action,
                    params,
                    true,
                    gigyaListener,
                    callBackPassKey, 30000);

        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Facebook sign-in through Gigya in a webview dialog. The reply comes back under the method
     * "login".
     */
    public void loginWithFacebook() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("provider", "facebook");
            params.put("facebookLoginBehavior", "NATIVE_WITH_FALLBACK");
            params.put("pendingRegistration", false);
            gigyaApi.setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
            gigyaApi.login(LoginActivity.this, params, gigyaListener, "facebook");
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    // 1 opens the main screen, 2 the signup screen
    private void handleNextStep(int step) {
        // Any other value, including 0, does nothing, so onStart can call this when no step is
        // pending.
        switch (step) {
            case 1: {
                goToMain();
                break;
            }
            case 2: {
                goToSignup();
                break;
            }
        }
    }

    /**
     * Uses the regToken stored by the listener on error 206001. The reply is handled in the
     * accounts.getAccountInfo branch.
     */
    public void fetchAccountInfo(boolean fromSkip) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("regToken", regToken);
            gigyaApi.sendRequest("accounts.getAccountInfo",
                    params,
                    true,
                    gigyaListener, fromSkip);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Like loginWithCredentials, but shows no spinner and uses the default timeout. performLogin
     * calls it after a LoginTask success for an unverified user, and the accounts.login branch
     * then decides the next screen.
     */
    public void gigyaLogin(String email, String pass) {
        try {
            GSObject params = new GSObject();
            params.put("loginID", email);
            params.put("password", pass);
            gigyaApi.sendRequest("accounts.login", params, true, gigyaListener, null);
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
            progressBar.setVisibility(View.GONE);
            sendBroadcast(new Intent("show_info_msg_broadcast")
                    .putExtra("msg_bundle", getString(R.string.message_error_occured)));
        }
    }

    /**
     * Runs LoginTask against the app's own backend. On success it saves the user and the encrypted
     * credentials, then picks the next step in this order: a stored purchase triggers a sync; an
     * unverified user goes to Gigya, main or signup; a missing local database triggers the Drive
     * restore; otherwise main opens.
     */
    private void performLogin(final String email, final String pass, final boolean keepLogin, final boolean fromGigya) {

        progressBar.setVisibility(View.VISIBLE);
        loginTask = new LoginTask(LoginActivity.this, email, pass, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess(final User user) {
                // Set before the isFinishing check, so it is recorded even when the rest of the
                // callback is skipped.
                loginSucceeded = true;
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    // When the login is for a different account than the saved one, the session is
                    // cleared but the keep-login choice is kept. Scheduled jobs are cancelled so
                    // the previous account's background work does not run.
                    if (!email.equals(GlobalFunctions.decryptData(appPrefs.getEmail()))) {
                        boolean should = appPrefs.shouldBeChecked();
                        appPrefs.clearSession();
                        appPrefs.setKeepLogin(should);
                        appPrefs.setShouldBeChecked(should);
                        new FirebaseJobDispatcher(new GooglePlayDriver(LoginActivity.this)).cancelAll();
                    }
                    appPrefs.saveUser(user);
                    // The credentials are saved encrypted, so the automatic login and the PIN flow
                    // can log in again later.
                    appPrefs.setEmail(GlobalFunctions.encryptData(email));
                    appPrefs.setPassword(GlobalFunctions.encryptData(pass));
                    appPrefs.setKeepLogin(keepLogin);
                    OneSignal.setSubscription(appPrefs.isPushNotifications());

                    JSONObject subscription = appPrefs.getPurchases();
                    if (subscription.length() > 0) {
                        syncProfile(subscription);
                    } else if (!user.isVerified()) {
                        if (fromGigya) {
                            gigyaLogin(email, pass);
                        } else {
                            if(fromSignup) {
                                appPrefs.setFromFacebook(true);
                                goToMain();
                            } else {
                                goToSignup();
                            }
                        }
                    } else if (!getDatabasePath("wanasah_db_" + email.hashCode()).exists()) {
                        startGoogleSignIn();
                    } else {
                        navigateOrDefer(1);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {

                // The form is revealed because the automatic-login paths leave it hidden. An empty
                // message shows the generic error, "no_internet" shows nothing, and any other
                // message is shown as it is.
                setFormVisible(true);
                progressBar.setVisibility(View.GONE);
                if (msg.isEmpty())
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", getString(R.string.message_error_occured)));
                else if (!msg.equals("no_internet"))
                    sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", msg));

            }
        });
        loginTask.execute();
    }

    /**
     * Runs SubscriptionTask on the thread pool executor. On failure it clears the stored purchases
     * and refreshes the token, then sets the plan flags from "type": "plus", in any case, gives
     * plus, and any other value gives premium. A missing type leaves the flags unchanged. Both
     * refresh outcomes and any error go to main.
     */
    private void syncProfile(final JSONObject profile) {
        profileSyncTask = new SubscriptionTask(LoginActivity.this, profile, new SubscriptionTask.SubscriptionListener() {
            @Override
            public void onSubscriptionFailed() {
                appPrefs.setPurchases("");
                AppUtils.refreshToken(LoginActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (profile.has("type") && !profile.isNull("type")) {
                                if (profile.getString("type").equalsIgnoreCase("plus")) {
                                    appPrefs.setPremium(false);
                                    appPrefs.setPlus(true);
                                } else {
                                    appPrefs.setPremium(true);
                                    appPrefs.setPlus(false);
                                }
                            }
                        } catch (Exception ex) {
                            GlobalFunctions.printException(ex);
                        }
                        navigateOrDefer(1);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        navigateOrDefer(1);
                    }
                }, false);
            }

            @Override
            public void onSubscriptionError(String msg) {
                navigateOrDefer(1);
            }
        });
        profileSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When the email is available: from the form, it signs in with Gigya; from social login, it
     * goes to signup. already_exists from the form runs LoginTask with the keep-login box. From
     * social login, it logs in with the uid only when the profile has an email and fromSignup is
     * set. Other errors except no_internet clear isLoginFlow and try accounts.login.
     */
    private void checkEmailAvailability(final String email, final String pass, final boolean fromLogin) {
        progressBar.setVisibility(View.VISIBLE);
        emailCheckTask = new EmailCheckTask(LoginActivity.this, email, new EmailCheckTask.EmailCheckListener() {
            @Override
            public void onEmailAvailable() {
                isLoginFlow = true;
                progressBar.setVisibility(View.GONE);
                if (fromLogin) {
                    loginWithCredentials(email, pass);
                }
                else navigateOrDefer(2);
            }

            @Override
            public void onEmailError(String message) {
                progressBar.setVisibility(View.GONE);
                if (message.equals("already_exists")) {
                    if (fromLogin) {
                        performLogin(email, pass, keepLoginCheck.isChecked(), true);
                    } else {
                        if (user.getEmail().isEmpty() || !fromSignup) {
                            sendBroadcast(new Intent("show_info_msg_broadcast")
                                    .putExtra("msg_bundle", getString(R.string.email_already_exists)));
                        } else {
                            // For a social account, the uid serves as the password. Saving it
                            // encrypted lets the automatic login repeat the same call.
                            performLogin(email, user.getUid(), keepLoginCheck.isChecked(), false);
                            appPrefs.setPassword(GlobalFunctions.encryptData(user.getUid()));
                        }
                    }
                }  else if(!message.equals("no_internet")){
                    isLoginFlow = false;
                    loginWithCredentials(email, pass);
                }
            }
        });
        emailCheckTask.execute();
    }

    // Runs the step now, or keeps it for onStart while the app is in the background
    private void navigateOrDefer(int step) {
        // While the app is in the background, only the latest step is kept, so a second call
        // replaces the first.
        if (GlobalFunctions.isAppIsInBackground(this)) pendingAction = step;
        else handleNextStep(step);
    }

}
