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

    @NonNull public final ErrorReporter adContext;

    @NonNull public final LocalCacheFile cache;
    @NonNull public final LoadedAd contextInfo;
    @NonNull public final MovieResourceCacheManager movieCacheClient;
    @Nullable public Handler handler;
    @Nullable public PartialCacheRequest state;

    @NonNull public final Looper looper;
    @NonNull public final PartialCacheHost.PartialCacheOwner host;

    public PartialCacheDataManager(
            @NonNull ErrorReporter adContext,
            @NonNull LocalCacheFile cache,
            @NonNull LoadedAd contextInfo,
            @NonNull MovieResourceCacheManager movieCacheClient,
            @NonNull PartialCacheOwner host,
            @NonNull Looper looper) {
        this.adContext = adContext;

        this.cache = cache;
        this.contextInfo = contextInfo;
        this.movieCacheClient = movieCacheClient;
        this.host = host;
        this.looper = looper;
    }

    public final void postToHandler(final ResultHandler<PartialCacheRequest> callback) {

        if (handler == null) {
            return;
        }

        try {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onResult(state);
                            } catch (Throwable e) {
                                handleError(
                                        state,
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

    public void dispatchOnHandler(@NonNull final AdException error) {
        ResultHandler<PartialCacheRequest> callback =
                new ResultHandler<PartialCacheRequest>() {
                    @Override
                    public void onResult(PartialCacheRequest dc) {
                        handleError(dc, error);
                    }
                };

        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new CallbackRunnable(this, callback));
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void release() {

        if (handler == null) {
            // Already released.
            return;
        }

        ResultHandler<PartialCacheRequest> callback =
                new ResultHandler<PartialCacheRequest>() {
                    @Override
                    public void onResult(PartialCacheRequest dc) {

                        if (dc.dataSource != null) {
                            ((ChunkLoader) dc.dataSource).release();
                        }
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                        state = null;
                    }
                };

        try {
            handler.postAtFrontOfQueue(new CallbackRunnable(this, callback));
        } catch (IllegalStateException ignored) {
        }
    }

    public final void handleError(
            @NonNull PartialCacheRequest dc, @NonNull AdException partialCacheException) {

        if (dc.state == PartialCacheRequest.State.ERROR) {
            return;
        }

        dc.state = PartialCacheRequest.State.ERROR;

        final PartialCacheMoviePlayer movieDev = (PartialCacheMoviePlayer) host;
        ErrorHandler errorCallback =
                new ErrorHandler(movieDev, partialCacheException);
        PlayerSafeRunnable r = new PlayerSafeRunnable(movieDev, errorCallback);

        Handler h = movieDev.handler;
        h.postAtFrontOfQueue(r);
    }

    public final boolean enqueueVideoChunks(@NonNull List<SampleInfo> sampleInfos) {

        final PartialCacheRequest dc = state;
        boolean wasEmptyVideo;
        boolean almostFullVideo;

        synchronized (dc.videoLock) {
            int queueSize = dc.videoQueue.size();
            wasEmptyVideo = (queueSize < 1) && (queueSize + sampleInfos.size() >= 1);
            almostFullVideo = queueSize + sampleInfos.size() > 50;

            for (SampleInfo sampleInfo : sampleInfos) {
                dc.videoQueue.addLast(sampleInfo);
            }

            if (!dc.videoQueue.isEmpty()) {
                boolean hasTail = dc.videoQueue.peekLast().endOfStream;
            }
        }

        if (wasEmptyVideo) {
            final PartialCacheMoviePlayer movieDev = (PartialCacheMoviePlayer) host;
            PartialCacheReadyHandler callback =
                    new PartialCacheReadyHandler(movieDev);
            PlayerHandlerRunnable r = new PlayerHandlerRunnable(movieDev, callback);

            Handler h = movieDev.handler;
            h.post(r);
        }
        return almostFullVideo;
    }

    public final boolean enqueueAudioChunks(@NonNull List<SampleInfo> sampleInfos) {

        final PartialCacheRequest dc = state;
        boolean wasEmptyAudio;
        boolean almostFullAudio;

        synchronized (dc.audioLock) {
            int queueSize = dc.audioQueue.size();

            wasEmptyAudio = (queueSize < 1) && (queueSize + sampleInfos.size() >= 1);
            almostFullAudio = queueSize + sampleInfos.size() > 50;

            for (SampleInfo sampleInfo : sampleInfos) {
                dc.audioQueue.addLast(sampleInfo);
            }

            if (!dc.audioQueue.isEmpty()) {
                boolean hasTail = dc.audioQueue.peekLast().endOfStream;
            }
        }

        if (wasEmptyAudio) {
            final PartialCacheMoviePlayer moviePlayer = (PartialCacheMoviePlayer) host;
            PartialCacheUpdateHandler callback =
                    new PartialCacheUpdateHandler(moviePlayer);
            PlayerHandlerRunnable r = new PlayerHandlerRunnable(moviePlayer, callback);

            Handler h = moviePlayer.handler;
            h.post(r);
        }
        return almostFullAudio;
    }
}
