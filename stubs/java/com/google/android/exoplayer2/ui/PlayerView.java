/*
 * Plain stand-in for ExoPlayer 2.9's API (a media renderer), so the app's code can run here. It keeps
 * the play state and calls the listeners; it decodes and shows no media. Written from this app's callers.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * The view a player renders into: a plain black frame here.
 */
public class PlayerView extends FrameLayout {

    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
