/*
 * Plain stand-in for ExoPlayer 2.9's API (a media renderer), so the app's code can run here. It keeps
 * the play state and calls the listeners; it decodes and shows no media. Written from this app's callers.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in player. prepare() goes to STATE_BUFFERING and then STATE_READY; setPlayWhenReady
 * starts and pauses; release() returns to STATE_IDLE and stops all callbacks. Listeners hear of
 * each change on the player's looper, after the call that made it, as with ExoPlayer.
 */
public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private boolean released;
    private MediaSource mediaSource;

    SimpleExoPlayer(Looper looper) {
        handler = new Handler(looper);
    }

    /** Loads source; with resetPosition the playback starts from the beginning. */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        if (released) return;
        mediaSource = source;
        setState(STATE_BUFFERING, true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && mediaSource != null) setState(STATE_READY, false);
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        final boolean play = playWhenReady;
        final int state = playbackState;
        post(new Event() {
            @Override
            public void send(EventListener listener) {
                listener.onPlayerStateChanged(play, state);
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        released = true;
        mediaSource = null;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setState(final int state, final boolean loading) {
        final boolean wasLoading = playbackState == STATE_BUFFERING;
        playbackState = state;
        final boolean play = playWhenReady;
        post(new Event() {
            @Override
            public void send(EventListener listener) {
                if (loading != wasLoading) listener.onLoadingChanged(loading);
                listener.onPlayerStateChanged(play, state);
            }
        });
    }

    private interface Event {
        void send(EventListener listener);
    }

    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                for (EventListener listener : new ArrayList<>(listeners)) {
                    event.send(listener);
                }
            }
        });
    }
}
