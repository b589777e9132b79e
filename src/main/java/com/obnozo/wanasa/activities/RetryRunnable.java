package com.obnozo.wanasa.activities;

class RetryRunnable implements Runnable {

    final SaveCallback callback;

    RetryRunnable(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Set before resending, so a second rejection ends in session expiry.
        callback.activity.authRetried = true;
        callback.activity.saveInterests(callback.men, callback.women, callback.distance, callback.ageRange);
    }
}
