package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Reports progress with the position read when the task runs; player.listener must be a
 * MovieAdView.
 */
public class ProgressTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public ProgressTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).movieEventListener.notifyProgress(player.getCurrentPosition());
    }
}
