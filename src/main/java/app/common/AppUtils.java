package app.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.chat.store.ChatDatabase;
import app.dialog.MessageActionDialog;
import app.model.ServerMessage;
import app.model.User;
import app.net.task.AuthRefreshTask;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.Drive;
import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.LoginActivity;
import com.obnozo.wanasa.application.WanasahApp;
import com.onesignal.OneSignal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and tasks: server error mapping, the one-at-a-time token
 * refresh, session end, dialogs, runtime permissions, languages, the chat key, the queued swipes
 * and the chat database backup.
 */
public class AppUtils {

    /**
     * Request codes the activities switch on in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_STORAGE = 201;
    public static final int REQUEST_WRITE_STORAGE = 202;
    public static final int REQUEST_CAMERA = 203;
    public static final int REQUEST_LOCATION = 204;

    /**
     * The text every caller compares with before it refreshes the token and retries once.
     */
    public static final String UNAUTHORIZED = "UnAuthorized";

    /**
     * Prefix of the per-account chat database; the account part is the hash code of the
     * decrypted email (MainActivity opens it, LoginActivity restores it).
     */
    public static final String CHAT_DB_PREFIX = "wanasah_db_";

    /**
     * Title prefix of the chat database copy in the Drive app folder (LoginActivity's restore
     * looks for "backup_" + the database name).
     */
    public static final String BACKUP_TITLE_PREFIX = "backup_";

    /**
     * MIME type the restore queries the app folder with.
     */
    public static final String BACKUP_MIME_TYPE = "application/x-sqlite3";

    /**
     * Tag of the recurring backup job; scheduling again replaces it.
     */
    public static final String BACKUP_JOB_TAG = "wanasah_chat_db_backup";

    private static final int BACKUP_PERIOD_SECONDS = 24 * 60 * 60;
    private static final int BACKUP_FLEX_SECONDS = 60 * 60;

    /**
     * Language codes in the order of the display names of R.array.languages.
     */
    private static final String[] LANGUAGE_CODES = {"en", "ar", "fr"};
    private static final String[] LANGUAGE_NAMES = {"English", "العربية", "Français"};

    /**
     * The running refresh, if any. Callers that ask while it runs join it instead of sending a
     * second request with the same refresh token.
     */
    private static AuthRefreshTask refreshTask;
    private static final List<PendingRefresh> pendingRefreshes = new ArrayList<>();

    private AppUtils() {
    }

    // region Server responses

    /**
     * The text a task shows for an HTTP status: empty for a success, exactly "UnAuthorized" for
     * 401, the "already exists" text for 409 (the only conflict the server reports is a taken
     * email), the connection text when no status came back and the generic error text for any
     * other failure.
     */
    public static String errorMessageForCode(Context context, int status) {
        if (status >= 200 && status < 400) {
            return "";
        }
        if (status == 401) {
            return UNAUTHORIZED;
        }
        if (context == null) {
            return "";
        }
        if (status <= 0) {
            return context.getString(R.string.check_internet);
        }
        if (status == 409) {
            return context.getString(R.string.email_already_exists);
        }
        return context.getString(R.string.message_error_occured);
    }

    /**
     * True for a body flagged "error" or for a status outside 200..399.
     */
    public static boolean isErrorResponse(ServerMessage message) {
        if (message == null) {
            return false;
        }
        return message.isError() || message.getStatus() < 200 || message.getStatus() >= 400;
    }

    // endregion

    // region Session

    /**
     * Exchanges the stored refresh token for a new session. On success the new session is saved,
     * "token_refresh_broadcast" is sent (the screens rebuild their socket from it) and onSuccess
     * runs; on failure onFailure runs. A call made while a refresh runs joins it, so its runnable
     * runs with the same result. With showErrors set, a rejected refresh token ends the session
     * (showSessionExpired) and any other failure is shown as an info message; without it the
     * failure is silent and only onFailure runs.
     */
    public static void refreshToken(Activity activity, Runnable onSuccess, Runnable onFailure, boolean showErrors) {
        if (activity == null) {
            return;
        }
        synchronized (pendingRefreshes) {
            pendingRefreshes.add(new PendingRefresh(activity, onSuccess, onFailure, showErrors));
            if (refreshTask != null && refreshTask.running) {
                return;
            }
        }
        final Context appContext = activity.getApplicationContext();
        try {
            refreshTask = new AuthRefreshTask(activity, new AuthRefreshTask.RefreshListener() {
                @Override
                public void onProfileLoaded(User profile) {
                    List<PendingRefresh> done = takePendingRefreshes();
                    try {
                        AppPreferences.getInstance(appContext).saveUser(profile);
                        appContext.sendBroadcast(new Intent("token_refresh_broadcast"));
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                    for (PendingRefresh pending : done) {
                        runSafely(pending.onSuccess);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    List<PendingRefresh> done = takePendingRefreshes();
                    boolean expiredShown = false;
                    boolean messageShown = false;
                    for (PendingRefresh pending : done) {
                        runSafely(pending.onFailure);
                        if (!pending.showErrors) {
                            continue;
                        }
                        if (UNAUTHORIZED.equals(errorMessage)) {
                            // The refresh token itself was rejected: the session is over. Only the
                            // first screen still alive ends it.
                            if (!expiredShown && pending.activity != null && !pending.activity.isFinishing()) {
                                expiredShown = true;
                                showSessionExpired(pending.activity);
                            }
                        } else if (!messageShown) {
                            messageShown = true;
                            String text;
                            if ("no_internet".equals(errorMessage)) {
                                text = appContext.getString(R.string.check_internet);
                            } else if (errorMessage == null || errorMessage.isEmpty()) {
                                text = appContext.getString(R.string.message_error_occured);
                            } else {
                                text = errorMessage;
                            }
                            appContext.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", text));
                        }
                    }
                }
            });
            refreshTask.execute();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            for (PendingRefresh pending : takePendingRefreshes()) {
                runSafely(pending.onFailure);
            }
        }
    }

    /**
     * Stops a running refresh: its result is dropped and no waiting runnable runs.
     */
    public static void cancelRefresh() {
        synchronized (pendingRefreshes) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask.detach();
                refreshTask = null;
            }
            pendingRefreshes.clear();
        }
    }

    private static List<PendingRefresh> takePendingRefreshes() {
        synchronized (pendingRefreshes) {
            List<PendingRefresh> done = new ArrayList<>(pendingRefreshes);
            pendingRefreshes.clear();
            refreshTask = null;
            return done;
        }
    }

    private static void runSafely(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * The server no longer accepts this session: tells the user to log in again and logs out.
     */
    public static void showSessionExpired(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            GlobalFunctions.showToast(activity, activity.getString(R.string.please_try_login_again));
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        logout(activity);
    }

    /**
     * Ends the session on this device: stops any token refresh, drops the account data (the
     * language and first-launch flags and the last email stay), stops the chat backup job and the
     * pushes and closes the socket, then opens the login screen on a new task. The account's chat
     * database stays on the device for its next login.
     */
    public static void logout(Activity activity) {
        if (activity == null) {
            return;
        }
        cancelRefresh();
        Context appContext = activity.getApplicationContext();
        try {
            AppPreferences.getInstance(appContext).clearSession();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        try {
            new FirebaseJobDispatcher(new GooglePlayDriver(appContext)).cancelAll();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        try {
            OneSignal.setSubscription(false);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        try {
            if (activity.getApplication() instanceof WanasahApp) {
                ((WanasahApp) activity.getApplication()).disconnectSocket();
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // endregion

    // region Dialogs

    /**
     * Shows the app's title/message dialog with a confirm and a cancel label (an empty cancel
     * label leaves a confirm-only dialog). Nothing is shown on a finishing screen.
     */
    public static void showMessageDialog(Activity activity, String title, String message, String confirm,
                                         String cancel, MessageActionDialog.ActionListener listener) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        try {
            MessageActionDialog dialog = MessageActionDialog.newInstance(title, message, confirm, cancel);
            dialog.setActionListener(listener);
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (manager.isStateSaved()) {
                // After onSaveInstanceState show() would throw; the dialog is added anyway.
                manager.beginTransaction().add(dialog, "message_action_dialog").commitAllowingStateLoss();
            } else {
                dialog.show(manager, "message_action_dialog");
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Puts the app font (an asset path such as "fonts/x.ttf") on the title, message and buttons of
     * a platform AlertDialog. A dialog not shown yet is styled when it shows.
     */
    public static void styleDialog(final Context context, final AlertDialog dialog, final String fontPath) {
        if (context == null || dialog == null || fontPath == null) {
            return;
        }
        if (dialog.isShowing()) {
            applyDialogFont(context, dialog, fontPath);
        } else {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shown) {
                    applyDialogFont(context, dialog, fontPath);
                }
            });
        }
    }

    private static void applyDialogFont(Context context, AlertDialog dialog, String fontPath) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTypeface(typeface);
            }
            int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                TextView titleView = dialog.findViewById(titleId);
                if (titleView != null) {
                    titleView.setTypeface(typeface);
                }
            }
            int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTypeface(typeface);
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    // endregion

    // region Google services

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            return false;
        }
    }

    /**
     * Sign-in client with access to the Drive app folder (the chat backup), or null when Google
     * Play services cannot be used.
     */
    public static GoogleSignInClient getGoogleSignInClient(Activity activity) {
        if (activity == null || !isPlayServicesAvailable(activity)) {
            return null;
        }
        try {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .setAccountName(GlobalFunctions.decryptData(AppPreferences.getInstance(activity).getEmail()))
                    .build();
            return GoogleSignIn.getClient(activity, options);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            return null;
        }
    }

    /**
     * Schedules the daily job that copies this account's chat database to the Drive app folder
     * (DbBackupJobService). Scheduling again replaces the job.
     */
    public static void scheduleDbBackup(Context context) {
        if (context == null) {
            return;
        }
        try {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
            Job job = dispatcher.newJobBuilder()
                    .setService(DbBackupJobService.class)
                    .setTag(BACKUP_JOB_TAG)
                    .setRecurring(true)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(BACKUP_PERIOD_SECONDS - BACKUP_FLEX_SECONDS, BACKUP_PERIOD_SECONDS))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();
            dispatcher.schedule(job);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Name of the signed-in account's chat database: "wanasah_db_" plus the hash code of the
     * decrypted email.
     */
    static String chatDatabaseName(Context context) {
        String email = GlobalFunctions.decryptData(AppPreferences.getInstance(context).getEmail());
        return CHAT_DB_PREFIX + (email == null ? "" : email).hashCode();
    }

    /**
     * Closes and deletes the signed-in account's chat database (with its journal files), so a
     * restored copy can take its place.
     */
    public static void deleteUserDatabase(Context context) {
        if (context == null) {
            return;
        }
        try {
            ChatDatabase.close();
            context.deleteDatabase(chatDatabaseName(context));
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    // endregion

    // region Permissions

    private static boolean isGranted(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    public static boolean hasReadStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestReadStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestWriteStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    // endregion

    // region Languages

    /**
     * The code of a display name of R.array.languages, e.g. "العربية" gives "ar". An unknown name
     * gives "en", the preferences' default.
     */
    public static String languageCode(String displayName) {
        if (displayName != null) {
            String name = displayName.trim();
            for (int i = 0; i < LANGUAGE_NAMES.length; i++) {
                if (LANGUAGE_NAMES[i].equalsIgnoreCase(name) || LANGUAGE_CODES[i].equalsIgnoreCase(name)) {
                    return LANGUAGE_CODES[i];
                }
            }
        }
        return LANGUAGE_CODES[0];
    }

    /**
     * The display name (as in R.array.languages) of a language code, e.g. "ar" gives "العربية".
     * An unknown code gives English.
     */
    public static String languageDisplayName(String code) {
        if (code != null) {
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                if (LANGUAGE_CODES[i].equalsIgnoreCase(code.trim())) {
                    return LANGUAGE_NAMES[i];
                }
            }
        }
        return LANGUAGE_NAMES[0];
    }

    // endregion

    // region Chat

    /**
     * The 8-character key a room's messages are encrypted with: the room name cut to eight
     * characters, or right-padded with '0' when shorter. For example "abc" gives "abc00000".
     */
    public static String padToEightChars(String value) {
        StringBuilder key = new StringBuilder(value == null ? "" : value);
        while (key.length() < 8) {
            key.append('0');
        }
        return key.substring(0, 8);
    }

    /**
     * Drops every queued swipe on the given user from the stored queue (encrypted,
     * comma-joined "<D|L|S>_*_<userId>" entries, see MainActivity.sendPendingActions), so an undone
     * swipe or a user already matched is not sent later.
     */
    public static void removeRecentItem(Context context, String userId) {
        if (context == null || userId == null || userId.isEmpty()) {
            return;
        }
        try {
            AppPreferences prefs = AppPreferences.getInstance(context);
            String queued = GlobalFunctions.decryptData(prefs.getUserSwipes());
            if (queued == null || queued.isEmpty()) {
                return;
            }
            StringBuilder kept = new StringBuilder();
            boolean removed = false;
            for (String entry : queued.split(",")) {
                if (entry.isEmpty()) {
                    continue;
                }
                String[] parts = entry.split("_\\*_");
                if (parts.length > 1 && parts[1].equals(userId)) {
                    removed = true;
                    continue;
                }
                if (kept.length() > 0) {
                    kept.append(',');
                }
                kept.append(entry);
            }
            if (removed) {
                prefs.setUserSwipes(kept.length() == 0 ? "" : GlobalFunctions.encryptData(kept.toString()));
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Text of a chat day header. The date is a UTC date in the given pattern (messages are grouped
     * by their UTC day); yesterday shows the yesterday label and any other day the date in the
     * screen's language, e.g. "5 March 2019". An unreadable date is returned as it is.
     */
    public static String formatDate(Activity activity, String date, String pattern) {
        if (date == null || date.isEmpty() || pattern == null) {
            return date == null ? "" : date;
        }
        try {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setTimeZone(utc);
            Date parsed = parser.parse(date);
            if (parsed == null) {
                return date;
            }

            Calendar day = Calendar.getInstance(utc);
            day.setTime(parsed);
            Calendar yesterday = Calendar.getInstance(utc);
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (activity != null && day.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                return activity.getString(R.string.yesterday);
            }

            Locale locale = Locale.getDefault();
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = activity.getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = activity.getResources().getConfiguration().locale;
                }
            }
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy", locale);
            formatter.setTimeZone(utc);
            return formatter.format(parsed);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
            return date;
        }
    }

    // endregion

    /**
     * A caller of refreshToken waiting for the result.
     */
    private static class PendingRefresh {
        final Activity activity;
        final Runnable onSuccess;
        final Runnable onFailure;
        final boolean showErrors;

        PendingRefresh(Activity activity, Runnable onSuccess, Runnable onFailure, boolean showErrors) {
            this.activity = activity;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.showErrors = showErrors;
        }
    }
}
