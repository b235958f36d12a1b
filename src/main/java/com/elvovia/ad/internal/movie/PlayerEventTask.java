package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Tells the listener that playback completed; player.listener must be a MovieAdView, or the cast
 * throws.
 */
public class PlayerEventTask implements Runnable {

    public final MoviePlayer player;

    public PlayerEventTask(MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).onMoviePlayerComplete(player);
    }
}
