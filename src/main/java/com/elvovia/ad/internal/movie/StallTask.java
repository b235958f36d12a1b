/*
 * Holds the player and, when run, casts its listener to MovieAdView and calls notifyStalled; a
 * listener of any other type throws ClassCastException.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Reports a stall at the current position, which is read when the task runs, not when it is
 * created.
 */
public class StallTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public StallTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).notifyStalled(player.getCurrentPosition());
    }
}
