/*
 * Retry after a token refresh: sets the refreshing flag, then repeats the unmatch with the stored
 * user id, room name and user name.
 */
package com.obnozo.wanasa.activities;

class RetryUnmatchRunnable implements Runnable {
    private final UnmatchCallback callback;

    RetryUnmatchRunnable(UnmatchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.refreshing = true;
        callback.activity.unmatchUser(callback.userId, callback.roomName, callback.userName);
    }
}
