package com.obnozo.wanasa.activities;

import android.view.View;

/**
 * The second runnable given to AppUtils.refreshToken; it only hides the loader.
 */
class HideProgressRunnable implements Runnable {

    final UserLoadCallback callback;

    HideProgressRunnable(UserLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.loadingOverlay.setVisibility(View.GONE);
    }
}
