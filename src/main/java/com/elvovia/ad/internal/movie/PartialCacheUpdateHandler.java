/*
 * Passes each cache-segment update on to PartialCacheMoviePlayer.onSegmentUpdated, just as
 * PartialCacheReadyHandler does, and ignores results that arrive after the player has reached
 * ERROR.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;

public class PartialCacheUpdateHandler implements ResultHandler<CacheSegment> {

    public final PartialCacheMoviePlayer movie;

    public PartialCacheUpdateHandler(
            PartialCacheMoviePlayer movie) {
        this.movie = movie;
    }

    @Override
    public void onResult(CacheSegment segment) {
        // Resources were released by ErrorHandler, so nothing is updated.
        if (movie.state == PartialCacheMoviePlayer.PlayerState.ERROR) {
            return;
        }
        PartialCacheMoviePlayer.onSegmentUpdated(movie, segment);
    }
}
