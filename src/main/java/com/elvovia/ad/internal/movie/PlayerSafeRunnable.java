package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;

/**
 * A wrapper to post a ResultHandler object to the player's handler.
 * A variation of PlayerHandlerRunnable for running the error handler.
 */
public class PlayerSafeRunnable implements Runnable {

    @NonNull
    public final MoviePlayer movie;
    @NonNull
    public final ResultHandler handler;

    public PlayerSafeRunnable(
            @NonNull final MoviePlayer movie,
            @NonNull final ResultHandler handler) {
        this.movie = movie;
        this.handler = handler;
    }

    /**
     * This works like PlayerHandlerRunnable and is used to run error handlers.
     */
    @Override
    public void run() {
        try {
            handler.onResult(movie.segment);
        } catch (Throwable e) {
            AdException adException = new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, e, null);
            ErrorHandler errorHandler = new ErrorHandler(movie, adException);
            movie.handler.postAtFrontOfQueue(new PlayerSafeRunnable(movie, errorHandler));
        }
    }
}
