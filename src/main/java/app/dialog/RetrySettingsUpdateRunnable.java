/*
 * First token-refresh callback for a failed settings update: it marks the call as a retry and
 * resends the same default-location flag.
 */
package app.dialog;

class RetrySettingsUpdateRunnable implements Runnable {

    final SettingsUpdateHandler handler;

    RetrySettingsUpdateRunnable(SettingsUpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.fragment.retryingAuth = true;
        handler.fragment.updateSettings(handler.useDefaultLocation);
    }
}
