/*
 * One Runnable per recovery event: it keeps the player reference and, when run, forwards the
 * player's current position to notifyRecovered on the listener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Reports the recovery from a stall with the position read when the task runs; player.listener
 * must be a MovieAdView.
 */
public class RecoveryTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public RecoveryTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).notifyRecovered(player.getCurrentPosition());
    }
}
