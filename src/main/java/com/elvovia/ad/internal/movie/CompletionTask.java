/*
 * Runnable that tells the player's listener, cast to MovieAdView, that playback has completed,
 * passing the player itself as the argument.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

public class CompletionTask implements Runnable {

    public final PartialCacheMoviePlayer player;

    public CompletionTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdView) player.listener).onMoviePlayerComplete(player);
    }
}
