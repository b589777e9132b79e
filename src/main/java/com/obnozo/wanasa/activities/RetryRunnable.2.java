package com.obnozo.wanasa.activities;

/**
 * Marks the retry, so a further "UnAuthorized" ends the session, then reloads with the same mode.
 */
class RetryRunnable implements Runnable {

    final UserLoadCallback callback;

    RetryRunnable(UserLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.authRetried = true;
        callback.activity.loadUser(callback.mode);
    }
}
