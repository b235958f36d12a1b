package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

/**
 * Reports completion with the position read when the task runs; player.listener must be a
 * MovieAdView.
 */
public class CompletionTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public CompletionTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).movieEventListener.notifyCompletion(player.getCurrentPosition());
    }
}
