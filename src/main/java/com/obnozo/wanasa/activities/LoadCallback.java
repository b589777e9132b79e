/*
 * Receives the result of the report-reasons fetch started by runWithLoader. Success clears the
 * refreshing flag, hides the loader, stores both reason lists in the activity's static caches and
 * posts the caller's runnable to the main-thread handler. An UnAuthorized error leads to one token
 * refresh and a retry. If the retry is also rejected, the flag is already set and the
 * session-expired path runs instead.
 */
package com.obnozo.wanasa.activities;

import android.view.View;

import app.common.AppUtils;
import app.model.Reason;
import app.net.task.ReportReasonsTask;

import java.util.ArrayList;

class LoadCallback implements ReportReasonsTask.ReportReasonsCallback {
    final LoadingActivity activity;
    final Runnable runnable;

    LoadCallback(LoadingActivity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(ArrayList<Reason> reportReasons, ArrayList<Reason> unmatchReasons) {
        // remove loader
        activity.refreshing = false;
        if(activity.loadingOverlay != null) {
            activity.loadingOverlay.setVisibility(View.GONE);
        }

        // The caches are replaced rather than merged, and because the fields are static every
        // LoadingActivity sees the new lists.
        activity.cachedReportReasons = reportReasons;
        activity.cachedUnmatchReasons = unmatchReasons;

        if(runnable != null){
            activity.uiHandler.post(runnable);
        }
    }

    @Override
    public void onError(String errorMsg) {
        // errorMsg must be non-null. Example: the first UnAuthorized comes with refreshing false,
        // so a refresh starts; RetryLoadRunnable sets the flag to true, and a second UnAuthorized
        // then shows session expired.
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
                AppUtils.refreshToken(activity, new RetryLoadRunnable(this), new HideLoaderRunnable(this),
                        true);
            }
        }
        else {
            // remove loader
            activity.refreshing = false;
            if(activity.loadingOverlay != null) {
                activity.loadingOverlay.setVisibility(View.GONE);
            }
        }
    }
}
