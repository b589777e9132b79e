package com.obnozo.wanasa.activities;

/**
 * Retries after a token refresh. With a UserLoadCallback it marks the retry, so a further
 * "UnAuthorized" ends the session, then reloads with the same mode.
 */
class RetryRunnable implements Runnable {

    final SaveCallback callback;
    final UserLoadCallback loadCallback;

    RetryRunnable(SaveCallback callback) {
        this.callback = callback;
        this.loadCallback = null;
    }

    RetryRunnable(UserLoadCallback loadCallback) {
        this.callback = null;
        this.loadCallback = loadCallback;
    }

    @Override
    public void run() {
        if (loadCallback != null) {
            loadCallback.activity.authRetried = true;
            loadCallback.activity.loadUser(loadCallback.mode);
            return;
        }
        // Set before resending, so a second rejection ends in session expiry.
        callback.activity.authRetried = true;
        callback.activity.saveInterests(callback.men, callback.women, callback.distance, callback.ageRange);
    }
}
