/*
 * Plays one stream in a surface and, on failure, hands control back to GetLink for the next entry.
 * onCreate first stores the request headers on the application and then builds the player, whose
 * media source factory takes its data sources from the application. The player is released in
 * onDestroy.
 */
package com.team.vr.letgomediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

/**
 * Plays the "link" extra with the "uagent" and "ref" extras as User-Agent and Referer. When
 * playback fails and the stream came from a channel list ("uname"), GetLink tries the channel's
 * next entry ("ulink" + 1).
 */
public class PlayerActivity extends Activity implements Player.Listener {

    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        Bundle extras = getIntent().getExtras();
        TVApplication application = (TVApplication) getApplication();
        // These are stored on the application before its data source factory is built for this
        // player; a missing extra stores null.
        application.setUserAgent(extras.getString("uagent"));
        application.setReferer(extras.getString("ref"));

        player = new SimpleExoPlayer.Builder(this)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(application.buildDataSourceFactory()))
                .build();
        player.setVideoSurfaceView(findViewById(R.id.surface));
        player.addListener(this);
        // playWhenReady is set before prepare, so playback starts as soon as the source is ready.
        player.setMediaItem(MediaItem.fromUri(extras.getString("link")));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Bundle extras = getIntent().getExtras();
        String channelName = extras.getString("uname");
        // Only streams that came from a channel list carry uname; a stream opened from intent data
        // just closes on error.
        if (channelName != null) {
            Intent getLink = new Intent(this, GetLink.class);
            getLink.putExtra("uName", channelName);
            // The index of the entry that just failed, plus one: a stream from entry 2 asks
            // GetLink for entry 3. getInt gives 0 when ulink is absent, so such a failure asks for
            // entry 1.
            getLink.putExtra("uLink", extras.getInt("ulink") + 1);
            startActivity(getLink);
        }
        // Runs in both cases, so this player never stays open after an error.
        finish();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
