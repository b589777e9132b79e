/*
 * Base for the app's activities: it applies the saved language to the context, chooses slide
 * animations from the text direction, and reports push subscription changes to the server through
 * a NotificationUpdateTask. It registers one receiver for a fixed set of broadcast actions and
 * sends each intent to handleBroadcast. Two of those actions are handled here with a top snackbar,
 * and only while the activity is not paused. Every touch first goes through
 * dismissSnackbarOnTouch, which closes the snackbar and hides the keyboard on touches outside
 * them. onDestroy undoes the receiver and observer registrations made in onCreate.
 */
package com.obnozo.wanasa.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ImageLoaderHelper;
import app.common.AppPreferences;
import app.model.User;
import app.net.task.NotificationUpdateTask;

import com.androidadvance.topsnackbar.TSnackbar;
import com.obnozo.wanasa.R;
import com.eurisko.corelib.customs.CircleImageView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The single snackbar this activity shows; a new message first dismisses the current one and
     * then replaces it.
     */
    TSnackbar snackbar;
    OSSubscriptionObserver subscriptionObserver;
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;
    BroadcastReceiver broadcastReceiver;
    /**
     * paused is set in onPause and cleared in onResume; rtl is computed once in onCreate and
     * reused by finish().
     */
    boolean paused, rtl;
    /**
     * Static, so it is shared by every activity instance, and only the latest task is kept.
     */
    static NotificationUpdateTask pendingTask;

    /**
     * If the previous task is still running it is cancelled before a new task for this player id
     * replaces it; the task's success and error callbacks do nothing.
     */
    private void registerPushUser(String playerId) {
        if (pendingTask != null && pendingTask.running)
            pendingTask.cancel(true);

        pendingTask = new NotificationUpdateTask(getApplicationContext(), playerId,
                new NotificationUpdateTask.NotificationListener() {
                    @Override
                    public void onSuccess() {
                        // no implementation here !
                    }
                    @Override
                    public void onError(String message) {
                        // no implementation here !
                    }
                });
        pendingTask.execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied here rather than in onCreate so the base context, and so every
        // resource lookup, already uses it.
        super.attachBaseContext(GlobalFunctions.changeLanguage(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before normal dispatch and does not consume the event, so views still receive the
        // touch.
        dismissSnackbarOnTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the reverse of the animations chosen in onCreate; with rtl true, opening slides in
        // from the left and closing slides in from the right.
        overridePendingTransition(rtl ? R.anim.slide_in_right : R.anim.slide_in_left, rtl ? R.anim.slide_out_left : R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a stored "ar" counts as right-to-left; any other value, including the default "en",
        // gives left-to-right.
        rtl = AppPreferences.getInstance(BaseActivity.this).getLanguage().equalsIgnoreCase("ar");
        overridePendingTransition(rtl ? R.anim.slide_in_left : R.anim.slide_in_right, rtl ? R.anim.slide_out_right : R.anim.slide_out_left);

        subscriptionObserver = new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                String playerId = stateChanges.getTo().getUserId();
                // Registers only when the new state is subscribed and has a non-empty player id,
                // so unsubscribing sends nothing.
                if (stateChanges.getTo().getSubscribed() && playerId != null && !playerId.isEmpty()) {
                    registerPushUser(playerId);
                }
            }
        };
        OneSignal.addSubscriptionObserver(subscriptionObserver);

        imageLoader = ImageLoaderHelper.getImageLoader(this);
        imageOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_user_broadcast");
        filter.addAction("update_user_settings_broadcast");
        filter.addAction("user_reported_broadcast");
        filter.addAction("user_unmatched_broadcast");
        filter.addAction("user_swipe_broadcast");
        filter.addAction("undo_swipe_broadcast");
        filter.addAction("undo_super_like_broadcast");
        filter.addAction("update_chats_broadcast");
        filter.addAction("update_current_chat_broadcast");
        filter.addAction("new_match_broadcast");
        filter.addAction("app_in_background_broadcast");
        filter.addAction("go_to_chat_broadcast");
        filter.addAction("gps_status_broadcast");
        filter.addAction("show_info_msg_broadcast");
        filter.addAction("update_premium_packages_broadcast");
        filter.addAction("token_refresh_broadcast");
        // Not exported, so only broadcasts sent from inside the app reach this receiver; actions
        // with no case in handleBroadcast are ignored here.
        registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Public so subclasses can override it; an intent with a null action, a missing extra or a
     * failing view lookup throws, and the catch block logs the exception instead of letting it
     * crash the activity.
     */
    public void handleBroadcast(Intent intent) {
        try {
            switch (intent.getAction()) {
                case "new_match_broadcast":
                    // While paused the match is dropped, not queued for later.
                    if (paused) {
                        break;
                    }
                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();
                    // Expects a serialized User under "user_bundle"; without one, the getFirstName
                    // call throws and the message is skipped.
                    final User user = (User) intent.getSerializableExtra("user_bundle");
                    String congs = String.format(getString(R.string.congrats_you_matched_with), user.getFirstName());
                    snackbar = TSnackbar.make(findViewById(android.R.id.content), congs, TSnackbar.LENGTH_LONG);
                    LinearLayout group = (LinearLayout) snackbar.getView();
                    CircleImageView imageView = new CircleImageView(this);
                    // Inserted at index 0 so the avatar sits to the left of the snackbar text.
                    group.addView(imageView, 0);
                    group.setBackgroundColor(Color.parseColor("#EB6536"));
                    // Read after addView, because the LinearLayout gives the child its layout
                    // params only when the child is added.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    params.height = GlobalFunctions.dip2pix(35, this);
                    params.width = GlobalFunctions.dip2pix(35, this);
                    params.gravity = Gravity.CENTER;
                    imageView.setBorderColor(Color.WHITE);
                    imageView.setBorderWidth(GlobalFunctions.dip2pix(1, this));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setFillColor(Color.WHITE);
                    params.rightMargin = GlobalFunctions.dip2pix(10, this);
                    imageLoader.displayImage(user.getProfile(), imageView, imageOptions);
                    group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (snackbar != null && snackbar.isShown())
                                snackbar.dismiss();
                        }
                    });
                    TextView textView = (TextView) group.findViewById(R.id.snackbar_text);
                    textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/" + getString(R.string.regular_font)));
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                    break;
                case "show_info_msg_broadcast":
                    if (paused)
                        break;
                    final String msg = intent.getStringExtra("msg_bundle");
                    String actionLabel = intent.getStringExtra("action_bundle");
                    // A missing or empty message shows nothing, but a blank action label only
                    // leaves out the button.
                    if (msg == null || msg.isEmpty())
                        break;
                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();
                    snackbar = TSnackbar.make(findViewById(android.R.id.content), msg, TSnackbar.LENGTH_LONG);
                    View view = snackbar.getView();
                    view.setBackgroundColor(Color.parseColor("#EB6536"));
                    TextView messageText = (TextView) view.findViewById(R.id.snackbar_text);
                    messageText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/" + getString(R.string.regular_font)));
                    messageText.setTextColor(Color.WHITE);
                    if (actionLabel != null && !actionLabel.isEmpty())
                        snackbar.setAction(actionLabel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Exceptions thrown while sending are logged so that a click
                                    // cannot crash the activity.
                                    sendBroadcast(new Intent());
                                } catch (Exception e) {
                                    GlobalFunctions.printException(e);
                                }
                            }
                        });
                    snackbar.show();
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Converts the raw screen position to the view's parent coordinates before comparing it with
     * the view's bounds. For example, a view with left 0 and right 300 drawn at screen x 100,
     * touched at rawX 450, gives x = 450 + 0 - 100 = 350, which is above 300, so the snackbar is
     * dismissed.
     */
    public void dismissSnackbarOnTouch(MotionEvent event) {
        try {
            if (snackbar != null && snackbar.isShown()) {
                View view = snackbar.getView();
                int location[] = new int[2];
                view.getLocationOnScreen(location);
                float x = (event.getRawX() + view.getLeft() - location[0]);
                float y = (event.getRawY() + view.getTop() - location[1]);
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                    snackbar.dismiss();
            }
            View view = getCurrentFocus();
            // Only ACTION_UP or ACTION_MOVE on a focused EditText counts, and views whose class
            // lives in android.webkit are skipped; the same outside-bounds test then hides the
            // soft keyboard.
            if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                    view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
                int location[] = new int[2];
                view.getLocationOnScreen(location);
                float x = (event.getRawX() + view.getLeft() - location[0]);
                float y = (event.getRawY() + view.getTop() - location[1]);
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and logged instead of ending onDestroy early.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        if (subscriptionObserver != null)
            OneSignal.removeSubscriptionObserver(subscriptionObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked by handleBroadcast so that snackbars do not appear while the activity is in the
        // background.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Clears the notifications the OneSignal library has shown each time any activity returns
        // to the foreground.
        OneSignal.clearOneSignalNotifications();
    }

}
