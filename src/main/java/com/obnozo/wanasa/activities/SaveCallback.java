/*
 * Handles the result of an interests save for InterestsActivity and holds the values that were
 * sent. On success it records them as the activity's savedInterests, broadcasts a settings update
 * and a success message, and closes the activity. On an "UnAuthorized" error it asks for one token
 * refresh: RetryRunnable resends the same values, and HideProgressRunnable hides the overlay if
 * the refresh fails. The activity's authRetried flag decides whether a refresh is still allowed.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.model.SearchFilter;
import app.net.task.UpdateSettingsTask;

import com.obnozo.wanasa.R;

class SaveCallback implements UpdateSettingsTask.UpdateSettingsListener {

    final InterestsActivity activity;
    final boolean men;
    final boolean women;
    final int distance;
    final String ageRange;

    SaveCallback(InterestsActivity activity, boolean men, boolean women, int distance, String ageRange) {
        this.activity = activity;
        this.men = men;
        this.women = women;
        this.distance = distance;
        this.ageRange = ageRange;
    }

    @Override
    public void onSuccess() {

        activity.authRetried = false;
        activity.progressLayout.setVisibility(View.GONE);

        // A new SearchFilter is built from the sent values, so a later hasChanges compares against
        // what was actually saved.
        activity.savedInterests = new SearchFilter();
        activity.savedInterests.setMen(men);
        activity.savedInterests.setWomen(women);
        activity.savedInterests.setDistance(distance);
        activity.savedInterests.setAge(ageRange);

        activity.sendBroadcast(new Intent("update_user_settings_broadcast"));
        activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.profile_update_success)));

        if (!activity.isFinishing()) {
            activity.finish();
        }

    }

    @Override
    public void onError(String error) {

        if (error.equals("UnAuthorized")) {
            if (!activity.authRetried) {
                AppUtils.refreshToken(activity,
                        new RetryRunnable(this),
                        new HideProgressRunnable(this),
                        true);
            } else {
                activity.progressLayout.setVisibility(View.GONE);
                AppUtils.showSessionExpired(activity);
            }
        } else {
            // Any other failure resets authRetried and hides the overlay; an empty error shows the
            // generic message, "no_internet" shows nothing here, and other text is shown as
            // received.
            activity.authRetried = false;

            activity.progressLayout.setVisibility(View.GONE);

            if (error.isEmpty()) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", activity.getString(R.string.message_error_occured)));
            } else if (!error.equals("no_internet")) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", error));
            }
        }
    }
}
