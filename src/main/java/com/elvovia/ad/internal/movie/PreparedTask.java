/*
 * Does the same prepared callback as the MediaPlayer path, but for a PartialCacheMoviePlayer. The
 * player is fixed at construction and passed back unchanged to onMoviePlayerPrepared.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieAdView;

/**
 * PartialCacheMoviePlayerの準備完了を通知します
 */
public class PreparedTask implements Runnable {

    public final PartialCacheMoviePlayer movie;

    public PreparedTask(@NonNull PartialCacheMoviePlayer movie) {
        this.movie = movie;
    }

    /**
     * Listener must be a MovieAdView, or the cast throws ClassCastException.
     */
    @Override
    public void run() {
        PartialCacheMoviePlayer movie = this.movie;
        ((MovieAdView) movie.listener).onMoviePlayerPrepared(movie);
    }
}
