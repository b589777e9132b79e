/*
 * Second token-refresh callback for a failed settings update; it hides the fragment's shared
 * progress overlay.
 */
package app.dialog;

import android.view.View;

class HideSettingsProgressRunnable implements Runnable {

    final SettingsUpdateHandler handler;

    HideSettingsProgressRunnable(SettingsUpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.fragment.progressBar.setVisibility(View.GONE);
    }
}
