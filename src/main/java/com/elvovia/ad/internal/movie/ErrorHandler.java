/*
 * Puts the player into ERROR and frees its playback resources for the given segment: animator,
 * audio, video stream, data host, sample queue and video buffer. The stored error then reaches the
 * listener later through ErrorNotifyTask.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheDataManager;
import com.elvovia.ad.internal.movie.partialcache.audio.SampleQueue;
import com.elvovia.ad.internal.movie.partialcache.video.VideoStream;

public class ErrorHandler implements ResultHandler<CacheSegment> {

    public final AdException error;
    public final PartialCacheMoviePlayer movie;

    public ErrorHandler(PartialCacheMoviePlayer movie, AdException error) {
        this.movie = movie;
        this.error = error;
    }

    @Override
    public void onResult(CacheSegment segment) {

        // Set first, because the ready and update handlers return early on ERROR and so ignore any
        // segment results that arrive after this teardown.
        movie.state = PartialCacheMoviePlayer.PlayerState.ERROR;
        movie.stopAnimator();
        movie.audioPlayer.release(segment);
        VideoStream videoStream = segment.videoStream;
        if (videoStream != null) {
            videoStream.release();
            // Nulled after release so the segment no longer holds the released stream.
            segment.videoStream = null;
        }
        ((PartialCacheDataManager) movie.host).release();
        SampleQueue sampleQueue = movie.audioQueue;
        // The queue is reset to empty and unfinished at position zero.
        sampleQueue.readyFrames.clear();
        sampleQueue.pendingFrames.clear();
        sampleQueue.finished = false;
        sampleQueue.position = 0L;

        movie.videoBuffer.clear();

        // Report the error to the listener through the player's handler.
        movie.handler.post(new ErrorNotifyTask(this));
    }
}
