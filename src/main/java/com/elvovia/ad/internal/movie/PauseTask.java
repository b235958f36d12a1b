/*
 * A Runnable posted for one pause event: it holds only the player, and all its work happens in
 * run, which forwards to the MovieAdView listener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Reports the pause with the position read when the task runs; player.listener must be a
 * MovieAdView.
 */
public class PauseTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public PauseTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).notifyPause(player.getCurrentPosition());
    }
}
