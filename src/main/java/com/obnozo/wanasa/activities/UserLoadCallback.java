/*
 * Receives the result of one UserProfileTask started by MainActivity.loadUser and writes it
 * straight into that activity's shared fields. On success it stores the user, with the id taken
 * from preferences, and then, depending on mode, refreshes the profile tab (1) or the travel tab
 * (2) if it is showing. Failures follow the activity's rules: one token refresh per UnAuthorized
 * run, then session expired, while other errors are broadcast as info messages.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.dialog.ProfileFragment;
import app.dialog.TravelFragment;
import app.model.User;
import app.net.task.UserProfileTask;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

class UserLoadCallback implements UserProfileTask.ResultCallback {

    final MainActivity activity;
    final int mode;

    UserLoadCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onSuccess(User user) {
        activity.authRetried = false;
        activity.loadingOverlay.setVisibility(View.GONE);
        activity.currentUser = user;
        // The id from the response is replaced by the decrypted id stored in preferences.
        activity.currentUser.setId(GlobalFunctions.decryptData(activity.preferences.getUserId()));
        activity.preferences.setProfilePic(activity.currentUser.getProfile());
        if (!activity.isFinishing()) {
            // Any mode other than 1 or 2, such as the 0 passed from onCreate, refreshes no tab.
            switch (mode) {
                case 1:
                    if (activity.currentTab.equals(MainActivity.Tab.PROFILE) &&
                            activity.fragments.get(MainActivity.Tab.PROFILE.getIndex()).isAdded()) {
                        ProfileFragment fragment = (ProfileFragment) activity.fragments.get(MainActivity.Tab.PROFILE.getIndex());
                        fragment.setUser(activity.currentUser);
                        fragment.updateUserInfo();
                    }
                    break;
                case 2:
                    if (activity.currentTab.equals(MainActivity.Tab.TRAVEL) &&
                            activity.fragments.get(MainActivity.Tab.TRAVEL.getIndex()).isAdded()) {
                        TravelFragment travelFragment = (TravelFragment) activity.fragments.get(MainActivity.Tab.TRAVEL.getIndex());
                        travelFragment.setUserSettings(activity.currentUser);
                        travelFragment.updateLocationIcon();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(String message) {
        // The shared authRetried flag allows only one refresh. A second UnAuthorized in a row
        // shows session expired.
        if (message.equals("UnAuthorized")) {
            if (activity.authRetried) {
                activity.loadingOverlay.setVisibility(View.GONE);
                AppUtils.showSessionExpired(activity);
            } else {
                AppUtils.refreshToken(activity, new RetryRunnable(this), new HideProgressRunnable(this), true);
            }
        } else {
            activity.authRetried = false;
            activity.loadingOverlay.setVisibility(View.GONE);
            if (message.isEmpty()) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", activity.getString(R.string.message_error_occured)));
            } else if (!message.equals("no_internet")) {
                activity.sendBroadcast(new Intent("show_info_msg_broadcast")
                        .putExtra("msg_bundle", message));
            }
        }
    }
}
