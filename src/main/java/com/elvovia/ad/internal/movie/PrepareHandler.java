/*
 * Carries out a prepare request on the player's handler. Only a player still in INIT moves to
 * WAITING_METADATA. After that, the player's host, cast to a partial-cache data manager, is
 * released, given a fresh request and a new handler on its looper, and sent a prepare callback.
 * Any throwable during that reset, including a failed cast, becomes a prepare-failed ad error that
 * is handled at the front of the player's queue.
 */
package com.elvovia.ad.internal.movie;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheDataManager;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheRequest;
import com.elvovia.ad.internal.movie.partialcache.PrepareCallback;

public class PrepareHandler implements ResultHandler {
    @NonNull
    public final PartialCacheMoviePlayer movie;

    public PrepareHandler(@NonNull PartialCacheMoviePlayer movie) {
        this.movie = movie;
    }

    @Override
    public void onResult(Object result) {
        if (movie.state != PartialCacheMoviePlayer.PlayerState.INIT) {
            // Only a player in the INIT state can be prepared.
            movie.errorReporter.reportMessage(String.format("prepare unexpected state: %s", movie.state.toString()));
            return;
        }

        // The state is set before the reset, so it stays WAITING_METADATA even if the reset
        // throws.
        movie.state = PartialCacheMoviePlayer.PlayerState.WAITING_METADATA;
        try {
            // Reset the data manager before starting a new request.
            PartialCacheDataManager dataManager = (PartialCacheDataManager) movie.host;
            dataManager.release();
            dataManager.request = new PartialCacheRequest();
            dataManager.handler = new Handler(dataManager.looper);
            dataManager.postToHandler(new PrepareCallback(dataManager));
        } catch (Throwable e) {
            AdException adException = new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, e, null);
            ErrorHandler errorHandler = new ErrorHandler(movie, adException);
            movie.handler.postAtFrontOfQueue(new PlayerSafeRunnable(movie, errorHandler));
        }
    }
}
