/*
 * Second token-refresh callback for a failed locations save; it hides the fragment's shared
 * progress overlay.
 */
package app.dialog;

import android.view.View;

class HideLocationsProgressRunnable implements Runnable {

    final SaveLocationsResultHandler handler;

    HideLocationsProgressRunnable(SaveLocationsResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.fragment.progressBar.setVisibility(View.GONE);
    }
}
