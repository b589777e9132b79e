/*
 * Runnable given to the token refresh along with the report retry; running it only hides the
 * activity's loading overlay, when there is one.
 */
package com.obnozo.wanasa.activities;

import android.view.View;

class HideReportLoaderRunnable implements Runnable {
    private final ReportCallback callback;

    HideReportLoaderRunnable(ReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.loadingOverlay != null) {
            callback.activity.loadingOverlay.setVisibility(View.GONE);
        }
    }
}
