/*
 * Runs a chat-style signup: bot and user bubbles are added to a scrolling list while a Step value
 * moves through EMAIL, PASSWORD, CONFIRM_PASS, BASIC_INFO and LOCK. handleStepAction does whatever
 * the current step needs when the primary button, the secondary button or the Done key is used.
 * Tapping an earlier user bubble rewinds the step and removes that bubble and every later one. The
 * basic-info form and the pin screen are separate activities whose results come back through
 * onActivityResult. From LOCK the flow runs SignUpTask; when the passed profile has no email and
 * the intent was not a social bundle, it then registers with Gigya by chaining initRegistration, a
 * queued register and finalizeRegistration before UpdateSettingsTask and the photo upload, which
 * can open MainActivity. The settings, photo and Gigya-id calls share one reAuthAttempted flag
 * that allows a single token refresh, and most Gigya failures fall back to startProfileSync.
 */
package com.obnozo.wanasa.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.dialog.MessageActionDialog;
import app.model.IndexedImage;
import app.model.User;
import app.model.UserProfile;
import app.net.task.EmailCheckTask;
import app.net.task.ImageUploadTask;
import app.net.task.SignUpTask;
import app.net.task.UpdateProfileTask;
import app.net.task.UpdateSettingsTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomEditText;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BotSignupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Registration token from the accounts.initRegistration response. sendPendingRequest adds it
     * to a queued accounts.register, and the verification dialog's resend sends it. It is set to
     * null on register responses other than 400009 and 206001.
     */
    String regToken;
    /**
     * Empty until a basic-info result sets it to "18 - 30"; startProfileSync sends it with the
     * gender flags and distance.
     */
    String ageRange;
    /**
     * handleStepAction reads this to decide what an action does. It is advanced by the step
     * handlers and by callbacks, and reset when a user bubble is tapped.
     */
    Step step = Step.EMAIL;
    /**
     * Profile passed in the intent, or an empty UserProfile when the extra is absent or has the
     * wrong type. Whether its email is empty picks the starting step, whether BasicInfoActivity
     * receives it, how the password is derived and whether Gigya registration runs.
     */
    UserProfile gigyaUser;
    /**
     * reAuthAttempted is shared by the settings, photo-upload and Gigya-id calls. It is set just
     * before the one retry that follows a token refresh, so a second UnAuthorized shows
     * session-expired instead of refreshing again, and it is reset on success or on other errors.
     * isMale and isFemale always hold opposite values once a basic-info result arrives.
     */
    boolean reAuthAttempted, isMale, isFemale;
    /**
     * Read from the intent, and also set to true when finalizeRegistration succeeds with code 0.
     * It decides the starting step and, together with isNewUser, whether a successful photo upload
     * opens MainActivity.
     */
    boolean isGigyaUser = false;
    boolean isSocialBundle;
    /**
     * Set after signup only when Gigya registration is skipped and isGigyaUser is false. It makes
     * a successful photo upload mark the session with setFromFacebook and open MainActivity.
     */
    boolean isNewUser = false;
    AppPreferences sessionManager;
    String firstName, lastName, gender, nationality, birthDate, email, password;
    int distance;
    /**
     * Becomes true once SignUpTask returns a profile, so later LOCK actions only resync settings
     * instead of signing up again. showCurrentStep sets it back to false when the chat is rewound
     * to EMAIL.
     */
    boolean registered;
    /**
     * Same instance as this; used as the dialog host from inside the Gigya listener.
     */
    Activity selfActivity;
    /**
     * One queued Gigya request: registerAccount stores it here, and sendPendingRequest sends it
     * once initRegistration returns a token, then clears all three fields.
     */
    String pendingMethod = null;
    GSObject pendingParams = null;
    String pendingCustomData = null;
    public enum Step {
        EMAIL, PASSWORD, CONFIRM_PASS, BASIC_INFO, LOCK
    }

    UpdateProfileTask gigyaIdTask;
    /**
     * The email, photo, settings and signup tasks are kept in fields so onDestroy can cancel and
     * detach them.
     */
    SignUpTask registerTask;
    EmailCheckTask emailCheckTask;
    ImageUploadTask photoUploadTask;
    UpdateSettingsTask profileSyncTask;
    /**
     * Prefixed with "fonts/" in initViews and reapplied through SetupTextView after each
     * setInputType call, since password input variations make TextView switch to a monospace
     * typeface.
     */
    String boldFontPath;

    /**
     * Base64 images from the basic-info result, indexed from 0 in the order they were kept;
     * startProfileSync uploads them after a successful settings sync.
     */
    ArrayList<IndexedImage> photos;
    RelativeLayout rootLayout;
    View progressBar;
    RelativeLayout primaryButton;
    TextView primaryButtonText;
    TextView secondaryButton;
    CustomEditText inputField;
    LinearLayout botMessages;
    LinearLayout botButtons;
    ScrollView botScroll;
    LayoutInflater inflater;
    /**
     * Posts the delayed greeting and the delayed scroll-to-bottom on the main thread.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot_signup);

        selfActivity = this;
        // initViews reads the intent extras and binds the views before the delayed greeting runs;
        // initGigya only prepares the API handle and listener that registerAccount uses later.
        initViews();
        initGigya();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored, so backing out of the basic-info form or the pin screen
        // leaves step and the chat unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        try {
            switch (requestCode) {
                // Result of BasicInfoActivity, which the BASIC_INFO step starts.
                case 114:
                    if (data != null) {
                        firstName = data.getStringExtra("firstname_bundle");
                        lastName = data.getStringExtra("lastname_bundle");
                        gender = data.getStringExtra("gender_bundle");
                        nationality = data.getStringExtra("nationality_bundle");
                        birthDate = data.getStringExtra("birthdate_bundle");

                        // Each entry is a URI string. Its path is decoded with
                        // GlobalFunctions.decodeFile(path, 500, 500), base64-encoded, and the
                        // bitmap is recycled. Images whose encoding comes back empty are skipped.
                        // If the extra is missing, the loop throws and the catch below logs it,
                        // leaving the names and gender set but the step unchanged.
                        ArrayList<String> photos = data.getStringArrayListExtra("images_bundle");
                        // 4 is only the initial capacity; more images still fit.
                        this.photos = new ArrayList<>(4);
                        for (String item : photos) {
                            String path = Uri.parse(item).getPath();
                            Bitmap original = GlobalFunctions.decodeFile(path, 500, 500);
                            String encoded = GlobalFunctions.encodeTobase64(original);
                            original.recycle();
                            if (encoded.isEmpty())
                                continue;
                            IndexedImage photo = new IndexedImage();
                            // The index is the position in the kept list, so indices stay
                            // contiguous: if the second of three images fails, the other two get 0
                            // and 1.
                            photo.setIndex(this.photos.size());
                            photo.setSource(encoded);
                            this.photos.add(photo);
                        }
                        // Clears only the received string list; the encoded images stay in
                        // this.photos.
                        photos.clear();

                        // Any gender other than "male", compared case-insensitively, counts as
                        // female. These flags, distance 80 and the range "18 - 30" are what
                        // startProfileSync sends.
                        isFemale = !gender.toLowerCase().equals("male");
                        isMale = !isFemale;
                        distance = 80;
                        ageRange = "18 - 30";

                        // Jumps straight to LOCK. The user bubble is tagged BASIC_INFO, so tapping
                        // it rewinds to the basic-info step and the form can be opened again.
                        step = Step.LOCK;
                        addChatMessage(getString(R.string.basic_info), Step.BASIC_INFO, false);
                        addChatMessage(String.format(getString(R.string.bot_msg_nice_to_meet_you), firstName), Step.BASIC_INFO, true);
                        addChatMessage(getString(R.string.bot_msg_lock_app), Step.BASIC_INFO, true);
                        primaryButtonText.setText(R.string.lock_the_app);
                        // Labelled continue_to_app here and skip in showCurrentStep, but both
                        // labels lead to the same LOCK secondary path in handleStepAction.
                        secondaryButton.setText(R.string.continue_to_app);
                        secondaryButton.setVisibility(View.VISIBLE);
                    }
                    break;
                // SetPinActivity returned OK; the flow continues exactly as the LOCK secondary
                // button would.
                case 115:
                    if (registered) {
                        startProfileSync();
                    } else {
                        startRegistration();
                    }
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each task that was created is cancelled and detached before the views are unbound, so a
        // late callback does not drive this activity's UI.
        if (emailCheckTask != null) {
            emailCheckTask.cancel(true);
            emailCheckTask.detachActivity();
        }

        if (photoUploadTask != null) {
            photoUploadTask.cancel(true);
            photoUploadTask.detach();
        }

        if (profileSyncTask != null) {
            profileSyncTask.cancel(true);
            profileSyncTask.detachActivity();
        }

        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask.detachActivity();
        }

        if (photos != null) {
            photos.clear();
        }

        // The retry paths pass Runnables to AppUtils.refreshToken that call back into this
        // activity, so the refresh is cancelled along with the tasks.
        AppUtils.cancelRefresh();

        GlobalFunctions.unbindDrawables(rootLayout, this);
    }

    @Override
    public void onClick(final View view) {
        try {
            // Only the two buttons have cases. progressBar is also registered with this listener,
            // which makes it clickable: while visible, it takes touches without doing anything.
            switch (view.getId()) {
                case R.id.btnPrimary:
                    handleStepAction(true);
                    break;
                case R.id.btnSecondary:
                    handleStepAction(false);
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }


    private void initViews() {
        sessionManager = AppPreferences.getInstance(this);

        // Both flags default to false when the extras are absent.
        isSocialBundle = getIntent().getBooleanExtra("is_social_bundle", false);
        isGigyaUser = getIntent().getBooleanExtra("isGigyaUser", false);
        try {
            // A wrong type in the extra throws ClassCastException; it is logged and gigyaUser is
            // replaced below as if the extra were missing.
            gigyaUser = (UserProfile) getIntent().getSerializableExtra("gigya_user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        if (gigyaUser == null) {
            gigyaUser = new UserProfile();
        }

        // The profile fields start as empty strings, so later isEmpty, equalsIgnoreCase and split
        // calls have a value even when a step was skipped.
        firstName = "";
        lastName = "";
        gender = "";
        nationality = "";
        birthDate = "";
        password = "";
        email = "";
        distance = 80;
        ageRange = "";
        photos = new ArrayList<>();

        boldFontPath = getString(R.string.bold_font);
        boldFontPath = "fonts/" + boldFontPath;

        handler = new Handler();
        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setOnClickListener(this);

        rootLayout = (RelativeLayout) findViewById(R.id.rlBotSignup);
        // CHANGING transitions animate size changes inside the root, such as when the input field
        // or a button is hidden or shown.
        LayoutTransition rootTransition = new LayoutTransition();
        rootTransition.enableTransitionType(LayoutTransition.CHANGING);
        rootLayout.setLayoutTransition(rootTransition);

        botMessages = (LinearLayout) findViewById(R.id.llBot);

        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        // Each time an add or remove animation in the message list ends, a scroll is posted 100 ms
        // later so the newest bubble comes into view.
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                try {
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                botScroll.smoothScrollTo(0, botScroll.getBottom());
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        botMessages.setLayoutTransition(transition);

        // botScroll is looked up after the transition listener is built. That works because the
        // listener reads the field only when a transition ends.
        botScroll = (ScrollView) findViewById(R.id.svBot);
        botButtons = (LinearLayout) findViewById(R.id.llBotButtons);

        primaryButton = (RelativeLayout) findViewById(R.id.btnPrimary);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setOnClickListener(this);
        primaryButtonText = (TextView) findViewById(R.id.tvBtnPrimary);

        secondaryButton = (TextView) findViewById(R.id.btnSecondary);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(this);

        inputField = (CustomEditText) findViewById(R.id.etInput);
        // The keyboard is hidden on any editor action, but only IME_ACTION_DONE advances the step;
        // returning true consumes the action.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                GlobalFunctions.hideKeyboard(BotSignupActivity.this);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleStepAction(true);
                    return true;
                }
                return false;
            }
        });

        // The greeting is posted 200 ms after setup. With a prefilled profile email, the email
        // step is skipped: a non-Gigya profile jumps to BASIC_INFO and never types a password,
        // because startRegistration derives one under the same condition; a Gigya profile goes to
        // PASSWORD. Either way the address is echoed as a user bubble tagged EMAIL.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addChatMessage(getString(R.string.bot_msg_hello), Step.EMAIL, true);
                addChatMessage(getString(R.string.bot_msg_lets_start_email), Step.EMAIL, true);
                if (!gigyaUser.getEmail().isEmpty() && !isGigyaUser) {
                    email = gigyaUser.getEmail();
                    step = Step.BASIC_INFO;
                    addChatMessage(email, Step.EMAIL, false);

                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    inputField.setHint(getString(R.string.password));
                    GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                } else if (!gigyaUser.getEmail().isEmpty() && isGigyaUser) {
                    email = gigyaUser.getEmail();
                    step = Step.PASSWORD;
                    addChatMessage(email, Step.EMAIL, false);
                    addChatMessage(getString(R.string.bot_msg_set_password), Step.EMAIL, true);

                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    inputField.setHint(getString(R.string.password));
                    GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                }
                // Lays out the controls for whichever step was chosen; for BASIC_INFO this hides
                // the input field configured just above.
                showCurrentStep();
                botButtons.setVisibility(View.VISIBLE);
            }
        }, 200);

        ((WanasahApp) getApplication()).trackScreen(this, "Android - Signup");
    }

    /**
     * primaryAction is true for the primary button and the Done key and false for the secondary
     * button. Only LOCK treats the two differently.
     */
    private void handleStepAction(boolean primaryAction) {
        String value;
        switch (step) {
            case EMAIL:
                // The email is trimmed, but the password values below are not, so leading or
                // trailing spaces count toward the eight-character minimum and must match on
                // confirmation.
                value = inputField.getText().toString().trim();
                if (!value.isEmpty()) {
                    if (GlobalFunctions.isEmailValid(value)) {
                        // The step only advances once the availability check calls back. Errors
                        // here go to the show_info_msg_broadcast receiver as msg_bundle text.
                        checkEmailAvailability(value);
                    } else {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.message_invalid_email)));
                    }
                } else {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.message_email_required)));
                }
                break;
            case PASSWORD:
                value = inputField.getText().toString();
                if (!value.isEmpty()) {
                    // Eight characters is the minimum, e.g. a seven-character value is refused and
                    // the step stays PASSWORD.
                    if (value.length() >= 8) {
                        password = value;

                        step = Step.CONFIRM_PASS;
                        // The bubble is the same bullet string whatever the password length, so
                        // the chat never shows the length.
                        addChatMessage(GlobalFunctions.generateSymbolString("•", 15), Step.PASSWORD, false);
                        addChatMessage(getString(R.string.bot_msg_double_check_password), Step.PASSWORD, true);

                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        inputField.setHint(getString(R.string.confirm_password));
                        GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);

                        // The field is emptied and focused so the confirmation starts blank.
                        inputField.setText("");
                        inputField.requestFocus();
                    } else {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.message_password_8_min_chars)));
                    }
                } else {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.message_password_required)));
                }
                break;
            case CONFIRM_PASS:
                value = inputField.getText().toString();
                if (!value.isEmpty()) {
                    // Exact, case-sensitive match with the first entry. A mismatch shakes the
                    // field and keeps CONFIRM_PASS.
                    if (value.equals(password)) {
                        step = Step.BASIC_INFO;
                        addChatMessage(GlobalFunctions.generateSymbolString("•", 15), Step.CONFIRM_PASS, false);
                        addChatMessage(getString(R.string.bot_msg_login_info_set), Step.CONFIRM_PASS, true);
                        addChatMessage(getString(R.string.bot_msg_move_to_basic_info), Step.CONFIRM_PASS, true);
                        // The input is hidden; the next primary action opens the basic-info form.
                        inputField.setVisibility(View.GONE);
                        inputField.setText("");
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButtonText.setText(getString(R.string.basic_info));
                    } else {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", getString(R.string.message_passwords_do_not_match)));
                        Animation shakeAnimation =
                                AnimationUtils.loadAnimation(this, R.anim.shake);
                        inputField.startAnimation(shakeAnimation);
                    }
                } else {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.message_confirm_password)));
                }
                break;
            case BASIC_INFO:
                Intent intent = new Intent(this, BasicInfoActivity.class);
                // && binds tighter than ||, so the profile is passed when the typed email matches
                // its email ignoring case, or when it has no email and came as a social bundle.
                // For example, a non-social profile with an empty email that does not match the
                // typed email is not passed.
                if (email.equalsIgnoreCase(gigyaUser.getEmail())
                        || gigyaUser.getEmail().isEmpty() && isSocialBundle)
                    intent.putExtra("gigya_user_bundle", gigyaUser);
                startActivityForResult(intent, 114);
                break;
            case LOCK:
                // The primary action asks for a pin first, with request code 115. The secondary
                // action skips the pin. registered routes a repeat after a failed sync to a resync
                // instead of a second signup.
                if (primaryAction) {
                    startActivityForResult(new Intent(this, SetPinActivity.class), 115);
                } else {
                    if (registered) {
                        startProfileSync();
                    } else {
                        startRegistration();
                    }
                }
                break;
        }
    }

    /**
     * Resets the controls for the current step at start and after a rewind; the typed text is
     * always cleared first.
     */
    private void showCurrentStep() {
        inputField.setText("");
        switch (step) {
            case EMAIL:
                // Only a rewind to EMAIL clears registered, so a new address leads to a fresh
                // signup.
                registered = false;
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                inputField.setVisibility(View.VISIBLE);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                inputField.setHint(getString(R.string.email));
                GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                break;
            case PASSWORD:
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                inputField.setVisibility(View.VISIBLE);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputField.setHint(getString(R.string.password));
                GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                break;
            case CONFIRM_PASS:
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                inputField.setVisibility(View.VISIBLE);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputField.setHint(getString(R.string.confirm_password));
                GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                break;
            case BASIC_INFO:
                primaryButton.setVisibility(View.VISIBLE);
                primaryButtonText.setText(getString(R.string.basic_info));
                secondaryButton.setVisibility(View.GONE);
                inputField.setVisibility(View.GONE);
                break;
            case LOCK:
                primaryButtonText.setText(R.string.lock_the_app);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.skip);
                secondaryButton.setVisibility(View.VISIBLE);
                inputField.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the progress bar, but starts a check only when none is in progress; a second submit
     * during a check leaves the bar up and sends nothing.
     */
    private void checkEmailAvailability(final String address) {
        progressBar.setVisibility(View.VISIBLE);
        if (emailCheckTask == null || !emailCheckTask.inProgress) {
            emailCheckTask = new EmailCheckTask(this, address, new EmailCheckTask.EmailCheckListener() {
                @Override
                public void onEmailAvailable() {
                    progressBar.setVisibility(View.GONE);
                    // The address is saved only after the server accepts it, and it is echoed as a
                    // user bubble tagged EMAIL so it can be edited by tapping.
                    email = address;
                    step = Step.PASSWORD;
                    addChatMessage(address, Step.EMAIL, false);
                    addChatMessage(getString(R.string.bot_msg_set_password), Step.EMAIL, true);

                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    inputField.setHint(getString(R.string.password));
                    GlobalFunctions.SetupTextView(inputField, BotSignupActivity.this, boldFontPath);
                    inputField.setText("");
                    inputField.requestFocus();
                }

                @Override
                public void onEmailError(String errorMessage) {
                    progressBar.setVisibility(View.GONE);
                    // The codes are matched as literal strings. Any other code, including an empty
                    // one, shows the generic error, and no_internet shows nothing here. The step
                    // stays EMAIL.
                    if (errorMessage.equals("already_exists")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                                getString(R.string.email_already_exists)));
                    } else if (!errorMessage.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                                getString(R.string.message_error_occured)));
                    }
                }
            });
            emailCheckTask.execute();
        }
    }

    /**
     * Uploads the images in "update" mode. On success, only new or Gigya users are sent to
     * MainActivity; others just see the progress bar hidden. Errors other than UnAuthorized still
     * open MainActivity after any message.
     */
    private void uploadPhotos(final ArrayList<IndexedImage> list) {
        progressBar.setVisibility(View.VISIBLE);
        photoUploadTask = new ImageUploadTask(this, list, "update", new ImageUploadTask.ImageUploadCallback() {
            @Override
            public void onSuccess(User sessionUser) {
                reAuthAttempted = false;
                progressBar.setVisibility(View.GONE);
                if (isNewUser || isGigyaUser) {
                    if (isNewUser) {
                        sessionManager.setFromFacebook(true);
                    }
                    goToMainActivity();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // First UnAuthorized: refresh the token and retry with the same list, marking the
                // retry. A second UnAuthorized, while still marked, shows session-expired.
                if (errorMessage.equals("UnAuthorized")) {
                    if (reAuthAttempted) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(BotSignupActivity.this);
                    } else {
                        AppUtils.refreshToken(BotSignupActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        reAuthAttempted = true;
                                        uploadPhotos(list);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                },
                                true);
                    }
                } else {
                    reAuthAttempted = false;
                    progressBar.setVisibility(View.GONE);
                    // An empty error shows the generic message, no_internet shows nothing, and any
                    // other text is shown as it is.
                    if (errorMessage.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                                getString(R.string.message_error_occured)));
                    } else if (!errorMessage.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                                errorMessage));
                    }
                    goToMainActivity();
                }
            }
        });
        photoUploadTask.execute();
    }

    /**
     * Sends the gender flags, distance and age range. Success chains into uploadPhotos with the
     * stored images. On a non-auth error, the flow stops after a message and the LOCK action can
     * run it again, since registered is already true.
     */
    private void startProfileSync() {
        progressBar.setVisibility(View.VISIBLE);
        profileSyncTask = new UpdateSettingsTask(this, isFemale, isMale,
                distance, ageRange, new UpdateSettingsTask.UpdateSettingsListener() {
            @Override
            public void onSuccess() {
                reAuthAttempted = false;
                progressBar.setVisibility(View.GONE);
                uploadPhotos(photos);
            }

            @Override
            public void onError(String errorMessage) {
                if (errorMessage.equals("UnAuthorized")) {
                    if (reAuthAttempted) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(BotSignupActivity.this);
                    } else {
                        // The same single-refresh rule as in uploadPhotos: the token is refreshed
                        // once, and the retry calls startProfileSync again.
                        AppUtils.refreshToken(BotSignupActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        reAuthAttempted = true;
                                        startProfileSync();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                },
                                true);
                    }
                } else {
                    reAuthAttempted = false;
                    progressBar.setVisibility(View.GONE);
                    if (errorMessage.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                                getString(R.string.message_error_occured)));
                    } else if (!errorMessage.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                "msg_bundle", errorMessage));
                    }
                }
            }
        });
        profileSyncTask.execute();
    }

    private void startRegistration() {
        progressBar.setVisibility(View.VISIBLE);
        // hasPass tells SignUpTask whether the password was derived. That is the case when the
        // profile has an email and is not a Gigya user, the path that skipped the password steps:
        // the user id is used when non-empty, otherwise the uid, for example a profile with no
        // user id but a uid sends the uid.
        boolean hasPass = false;
        if (!gigyaUser.getEmail().isEmpty() && !isGigyaUser) {
            if (gigyaUser.getUserId() != null && !gigyaUser.getUserId().isEmpty()) {
                password = gigyaUser.getUserId();
                hasPass = true;
            } else if (gigyaUser.getUid() != null && !gigyaUser.getUid().isEmpty()) {
                password = gigyaUser.getUid();
                hasPass = true;
            }
        }
        registerTask = new SignUpTask(this,
                gigyaUser.getUid(), firstName, lastName, email, password, birthDate, nationality, gender,
                "", hasPass, new SignUpTask.SignUpListener() {
            @Override
            public void onProfileReceived(User user) {
                // Runs when the account exists on the server: notifications are subscribed,
                // registered is set, and the old session is replaced by this user.
                OneSignal.setSubscription(true);
                progressBar.setVisibility(View.GONE);
                registered = true;

                // keep the saved pin
                String pin = sessionManager.getPin();

                // delete old data
                sessionManager.clearSession();
                // Jobs scheduled for the previous session are cancelled along with its stored
                // data.
                new FirebaseJobDispatcher(new GooglePlayDriver(BotSignupActivity.this)).cancelAll();

                // save user
                sessionManager.saveUser(user);
                sessionManager.setPin(pin);
                // The email and password are stored only in encrypted form through
                // GlobalFunctions.encryptData.
                sessionManager.setEmail(GlobalFunctions.encryptData(email));
                sessionManager.setPassword(GlobalFunctions.encryptData(password));
                sessionManager.setKeepLogin(true);

                // not from a social login: register the account at Gigya
                if (gigyaUser.getEmail().isEmpty() && !isSocialBundle){
                    // Splits a name for Gigya. With an empty lastName, the first word of firstName
                    // becomes the first name and the remaining words are joined without spaces,
                    // e.g. "Sara Al Amin" gives "Sara" and "AlAmin". Otherwise lastName itself is
                    // split the same way, e.g. "Al Amin" gives "Al" and "Amin". A one-word name
                    // leaves lastname empty, so it falls back to firstName, e.g. "Sara" gives
                    // "Sara" and "Sara".
                    String firstname = "";
                    StringBuilder lastname = new StringBuilder();
                    try {
                        if (lastName.isEmpty()){
                            String[] parts = firstName.split(" ");
                            if (parts.length > 0) {
                                firstname = parts[0];
                                for (int i = 1; i < parts.length; i++) {
                                    lastname.append(parts[i]);
                                }
                            }
                        } else {
                            String[] parts = lastName.split(" ");
                            if (parts.length > 0) {
                                firstname = parts[0];
                                for (int i = 1; i < parts.length; i++) {
                                    lastname.append(parts[i]);
                                }
                            }
                        }

                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    if (firstname.isEmpty())
                        firstname = firstName;
                    if (lastname.length() == 0)
                        lastname.append(firstName);

                    // birthDate is parsed with the pattern dd MMM yyyy, e.g. "05 Mar 1990" gives
                    // day "5", month "3" (Calendar months start at 0, hence the +1) and year
                    // "1990".
                    Date date = GlobalFunctions.convertStringToDate(birthDate, "dd MMM yyyy");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    String birthDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                    String birthMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    String birthYear = String.valueOf(calendar.get(Calendar.YEAR));

                    // Gender is "m" only for "Male" in any case, otherwise "f"; newsletter and
                    // promotion are both sent as true. registerAccount only queues the request,
                    // and it goes out after initRegistration returns a token.
                    registerAccount(firstname, lastname.toString(), email, password,
                            gender.equalsIgnoreCase("Male") ? "m" : "f", birthDay, birthMonth, birthYear, nationality,
                            true, true);
                } else {
                    // A social or prefilled-email profile skips Gigya registration. Only a
                    // non-Gigya one is flagged new, which later makes uploadPhotos mark the
                    // session with setFromFacebook and open MainActivity.
                    if (!isGigyaUser)
                        isNewUser = true;
                    startProfileSync();
                }
            }

            @Override
            public void onSignUpError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                // registered stays false on any error, so the LOCK action tries the signup again.
                // UnAuthorized is not retried here; the activity closes after its message.
                if (errorMessage.isEmpty()) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                            getString(R.string.message_error_occured)));
                } else if (errorMessage.equals("UnAuthorized")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", getString(R.string.please_try_login_again)));
                    finish();
                } else if (!errorMessage.equals("no_internet")) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                            "msg_bundle", errorMessage));
                }
            }
        });
        registerTask.execute();
    }

    /**
     * Bot bubbles are plain text. User bubbles are tagged with the step that produced them, and
     * tapping one sets step back to that tag and removes, from the list, the child holding the
     * bubble and every child after it. For example, with five children, tapping the one at index 2
     * removes indices 2 to 4, and showCurrentStep then redraws that step's controls. The typed
     * values already stored are kept.
     */
    private void addChatMessage(String message, Step messageStep, boolean isBotMessage) {
        View view;
        if (isBotMessage) {
            view = inflater.inflate(R.layout.bot_message_item, botMessages, false);
            TextView tvMessage = (TextView) view.findViewById(R.id.tvBotMsg);
            tvMessage.setText(message);
        } else {
            view = inflater.inflate(R.layout.bot_user_message_item, botMessages, false);
            TextView tvMessage = (TextView) view.findViewById(R.id.tvBotUserMsg);
            RelativeLayout rlMessage = (RelativeLayout) view.findViewById(R.id.rlBotUsrMsg);
            if (messageStep != null) {
                rlMessage.setTag(messageStep);
                rlMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (view.getTag() != null && view.getTag() instanceof Step) {
                                step = (Step) view.getTag();
                                int start = botMessages.indexOfChild((View) view.getParent());
                                botMessages.removeViews(start, botMessages.getChildCount() - start);
                                showCurrentStep();
                            }
                        } catch (Exception e) {
                            GlobalFunctions.printException(e);
                        }
                    }
                });
            }
            tvMessage.setText(message);
        }
        botMessages.addView(view);
    }


    /**
     * Sends the Gigya id through an UpdateProfileTask with empty profile fields and stores the
     * returned Gigya id encrypted. It uses the same single-retry rule on UnAuthorized.
     */
    final void updateGigyaId(final String gigyaId) {
        // Blank profile fields and a null argument go with the Gigya id; on success, the id
        // returned in the user object is what gets stored.
        progressBar.setVisibility(View.VISIBLE);
        gigyaIdTask = new UpdateProfileTask(this, "", "", "", "", "",
                null, gigyaId, new UpdateProfileTask.UpdateProfileListener() {
            @Override
            public void onSuccess(User updatedUser) {
                reAuthAttempted = false;
                progressBar.setVisibility(View.GONE);
                sessionManager.setGigyaId(GlobalFunctions.encryptData(updatedUser.getGigyaId()));
            }

            @Override
            public void onError(String errorMessage) {
                if (errorMessage.equals("UnAuthorized")) {
                    if (reAuthAttempted) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(BotSignupActivity.this);
                    } else {
                        // One refresh, then a marked retry with the same id; a second UnAuthorized
                        // shows session-expired.
                        AppUtils.refreshToken(BotSignupActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        reAuthAttempted = true;
                                        updateGigyaId(gigyaId);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                },
                                true);
                    }
                } else {
                    // Other errors only hide the progress bar; the registration flow does not wait
                    // on this call.
                    reAuthAttempted = false;
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        gigyaIdTask.execute();
    }


    private void initGigya() {
        gsApi = GSAPI.getInstance();
        gigyaListener = new GigyaResponseListener();
    }

    /**
     * Every Gigya call goes through here, and all responses arrive at gigyaListener. If sending
     * throws, the Gigya path is dropped and startProfileSync carries the local flow on, the same
     * fallback used throughout the Gigya code.
     */
    private void sendGigyaRequest(String method, GSObject params, String customData) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            gsApi.sendRequest(method, params, true, gigyaListener, customData);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            progressBar.setVisibility(View.GONE);
            startProfileSync();
        }
    }

    /**
     * Only stores the request. It waits for a regToken, because sendPendingRequest adds that token
     * before a register call goes out.
     */
    private void queuePendingRequest(String pendingMethod, GSObject pendingParams, String pendingCustomData) {
        try {
            this.pendingMethod = pendingMethod;
            this.pendingParams = pendingParams;
            this.pendingCustomData = pendingCustomData;
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            progressBar.setVisibility(View.GONE);
            startProfileSync();
        }
    }

    /**
     * Sends the queued request once, with the token added for accounts.register, then clears the
     * queue. sendGigyaRequest catches its own exceptions, so the clearing still runs when sending
     * fails.
     */
    private void sendPendingRequest() {
        try {
            if (pendingMethod != null) {
                if (pendingMethod.equals("accounts.register")) {
                    pendingParams.put("regToken", regToken);
                }
                sendGigyaRequest(pendingMethod, pendingParams, pendingCustomData);
                pendingMethod = null;
                pendingParams = null;
                pendingCustomData = null;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            progressBar.setVisibility(View.GONE);
            startProfileSync();
        }
    }

    GSAPI gsApi;
    GigyaResponseListener gigyaListener;

    class GigyaResponseListener implements GSResponseListener {

        @Override
        public void onGSResponse(String method, GSResponse response, Object context) {
            try {
                // The progress bar is hidden for every response before the method name picks the
                // branch.
                progressBar.setVisibility(View.GONE);

                int errorCode = response.getErrorCode();
                response.getErrorDetails();
                String errorMessage = "";
                String emailValidationMessage = "";

                // A successful init with a non-empty token sends the queued register. A failed
                // init or an empty token skips Gigya and syncs the profile.
                if (method.equals("accounts.initRegistration")) {
                    if (errorCode == 0) {
                        regToken = response.getString("regToken", "");
                        if (regToken != null && regToken.length() > 0) {
                            sendPendingRequest();
                        } else {
                            startProfileSync();
                        }
                    } else {
                        startProfileSync();
                    }
                } else if (method.equals("accounts.register")) {
                    // Each Gigya error code is handled as it stands. Code 400009 opens
                    // MainActivity at once. Code 206001 stores the response's regToken, encrypted,
                    // as the Gigya id and passes it to both updateGigyaId and
                    // finalizeRegistration. Any other code clears regToken and falls through to
                    // the validation check.
                    if (errorCode == 400009) {
                        goToMainActivity();
                        return;
                    } else if (errorCode == 206001) {
                        String gigyaId = response.getString("regToken", "");
                        if (!gigyaId.isEmpty()) {
                            sessionManager.setGigyaId(GlobalFunctions.encryptData(gigyaId));
                            updateGigyaId(gigyaId);
                        }
                        finalizeRegistration(gigyaId);
                        return;
                    } else {
                        // Only the first validation error's message is checked. "email already
                        // exists" continues to profile sync, while any other validation message
                        // stops here with the progress bar hidden and no message. A response
                        // without validationErrors also continues to profile sync.
                        regToken = null;
                        GSObject data = response.getData();
                        if (data != null && data.containsKey("validationErrors")) {
                            emailValidationMessage = response.getData().getArray(
                                    "validationErrors").getObject(0).getString("message");
                            if (emailValidationMessage != null
                                    && emailValidationMessage.equals("email already exists")) {

                                startProfileSync();
                            }
                        } else {
                            startProfileSync();
                        }
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                } else if (method.equals("accounts.finalizeRegistration")) {
                    // 206002 means verification is pending: a dialog is shown and the message
                    // below is broadcast as well.
                    if (errorCode == 206002) {
                        errorMessage = getString(R.string.message_check_email_verify_account);

                        AppUtils.showMessageDialog(selfActivity,
                                getString(R.string.email_verification),
                                getString(R.string.a_verification_pin_has_been_sent_to_your_email),
                                getString(R.string.resend),
                                getString(R.string.cancel),
                                new MessageActionDialog.ActionListener() {
                                    // Both choices end on LoginActivity with the email filled in.
                                    // Resend first sends the registration's regToken.
                                    @Override
                                    public void onConfirm() {
                                        try {
                                            GSObject params = new GSObject();
                                            params.put("regToken", regToken);
                                            // Resend goes through the same listener. Its response
                                            // has no branch above, so it only hides the progress
                                            // bar.
                                            gsApi.sendRequest("accounts.resendVerificationCode", params, true, gigyaListener, null);
                                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                                    "msg_bundle", getString(R.string.email_verification_sent)));
                                        } catch (Exception e) {
                                            GlobalFunctions.printException(e);
                                            progressBar.setVisibility(View.GONE);
                                            sendBroadcast(new Intent("show_info_msg_broadcast").putExtra(
                                                    "msg_bundle", getString(R.string.message_error_occured)));
                                        }

                                        Intent intent = new Intent(BotSignupActivity.this, LoginActivity.class);
                                        intent.putExtra("emailAfterSignUp", email);
                                        intent.putExtra("from_signup_bundle", true);
                                        startActivity(intent);
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        Intent intent = new Intent(BotSignupActivity.this, LoginActivity.class);
                                        intent.putExtra("emailAfterSignUp", email);
                                        intent.putExtra("from_signup_bundle", true);
                                        startActivity(intent);
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                    } else if (errorCode == 0) {
                        // Registered with no verification pending: the account is a Gigya user
                        // now, so uploadPhotos opens MainActivity.
                        isGigyaUser = true;
                    }
                    // Runs for every finalizeRegistration response, including 206002 while the
                    // verification dialog is open.
                    startProfileSync();
                }

                // Only the 206002 branch sets errorMessage, so other responses broadcast nothing
                // here.
                if (!errorMessage.isEmpty()) {
                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                            errorMessage));
                }
            } catch (Exception e) {
                // A malformed response or any other exception in handling drops the Gigya path and
                // continues with the profile sync.
                GlobalFunctions.printException(e);
                progressBar.setVisibility(View.GONE);
                startProfileSync();
            }
        }
    }

    /**
     * Builds the register request with profile and data objects. Flags are sent as the strings
     * "true" and "false", and lang is "ar". The request is queued, and then initRegistration asks
     * for the token it needs; if building fails, the flow continues with the profile sync.
     */
    public void registerAccount(String firstName, String lastName, String email, String password,
                                String gender, String birthday, String birthmonth, String birthyear, String country,
                                boolean newsletter, boolean promotion) {
        try {
            GSObject profileObj = new GSObject();
            profileObj.put("firstName", firstName);
            profileObj.put("lastName", lastName);
            profileObj.put("gender", gender);
            profileObj.put("birthDay", birthday);
            profileObj.put("birthMonth", birthmonth);
            profileObj.put("birthYear", birthyear);
            profileObj.put("country", country);
            GSObject dataObj = new GSObject();
            dataObj.put("terms", "true");
            dataObj.put("newsletters", newsletter ? "true" : "false");
            dataObj.put("promotion", promotion ? "true" : "false");
            dataObj.put("registrationOrigin", "net.example.app");
            dataObj.put("registrationUsage", "net.example.app");
            GSObject params = new GSObject();
            params.put("email", email);
            params.put("password", password);
            params.put("profile", profileObj);
            params.put("data", dataObj);
            params.put("lang", "ar");
            queuePendingRequest("accounts.register", params, null);
            initRegistration();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            progressBar.setVisibility(View.GONE);
            startProfileSync();
        }
    }

    private void initRegistration() {
        // No params; the only use of the response is the regToken that releases the queued
        // register.
        sendGigyaRequest("accounts.initRegistration", null, null);
    }

    /**
     * The token comes from the 206001 register response and is sent as regToken; its response goes
     * through the finalizeRegistration branch of the listener.
     */
    private void finalizeRegistration(final String regToken) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            GSObject params = new GSObject();
            params.put("regToken", regToken);
            sendGigyaRequest("accounts.finalizeRegistration", params, null);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            progressBar.setVisibility(View.GONE);
            startProfileSync();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, removing this activity and the
     * rest of the back stack. rtl picks the pair of slide animations.
     */
    final void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_signup_bundle", true);
        startActivity(intent);
        overridePendingTransition(rtl ? R.anim.slide_in_left : R.anim.slide_in_right,
                rtl ? R.anim.slide_out_right : R.anim.slide_out_left);
    }
}
