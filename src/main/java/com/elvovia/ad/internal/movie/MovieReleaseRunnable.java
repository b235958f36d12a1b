package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieAdView;

/**
 * MoviePlayerの準備完了を通知します
 */
public class MovieReleaseRunnable implements Runnable {

    public final MoviePlayer movie;

    public MovieReleaseRunnable(@NonNull MoviePlayer movie) {
        this.movie = movie;
    }

    /**
     * Listener must be a MovieAdView, or the cast throws ClassCastException.
     */
    @Override
    public void run() {
        MoviePlayer movie = this.movie;
        ((MovieAdView) movie.listener).onMoviePlayerPrepared(movie);
    }
}
