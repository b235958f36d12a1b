/*
 * Holds a partial cache request and the handler its work runs on, and moves loaded video and audio
 * samples into the request's queues for the movie player. Work reaches the request through
 * postToHandler, dispatchOnHandler and release. Each of these reads the request field only when
 * its callback runs, and each does nothing once release has cleared the handler. Errors and
 * queue-ready signals go the other way: they are posted to the player's own handler. Each queue
 * has its own lock in the request, and the enqueue methods hold that lock while they measure and
 * append.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PartialCacheReadyHandler;
import com.elvovia.ad.internal.movie.PartialCacheUpdateHandler;
import com.elvovia.ad.internal.movie.PlayerHandlerRunnable;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;

import java.util.List;

/**
 * Runs partial cache requests on its handler and queues the loaded video and audio samples for
 * the movie player.
 */
public class PartialCacheDataManager implements DataSource.Listener, PartialCacheHost {

    /**
     * Passed to the Mp4FormatParser that PrepareCallback creates for the request.
     */
    @NonNull public final ErrorReporter errorReporter;

    /**
     * The cache file, ad and movie cache client are handed to each new ChunkLoader, and
     * PrepareCallback checks whether the cache is readable to choose between local and remote
     * loading.
     */
    @NonNull public final LocalCacheFile cache;
    @NonNull public final LoadedAd loadedAd;
    @NonNull public final MovieResourceCacheManager movieCacheClient;
    /**
     * Null before setup and after release; while it is null, every posting method returns or skips
     * its post, so a released manager ignores further work.
     */
    @Nullable public Handler handler;
    /**
     * Posted callbacks read this at run time, so they act on whatever request is current then;
     * release sets it to null.
     */
    @Nullable public PartialCacheRequest request;

    @NonNull public final Looper looper;
    /**
     * Cast to PartialCacheMoviePlayer wherever the manager needs the player's handler.
     */
    @NonNull public final PartialCacheHost.PartialCacheOwner owner;

    public PartialCacheDataManager(
            @NonNull ErrorReporter errorReporter,
            @NonNull LocalCacheFile cache,
            @NonNull LoadedAd loadedAd,
            @NonNull MovieResourceCacheManager movieCacheClient,
            @NonNull PartialCacheOwner owner,
            @NonNull Looper looper) {
        this.errorReporter = errorReporter;

        this.cache = cache;
        this.loadedAd = loadedAd;
        this.movieCacheClient = movieCacheClient;
        this.owner = owner;
        this.looper = looper;
    }

    /**
     * Queues the callback on the manager's handler to run with the request held at run time, and
     * reports a throwable from it as an uncaught-exception error for that request. Does nothing
     * after release.
     */
    public final void postToHandler(final ResultHandler<PartialCacheRequest> callback) {

        if (handler == null) {
            return;
        }

        // An IllegalStateException from posting is swallowed, so a failed post is dropped without
        // any report.
        try {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onResult(request);
                            } catch (Throwable e) {
                                handleError(
                                        request,
                                        new AdException(
                                                ErrorCode
                                                        .PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_UNCAUGHT_EXCEPTION,
                                                null,
                                                e,
                                                null));
                            }
                        }
                    });
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Schedules error handling for the current request at the front of the handler queue, so it
     * runs before callbacks already waiting there; skipped once the handler is gone.
     */
    public void dispatchOnHandler(@NonNull final AdException error) {
        ResultHandler<PartialCacheRequest> callback =
                new ResultHandler<PartialCacheRequest>() {
                    @Override
                    public void onResult(PartialCacheRequest request) {
                        handleError(request, error);
                    }
                };

        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new CallbackRunnable(this, callback));
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Teardown is queued at the front of the handler queue rather than done now, so it runs on the
     * handler ahead of pending work.
     */
    public void release() {

        if (handler == null) {
            // Already released.
            return;
        }

        ResultHandler<PartialCacheRequest> callback =
                new ResultHandler<PartialCacheRequest>() {
                    @Override
                    public void onResult(PartialCacheRequest current) {

                        // The loader is released along with the queued callbacks, so loading stops
                        // too.
                        if (current.dataSource != null) {
                            ((ChunkLoader) current.dataSource).release();
                        }
                        // Drops every pending callback, including any posted after this teardown
                        // was queued; clearing handler then turns later postToHandler,
                        // dispatchOnHandler and release calls into no-ops.
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                        request = null;
                    }
                };

        try {
            handler.postAtFrontOfQueue(new CallbackRunnable(this, callback));
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Reports an error for a request at most once. The first call sets ERROR and posts an
     * ErrorHandler to the front of the player's handler queue; later calls return at the state
     * check, so a cascade of failures yields one report.
     */
    public final void handleError(
            @NonNull PartialCacheRequest request, @NonNull AdException partialCacheException) {

        if (request.state == PartialCacheRequest.State.ERROR) {
            return;
        }

        request.state = PartialCacheRequest.State.ERROR;

        final PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) owner;
        ErrorHandler errorCallback =
                new ErrorHandler(player, partialCacheException);
        PlayerSafeRunnable r = new PlayerSafeRunnable(player, errorCallback);

        Handler h = player.handler;
        h.postAtFrontOfQueue(r);
    }

    /**
     * Appends video samples under the video lock and returns true when the queue holds more than
     * 50 entries afterwards, e.g. 48 queued plus 3 new gives 51. If the queue was empty and the
     * batch is not, e.g. 0 plus 3, a PartialCacheReadyHandler is posted to the player; an empty
     * batch on an empty queue posts nothing.
     */
    public final boolean enqueueVideoChunks(@NonNull List<SampleInfo> sampleInfos) {

        // Reads the field once so the whole call works on the same request.
        final PartialCacheRequest request = this.request;
        boolean wasEmptyVideo;
        boolean almostFullVideo;

        synchronized (request.videoLock) {
            int queueSize = request.videoQueue.size();
            wasEmptyVideo = (queueSize < 1) && (queueSize + sampleInfos.size() >= 1);
            almostFullVideo = queueSize + sampleInfos.size() > 50;

            for (SampleInfo sampleInfo : sampleInfos) {
                request.videoQueue.addLast(sampleInfo);
            }
        }

        // The post happens after the lock is let go, so the player's handler is never posted to
        // while the queue is locked.
        if (wasEmptyVideo) {
            final PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) owner;
            PartialCacheReadyHandler callback =
                    new PartialCacheReadyHandler(player);
            PlayerHandlerRunnable r = new PlayerHandlerRunnable(player, callback);

            Handler h = player.handler;
            h.post(r);
        }
        return almostFullVideo;
    }

    /**
     * Mirrors the video path with the audio lock and queue and the same 50-entry threshold, but
     * posts a PartialCacheUpdateHandler when the queue goes from empty to non-empty.
     */
    public final boolean enqueueAudioChunks(@NonNull List<SampleInfo> sampleInfos) {

        final PartialCacheRequest request = this.request;
        boolean wasEmptyAudio;
        boolean almostFullAudio;

        synchronized (request.audioLock) {
            int queueSize = request.audioQueue.size();

            wasEmptyAudio = (queueSize < 1) && (queueSize + sampleInfos.size() >= 1);
            almostFullAudio = queueSize + sampleInfos.size() > 50;

            for (SampleInfo sampleInfo : sampleInfos) {
                request.audioQueue.addLast(sampleInfo);
            }
        }

        if (wasEmptyAudio) {
            final PartialCacheMoviePlayer moviePlayer = (PartialCacheMoviePlayer) owner;
            PartialCacheUpdateHandler callback =
                    new PartialCacheUpdateHandler(moviePlayer);
            PlayerHandlerRunnable r = new PlayerHandlerRunnable(moviePlayer, callback);

            Handler h = moviePlayer.handler;
            h.post(r);
        }
        return almostFullAudio;
    }
}
