package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.handler.ResultHandler;

/**
 * A wrapper to post a ResultHandler object to the player's handler.
 * A variation of PlayerHandlerRunnable for running the error handler.
 */
public class PlayerSafeRunnable implements Runnable {

    @NonNull
    public final PartialCacheMoviePlayer movie;
    @NonNull
    public final ResultHandler handler;

    public PlayerSafeRunnable(
            @NonNull final PartialCacheMoviePlayer movie,
            @NonNull final ResultHandler handler) {
        this.movie = movie;
        this.handler = handler;
    }

    /**
     * This works like PlayerHandlerRunnable and is used to run error handlers, except that an error
     * handler that throws is only reported: posting another one would throw again, endlessly.
     */
    @Override
    public void run() {
        try {
            handler.onResult(movie.segment);
        } catch (Throwable e) {
            movie.errorReporter.reportError(e);
        }
    }
}
