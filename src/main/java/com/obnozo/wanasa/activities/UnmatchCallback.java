/*
 * Handles the result of an unmatch request. Success hides the loader, deletes the room's messages
 * and the user from the local chat database, and broadcasts the room name and user id. An
 * UnAuthorized error refreshes the token and retries once; if the retry is also rejected, the
 * session-expired path runs. Other errors hide the loader and may show a message.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.view.View;

import app.chat.store.ChatDatabase;
import app.common.AppUtils;
import app.net.task.UnmatchTask;

import com.obnozo.wanasa.R;

class UnmatchCallback implements UnmatchTask.UnmatchListener {
    final LoadingActivity activity;
    final String roomName, userId, userName;

    /**
     * The parameter order is room name then user id, the reverse of unmatchUser and UnmatchTask;
     * swapping the two would delete the wrong rows and broadcast the wrong ids.
     */
    UnmatchCallback(LoadingActivity activity, String roomName, String userId, String userName) {
        this.activity = activity;
        this.roomName = roomName;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * This path removes the chat locally and then notifies the chat list.
     */
    @Override
    public void onUnmatchSuccess() {
        // remove loader
        activity.refreshing = false;
        // The loader is hidden before the database deletions, so the screen is free again even
        // while the local cleanup runs.
        if(activity.loadingOverlay != null) {
            activity.loadingOverlay.setVisibility(View.GONE);
        }

        // delete chat from local db
        ChatDatabase.deleteChatroomMessages(roomName);
        // delete user
        ChatDatabase.deleteUser(userId);

        // remove chat room from chat list
        Intent unmatchIntent = new Intent("user_unmatched_broadcast");
        unmatchIntent.putExtra("room_name_bundle", roomName);
        unmatchIntent.putExtra("user_id_bundle", userId);
        activity.sendBroadcast(unmatchIntent);
    }

    @Override
    public void onUnmatchError(String errorMsg) {
        if(errorMsg.equals("UnAuthorized")) {

            // refreshing is true only on the retry, so a second UnAuthorized means the refresh did
            // not help.
            if (activity.refreshing) {
                // session expired
                if(activity.loadingOverlay != null) {
                    activity.loadingOverlay.setVisibility(View.GONE);
                }
                AppUtils.showSessionExpired(activity);
            }
            else {
                // access token expired -> refresh
                AppUtils.refreshToken(activity, new RetryUnmatchRunnable(this), new HideUnmatchLoaderRunnable(this),
                        true);
            }
        }
        else {
            // remove loader
            activity.refreshing = false;
            if(activity.loadingOverlay != null) {
                activity.loadingOverlay.setVisibility(View.GONE);
            }

            // The message rules match reporting: an empty message gives the generic text,
            // no_internet stays silent, and any other text is shown.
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
