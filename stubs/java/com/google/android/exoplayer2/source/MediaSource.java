/*
 * Plain stand-in for ExoPlayer 2.9's API (a media renderer), so the app's code can run here. It keeps
 * the play state and calls the listeners; it decodes and shows no media. Written from this app's callers.
 */
package com.google.android.exoplayer2.source;

/**
 * Media a player can prepare.
 */
public interface MediaSource {
}
