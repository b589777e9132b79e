/*
 * Retry after a token refresh: marks the activity as refreshing, then runs the reason fetch again
 * with the original runnable.
 */
package com.obnozo.wanasa.activities;

class RetryLoadRunnable implements Runnable {
    private final LoadCallback callback;

    RetryLoadRunnable(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.refreshing = true;
        callback.activity.runWithLoader(callback.runnable);
    }
}
