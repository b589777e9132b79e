/*
 * Runs as the failure action of a token refresh and hides the waiting indicator. With a
 * UserLoadCallback it hides that activity's loadingOverlay; otherwise it hides the SaveCallback
 * activity's progressLayout, and each constructor sets only one of the two.
 */
package com.obnozo.wanasa.activities;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final SaveCallback callback;
    final UserLoadCallback loadCallback;

    HideProgressRunnable(SaveCallback callback) {
        this.callback = callback;
        this.loadCallback = null;
    }

    HideProgressRunnable(UserLoadCallback loadCallback) {
        this.callback = null;
        this.loadCallback = loadCallback;
    }

    @Override
    public void run (){
        if (loadCallback != null) {
            loadCallback.activity.loadingOverlay.setVisibility(View.GONE);
            return;
        }
        callback.activity.progressLayout.setVisibility(View.GONE);
    }
}
