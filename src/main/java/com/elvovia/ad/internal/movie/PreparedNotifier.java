/*
 * Forwards the prepared event for a MediaPlayerMoviePlayer to its listener. The listener must be a
 * MovieAdView or the cast throws, and nothing is read from the player except that listener.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieAdView;

/**
 * prepared + pausedの場合の通知を行います
 */
public class PreparedNotifier implements Runnable {
    public final MediaPlayerMoviePlayer player;

    public PreparedNotifier(@NonNull MediaPlayerMoviePlayer player) {
        this.player = player;
    }

    /**
     * Posted from onPrepared only when the first frame ends in PAUSED_WITH_MEDIA_PLAYER.
     */
    @Override
    public void run() {
        MediaPlayerMoviePlayer player = this.player;
        ((MovieAdView) player.listener).onMoviePlayerPrepared(player);
    }
}
