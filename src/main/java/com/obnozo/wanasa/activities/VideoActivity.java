/*
 * Plays an HLS stream full screen with ExoPlayer. onCreate sets up the window and views, then
 * calls startPlayback, which builds a player and source from the intent URL and starts at once;
 * the same method restarts playback after an error. Pressing back stores in the app preferences
 * whether playback was running, and both back and destroy release the player.
 */
package com.obnozo.wanasa.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.common.AppPreferences;

import com.obnozo.wanasa.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/**
 * Full-screen HLS playback of the stream named by the video_link_bundle extra. It records whether
 * the video was still playing when the user left.
 */
public class VideoActivity extends ConnectedActivity {

    String videoUrl;
    /**
     * In this class it is set in onBackPressed: true when the player was set to play at the moment
     * back was pressed.
     */
    public boolean exitedWhilePlaying;
    AppPreferences sessionTracker;

    RelativeLayout containerLayout;
    PlayerView playerView;
    ImageView thumbnailView;
    ProgressBar progressBar;

    /**
     * Replaced by a new instance on every startPlayback call, including restarts after an error.
     */
    public SimpleExoPlayer player;
    MediaSource mediaSource;
    Player playerInterface;

    Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        // Any playback error releases the failed player, makes a new one and restarts the stream
        // from the beginning.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            player.release();
            startPlayback();
        }
    };

    @Override
    public void onBackPressed() {
        // playWhenReady reflects the request to play rather than visible frames, so a stream that
        // is still buffering counts as playing.
        if(player.getPlayWhenReady()) {
            player.release();
            exitedWhilePlaying = true;
            sessionTracker.setVideoPlaying(exitedWhilePlaying);
        }
        else {
            exitedWhilePlaying = false;
            player.release();
            sessionTracker.setVideoPlaying(exitedWhilePlaying);
        }
        super.onBackPressed();
    }

    /** A recreated or closed screen releases its player, whichever way it was left. */
    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        playerView = (PlayerView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.pbarVideo);


        progressBar = (ProgressBar) findViewById(R.id.pbarVideo);

        sessionTracker = sessionTracker.getInstance(this);
        startPlayback();

    }
    private void startPlayback() {
        player = ExoPlayerFactory.newSimpleInstance(this);
        videoUrl = getIntent().getStringExtra("video_link_bundle");
        MediaSource mediaSource = buildHlsSource(Uri.parse(videoUrl));
        // The position is reset to the start and the state is kept; with playWhenReady set below,
        // playback begins once the player is ready, so after an error the stream plays again from
        // zero.
        player.prepare(mediaSource, true, false);
        player.addListener(playerListener);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // The spinner is hidden as soon as playback is requested, not when the first frame
        // appears.
        progressBar.setVisibility(View.GONE);
    }
    /**
     * A new source is built on each call, so a restart does not reuse the failed one.
     */
    private MediaSource buildHlsSource(Uri uri) {
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory =
                new DefaultHttpDataSourceFactory("exoplayer-codelab");
        // This is the MediaSource representing the media to be played.
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }
}
