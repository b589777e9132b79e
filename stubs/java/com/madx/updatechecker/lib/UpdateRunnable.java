// Small replacement for the update checker (com.madx.updatechecker.lib, listener form), written
// from this app's callers.
package com.madx.updatechecker.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Checks whether a newer version of the app is published. This build is the newest version there
 * is, so the check always finds none: {@link #start()} posts
 * {@code onUpdateAvailable(false, null)} to the listener on the given handler.
 */
public class UpdateRunnable implements Runnable {

    /**
     * Told the outcome: success is true with the update dialog shown when a newer version exists,
     * false with a null dialog otherwise.
     */
    public interface OnUpdateListener {
        void onUpdateAvailable(boolean success, AlertDialog dialog);
    }

    private final Handler handler;
    private final OnUpdateListener listener;

    /**
     * context would show the update dialog; none is ever due here.
     */
    public UpdateRunnable(Context context, Handler handler, OnUpdateListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Theme of the update dialog, which is never due here.
     */
    public UpdateRunnable lightTheme(boolean lightTheme) {
        return this;
    }

    /**
     * Whether the update dialog could be dismissed; it is never due here.
     */
    public UpdateRunnable force(boolean force) {
        return this;
    }

    /**
     * Runs the check and reports on the handler's thread.
     */
    public void start() {
        handler.post(this);
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onUpdateAvailable(false, null);
        }
    }
}
