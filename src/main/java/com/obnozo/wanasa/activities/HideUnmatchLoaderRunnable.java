/*
 * Runnable given to the token refresh along with the unmatch retry; running it only hides the
 * activity's loading overlay, when there is one.
 */
package com.obnozo.wanasa.activities;

import android.view.View;

class HideUnmatchLoaderRunnable implements Runnable {
    private final UnmatchCallback callback;

    HideUnmatchLoaderRunnable(UnmatchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.loadingOverlay != null) {
            callback.activity.loadingOverlay.setVisibility(View.GONE);
        }
    }
}
