/*
 * Receives the outcome of one default-location settings update for a TravelFragment. It keeps the
 * flag that was sent, so RetrySettingsUpdateRunnable can resend it after a token refresh. On
 * success it hides the overlay, clears the retry mark and broadcasts that the user settings
 * changed.
 */
package app.dialog;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.net.task.CurrentLocationUpdateTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

class SettingsUpdateHandler implements CurrentLocationUpdateTask.ResultCallback {

    final TravelFragment fragment;
    final boolean useDefaultLocation;

    SettingsUpdateHandler(TravelFragment fragment, boolean useDefaultLocation) {
        this.fragment = fragment;
        this.useDefaultLocation = useDefaultLocation;
    }

    @Override
    public void onSuccess() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.retryingAuth = false;
        fragment.hostActivity.sendBroadcast(new Intent("update_user_settings_broadcast"));
    }

    @Override
    public void onFailure(String msg) {
        try {
            if (msg.equals("UnAuthorized")) {
                // A second UnAuthorized during a refresh retry ends in session expiry. Here the
                // overlay is hidden without checking the fragment's other loads.
                if (fragment.retryingAuth) {
                    fragment.progressBar.setVisibility(View.GONE);
                    AppUtils.showSessionExpired(fragment.hostActivity);
                } else {
                    AppUtils.refreshToken(fragment.hostActivity, new RetrySettingsUpdateRunnable(this),
                            new HideSettingsProgressRunnable(this), true);
                }
            } else {
                fragment.retryingAuth = false;
                fragment.progressBar.setVisibility(View.GONE);
                // An empty message shows the generic error text, no_internet shows nothing, and
                // any other message is broadcast for display.
                if (msg.isEmpty()) {
                    fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", fragment.getString(R.string.message_error_occured)));
                } else if (!msg.equals("no_internet")) {
                    fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", msg));
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }
}
