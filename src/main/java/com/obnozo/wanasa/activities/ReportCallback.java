/*
 * Handles the result of a report request for one user and reason. Success clears the refreshing
 * flag, hides the loader, shows a confirmation and asks listeners to refresh the profile. An
 * UnAuthorized error refreshes the token and retries the same report once. Other errors hide the
 * loader and may show a message.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.net.task.ReportUserTask;

import com.obnozo.wanasa.R;

class ReportCallback implements ReportUserTask.ReportListener {
    final LoadingActivity activity;
    /**
     * Kept so RetryReportRunnable can send the identical report again after a token refresh.
     */
    final String userId, reason;

    ReportCallback(LoadingActivity activity, String userId, String reason) {
        this.activity = activity;
        this.userId = userId;
        this.reason = reason;
    }

    @Override
    public void onSuccess() {
        // remove loader
        activity.refreshing = false;
        if(activity.loadingOverlay != null) {
            activity.loadingOverlay.setVisibility(View.GONE);
        }

        activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                .putExtra("msg_bundle", activity.getString(R.string.user_reported_successfully)));

        // update profile
        activity.sendBroadcast(new Intent("update_user_broadcast"));
    }

    @Override
    public void onError(String errorMsg) {
        // errorMsg must be non-null; on a retry refreshing is already true, so a second
        // UnAuthorized means the session itself has expired.
        if(errorMsg.equals("UnAuthorized")) {

            if (activity.refreshing) {
                // session expired
                if(activity.loadingOverlay != null) {
                    activity.loadingOverlay.setVisibility(View.GONE);
                }
                AppUtils.showSessionExpired(activity);
            }
            else {
                // access token expired -> refresh
                AppUtils.refreshToken(activity, new RetryReportRunnable(this), new HideReportLoaderRunnable(this),
                        true);
            }
        }
        else {
            // remove loader
            activity.refreshing = false;
            if(activity.loadingOverlay != null) {
                activity.loadingOverlay.setVisibility(View.GONE);
            }

            // An empty message shows the generic error text, no_internet shows nothing, and any
            // other text, such as a server message, is shown as received.
            if(errorMsg.isEmpty()) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", activity.getString(R.string.message_error_occured)));
            }
            else if(!errorMsg.equals("no_internet")) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", errorMsg));
            }
        }
    }
}
