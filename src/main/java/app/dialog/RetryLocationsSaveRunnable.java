/*
 * First token-refresh callback for a failed locations save: it marks the call as a retry and
 * resends the same place list.
 */
package app.dialog;

class RetryLocationsSaveRunnable implements Runnable {

    final SaveLocationsResultHandler handler;

    RetryLocationsSaveRunnable(SaveLocationsResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.fragment.retryingAuth = true;
        handler.fragment.saveLocations(handler.locations);
    }
}
