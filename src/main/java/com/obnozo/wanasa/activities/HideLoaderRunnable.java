/*
 * Runnable given to the token refresh after a rejected reason fetch; running it only hides the
 * activity's loading overlay, when there is one.
 */
package com.obnozo.wanasa.activities;

import android.view.View;

class HideLoaderRunnable implements Runnable {
    private final LoadCallback callback;

    HideLoaderRunnable(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.loadingOverlay != null) {
            callback.activity.loadingOverlay.setVisibility(View.GONE);
        }
    }
}
