/*
 * Runs a result handler, given the player's current segment, as a task on the player's handler. If
 * the handler throws anything, the throwable becomes an uncaught-exception ad error passed to an
 * error handler, which runs through the safe wrapper so that its own failure is only reported.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;

/**
 * A wrapper to post a ResultHandler object to the player's handler.
 */
public class PlayerHandlerRunnable implements Runnable {

    @NonNull
    public final PartialCacheMoviePlayer movie;
    @NonNull
    public final ResultHandler handler;

    public PlayerHandlerRunnable(
            @NonNull final PartialCacheMoviePlayer movie,
            @NonNull final ResultHandler handler) {
        this.movie = movie;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            handler.onResult(movie.segment);
        } catch (Throwable e) {
            AdException adException = new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, e, null);
            ErrorHandler errorHandler = new ErrorHandler(movie, adException);
            // Jumps ahead of tasks already queued.
            movie.handler.postAtFrontOfQueue(new PlayerSafeRunnable(movie, errorHandler));
        }
    }
}
