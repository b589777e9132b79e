/*
 * Plain stand-in for ExoPlayer 2.9's API (a media renderer), so the app's code can run here. It keeps
 * the play state and calls the listeners; it decodes and shows no media. Written from this app's callers.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

/**
 * Makes players bound to the calling thread's looper (the main looper when it has none).
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return new SimpleExoPlayer(looper);
    }
}
