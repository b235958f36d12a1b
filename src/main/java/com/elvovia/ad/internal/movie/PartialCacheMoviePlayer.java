/*
 * Plays a partially cached movie. Audio and video samples are pulled from the data manager's
 * request into the player's own SampleQueue and VideoBuffer, which AudioPlayer and VideoRenderer
 * read through the shared CacheSegment. Every public control method posts a PlayerHandlerRunnable
 * to handler, and the renderer's surface callbacks arrive on the same handler, so all PlayerState
 * changes happen on one thread. Starting or resuming goes through a surface request, then video
 * decoder preparation, then the audio player. Only onAudioPlayerReady starts the frame timer.
 */
package com.elvovia.ad.internal.movie;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdDuration;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.ChunkLoader;
import com.elvovia.ad.internal.movie.partialcache.FrameTimer;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheDataManager;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheHost;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheRequest;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioPlayer;
import com.elvovia.ad.internal.movie.partialcache.audio.SampleQueue;
import com.elvovia.ad.internal.movie.partialcache.video.VideoBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoStream;
import com.elvovia.ad.internal.view.MovieRenderTask;
import com.elvovia.ad.internal.view.PlaybackOverlay;

import java.util.ArrayDeque;

/**
 * This class is responsible for
 * (1) managing fetching of the movie data
 * (2) pausing / restarting the playback of the movie
 * (3) playing the audio data
 * (4) display the video data on the surface provided
 * <p>
 * The state variables in this class (including PlayerState, SampleQueue, and VideoBuffer) should be accessed from the player's handler thread.
 */
@TargetApi(16)
public class PartialCacheMoviePlayer implements PartialCacheHost.PartialCacheOwner, FrameTimer.FrameTimerListener, MovieRenderer.RendererCallback, VideoRenderer.Listener, AudioPlayer.PlayerListener, MoviePlayer {

    @NonNull
    public final String tag;
    /**
     * Runs on the looper passed in. All player state changes happen in tasks posted here.
     */
    @NonNull
    public final Handler handler;
    /**
     * Posts PauseTask and RecoveryTask to the main thread.
     */
    @NonNull
    public final Handler mainHandler;
    @NonNull
    public final PlaybackOverlay overlay;
    @NonNull
    public final MoviePlayer.PlayerListener listener;
    @NonNull
    public final LocalCacheFile cacheFile;
    @NonNull
    public final PartialCacheHost host;
    @NonNull
    public final FrameTimer frameTimer;
    @NonNull
    public final SampleQueue audioQueue;
    @NonNull
    public final VideoBuffer videoBuffer;
    @NonNull
    public final AudioPlayer audioPlayer;
    @NonNull
    public final VideoRenderer videoRenderer;
    @NonNull
    public final CacheSegment segment;
    /**
     * Fixed at construction. onSegmentUpdated adds it to the position to get the fill target.
     */
    public final long bufferAheadUs;
    public int duration;

    /**
     * Each control method checks it before acting. A task posted before a state change sees the
     * new state when it runs, not the one at posting time.
     */
    @NonNull
    public PlayerState state;
    @NonNull
    public final MovieRenderer renderer;
    @NonNull
    public final ErrorReporter errorReporter;

    public PartialCacheMoviePlayer(
            @NonNull final MoviePlayer.PlayerListener listener,
            @NonNull final LocalCacheFile cacheFile,
            @NonNull final LoadedAd loadedAd,
            @NonNull final MovieResourceCacheManager movieCacheManager,
            @NonNull final PlaybackOverlay overlay,
            @NonNull final MovieRenderer renderer,
            @NonNull final Looper looper,
            @NonNull final ErrorReporter errorReporter) {
        // The identity hash keeps tags distinct when several players exist at once.
        tag = PartialCacheMoviePlayer.class.getName() + System.identityHashCode(this);
        mainHandler = new Handler(Looper.getMainLooper());
        // The same looper goes to the data manager, and through handler.getLooper() to the audio
        // player and video renderer, so they all share this thread.
        handler = new Handler(looper);
        // -1 means the duration is not known yet; getDuration returns it unchanged.
        this.duration = -1;
        this.listener = listener;
        this.cacheFile = cacheFile;
        // A missing ad buffer duration falls back to two seconds of look-ahead.
        bufferAheadUs = getBufferAheadUs(loadedAd.ad.partialCacheSettings);
        this.overlay = overlay;
        this.renderer = renderer;
        // Renderer callbacks arrive on the player's handler, so the state fields below are touched
        // only from that thread.
        renderer.setCallback(this, handler);

        // The data manager reports back to this player as its PartialCacheOwner. fillBuffers casts
        // host back to PartialCacheDataManager to reach its request, which relies on this exact
        // type.
        host = new PartialCacheDataManager(errorReporter, cacheFile, loadedAd, movieCacheManager, this, looper);

        // The timer calls back into this player. It gets its animator only in onAudioPlayerReady.
        frameTimer = new FrameTimer(this);

        audioQueue = new SampleQueue();
        videoBuffer = new VideoBuffer();

        // The segment holds the same queue and buffer objects as this player. Clearing either one
        // through the segment or through the player clears both views.
        segment = new CacheSegment(audioQueue, videoBuffer);
        // Both consumers get the player's looper and the shared segment, and report back to this
        // player as their listener.
        audioPlayer = new AudioPlayer(handler.getLooper(), segment, this);
        videoRenderer = new VideoRenderer(handler.getLooper(), segment, this);

        // PrepareHandler accepts only INIT, so a new player must be prepared first. start in INIT
        // only reports an unexpected state.
        state = PlayerState.INIT;
        this.errorReporter = errorReporter;
    }

    /**
     * How much we should buffer ahead of the current position, in microseconds.
     */
    public static long getBufferAheadUs(@Nullable AdDuration adDuration) {
        // Milliseconds are converted to microseconds, so 1500 ms becomes 1,500,000 us. Null gives
        // 2,000,000 us.
        return (adDuration == null) ? 2000000L : adDuration.milliseconds * 1000L;
    }

    /**
     * Fills the buffers and resumes from a stall once enough data is buffered.
     */
    public static void onSegmentUpdated(PartialCacheMoviePlayer player, CacheSegment segment) {
        // The target is the current position plus the look-ahead. For example, at 3,000,000 us
        // with 2,000,000 us ahead, both streams must reach 5,000,000 us.
        final boolean success = player.fillBuffers(segment.positionUs + player.bufferAheadUs);
        if (!success) {
            // We have to wait more until we get some data.
            return;
        }
        // A stall resumes through the same surface request as start, so the decoder is set up
        // again before playback continues.
        if (player.state == PlayerState.STALL) {
            // The state is set before requestSurface, because onSurfaceCreated checks it to choose
            // the next step.
            player.state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
            player.renderer.requestSurface();
            // Both recovery branches redraw the overlay on its own handler and post RecoveryTask
            // to the main thread.
            player.overlay.handler.post(new MovieRenderTask(player.overlay));
            player.mainHandler.post(new RecoveryTask(player));
            return;
        }
        // A stall that was paused while waiting only drops back to PAUSE. No surface is requested
        // until start.
        if (player.state == PlayerState.STALL_PAUSE) {
            player.state = PlayerState.PAUSE;
            player.overlay.handler.post(new MovieRenderTask(player.overlay));
            player.mainHandler.post(new RecoveryTask(player));
            return;
        }
        // No state change needed.
    }

    /**
     * Moves the playback position on at each clock tick and keeps the buffers filled to it plus the
     * look-ahead, through the same path as arriving data.
     */
    public final void updatePosition(long positionUs) {
        // The position is set before filling, so the fill target moves with it. Example: a tick to
        // 6,000,000 us with the default look-ahead asks for data up to 8,000,000 us.
        segment.positionUs = positionUs;
        onSegmentUpdated(this, segment);
    }

    /**
     * Clearing the field after end() makes a second call do nothing.
     */
    public final void stopAnimator() {
        TimeAnimator animator = frameTimer.animator;
        if (animator != null) {
            animator.end();
            frameTimer.animator = null;
        }
    }

    /**
     * Audio decides only when its queue is waiting and has seen end of stream. Otherwise the video
     * buffer decides. The comparison is strict, so a reference time equal to the last sample time
     * is not the end.
     */
    public static boolean isReachToEnd(PartialCacheMoviePlayer player, long referenceTimeUs) {
        // Example: audio waiting and finished at 9,980,000 us. A reference of 10,000,000 is the
        // end, while 9,980,000 is not and falls through to the video check.
        if (player.audioQueue.waiting && player.audioQueue.finished && referenceTimeUs > player.audioQueue.position) {
            return true;
        }
        // While both streams are unfinished this returns false, however far the reference time
        // goes.
        return player.videoBuffer.finished && referenceTimeUs > player.videoBuffer.position;
    }

    /**
     * This is the same readiness rule fillBuffers uses at its loop tops.
     */
    public static boolean isBufferReady(PartialCacheMoviePlayer player, long referenceTimeUs) {
        if (!player.audioQueue.isAvailable(referenceTimeUs)) {
            return false;
        }
        // Example: an unfinished video buffer at 4,000,000 us is ready for a reference of
        // 4,000,000 but not for 4,000,001.
        return player.videoBuffer.finished || player.videoBuffer.position >= referenceTimeUs;
    }

    /**
     * Moves the received samples into the audio queue and the video buffer until both reach the given time.
     *
     * @return true if both the audio and the video are buffered up to the given time.
     */
    public final boolean fillBuffers(long referenceTimeUs) {
        // Samples are moved one at a time until the queue covers the target or the request has
        // none left.
        boolean audioReady;
        while (true) {
            if (audioQueue.isAvailable(referenceTimeUs)) {
                audioReady = true;
                break;
            }
            // The request is read again on every pass, through a cast that relies on host being
            // the PartialCacheDataManager made in the constructor.
            PartialCacheRequest request = ((PartialCacheDataManager) host).request;
            SampleInfo sample;
            // Before metadata arrives, there are no samples, and the audio counts as not ready.
            if (request.state != PartialCacheRequest.State.RECEIVED_METADATA) {
                sample = null;
            } else {
                boolean needsMore;
                // The request's deque is read only while holding audioLock.
                synchronized (request.audioLock) {
                    ArrayDeque<SampleInfo> samples = request.audioQueue;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    } else {
                        sample = null;
                    }
                    // The count is taken after the poll, so a load is asked for once two or fewer
                    // samples remain. loadNext runs outside the lock.
                    needsMore = samples.size() < 3;
                }
                if (needsMore) {
                    // Ask for more data when only a few samples are left.
                    ((ChunkLoader) request.dataSource).loadNext();
                }
            }
            // An empty request deque ends the loop with audio not ready, even when loadNext was
            // just asked for. New samples are moved on a later onSegmentUpdated.
            if (sample == null) {
                audioReady = false;
                break;
            }
            audioQueue.readyFrames.addLast(sample);
            // The position is the timestamp of the newest moved sample, not of the playback point.
            audioQueue.position = sample.timeUs;
            // The end-of-stream sample is still queued. Only then is the queue marked finished.
            if (sample.endOfStream) {
                audioQueue.finished = true;
            }
        }

        // The video loop mirrors the audio loop over videoLock and videoQueue, with the finished
        // flag or the last moved timestamp counted as ready in place of isAvailable.
        boolean videoReady;
        while (true) {
            // A finished buffer counts as ready whatever its position, so short streams do not
            // block playback.
            if (videoBuffer.finished || videoBuffer.position >= referenceTimeUs) {
                videoReady = true;
                break;
            }
            PartialCacheRequest request = ((PartialCacheDataManager) host).request;
            SampleInfo sample;
            if (request.state != PartialCacheRequest.State.RECEIVED_METADATA) {
                sample = null;
            } else {
                boolean needsMore;
                synchronized (request.videoLock) {
                    ArrayDeque<SampleInfo> samples = request.videoQueue;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    } else {
                        sample = null;
                    }
                    needsMore = samples.size() < 3;
                }
                if (needsMore) {
                    // Ask for more data when only a few samples are left.
                    ((ChunkLoader) request.dataSource).loadNext();
                }
            }
            if (sample == null) {
                videoReady = false;
                break;
            }
            videoBuffer.samples.addLast(sample);
            videoBuffer.position = sample.timeUs;
            if (sample.endOfStream) {
                videoBuffer.finished = true;
            }
        }
        // Both loops always run, so video is filled even when audio falls short.
        return audioReady && videoReady;
    }

    /**
     * Prepare to start the playing.
     */
    @Override
    public void prepare() {
        // PrepareHandler accepts this only in INIT. In any other state it reports and does
        // nothing.
        handler.post(new PlayerHandlerRunnable(this, new PrepareHandler(this)));
    }

    @Override
    public void stop() {
        // Like a lost surface, and like MediaPlayerMoviePlayer.stop, this releases the decoders,
        // the audio track and the frame timer, and keeps the data so that a new surface resumes.
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                onSurfaceDestroyed();
            }
        }));
    }

    /**
     * Restart the ad from the beginning: release everything and prepare again.
     */
    @Override
    public void restart() {
        // The whole reset runs as one handler task, so no other player task runs in the middle of
        // it.
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                CacheSegment segment = (CacheSegment) result;
                try {
                    // The position is zeroed first, so getCurrentPosition reads 0 from the moment
                    // the reset runs.
                    segment.positionUs = 0;
                    // This drops every task still queued on the player's handler, so earlier
                    // start, pause or prepare posts cannot run after the reset.
                    handler.removeCallbacksAndMessages(null);

                    // INIT must be set before the PrepareHandler posted at the end runs, or it
                    // reports an unexpected state.
                    state = PlayerState.INIT;

                    // In the INIT state, we need to cancel the in-progress tasks.
                    stopAnimator();

                    audioPlayer.release(segment);

                    VideoStream videoStream = segment.videoStream;
                    if (videoStream != null) {
                        videoStream.release();
                        // Nulling the field after release makes a second restart skip the stream.
                        segment.videoStream = null;
                    }

                    ((PartialCacheDataManager) host).release();

                    // The queues go back to empty at position 0 so fillBuffers refills from the
                    // beginning.
                    audioQueue.readyFrames.clear();
                    audioQueue.pendingFrames.clear();
                    audioQueue.finished = false;
                    audioQueue.position = 0L;
                    videoBuffer.clear();
                } catch (Throwable e) {
                    // Any failure, an Error included, is reported rather than thrown, because a
                    // throw here would also skip the prepare posted below.
                    AdException adException = new AdException(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, e, null);
                    ErrorHandler errorHandler = new ErrorHandler(PartialCacheMoviePlayer.this, adException);
                    // The error handler goes to the front, so it runs before the prepare posted
                    // below.
                    handler.postAtFrontOfQueue(new PlayerSafeRunnable(PartialCacheMoviePlayer.this, errorHandler));
                }

                // This is posted after the queue was cleared, so it is not removed. It is posted
                // even when releasing failed.
                handler.post(new PlayerHandlerRunnable(PartialCacheMoviePlayer.this, new PrepareHandler(PartialCacheMoviePlayer.this)));
            }
        }));
    }

    /**
     * Start the playback after having paused the movie.
     */
    @Override
    public void start() {
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                // A paused stall becomes a plain stall. Playback then resumes in onSegmentUpdated
                // once data arrives.
                if (state == PlayerState.STALL_PAUSE) {
                    state = PlayerState.STALL;
                    return;
                }

                if (state == PlayerState.PAUSE) {
                    state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                    // Playback continues in onSurfaceCreated, then through VIDEO_PREPARING and
                    // AUDIO_PREPARING.
                    renderer.requestSurface();
                } else {
                    // Example: start while PLAYING or INIT only reports the state and changes
                    // nothing.
                    errorReporter.reportMessage(String.format("start unexpected state: %s", state));
                }
            }
        }));
    }

    /**
     * Pause the playback.
     */
    @Override
    public void pause() {
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                CacheSegment segment = (CacheSegment) result;
                switch (state) {
                    // If we are doing stuff in vain, then stop it and move right into the PAUSE state.
                    case REQUESTING_SURFACE_FOR_PLAYING:
                    case VIDEO_PREPARING:
                    case AUDIO_PREPARING:
                    case PLAYING:
                        // PauseTask goes to the main thread before the state changes here. Both
                        // happen in the same handler task, so no player task runs between them.
                        mainHandler.post(new PauseTask(PartialCacheMoviePlayer.this));
                        state = PlayerState.PAUSE;
                        // Stop the in-process animation.
                        stopAnimator();
                        overlay.onPlaybackPaused(); // set UI to the pause state.
                        audioPlayer.pause(segment);
                        // The video renderer is released here, so the next start needs a new
                        // surface.
                        videoRenderer.releaseVideo(segment);
                        break;
                    case STALL:
                        // PauseTask is still posted, so the main thread learns of the pause just
                        // as for a playing movie.
                        mainHandler.post(new PauseTask(PartialCacheMoviePlayer.this));
                        // Only the state changes. onSegmentUpdated then goes to PAUSE instead of
                        // playing.
                        state = PlayerState.STALL_PAUSE;
                        break;
                    // Example: pause in INIT, PAUSE, COMPLETE or ERROR changes nothing and posts
                    // no PauseTask.
                    default:
                        // Other states need no pausing.
                        break;
                }
            }
        }));
    }

    /**
     * Not done by this player: the samples behind the playback position are dropped as it plays
     * and its data is read from the file's start only, so a seek needs a fresh data request, as
     * restart makes, kept at the target until the first frame there.
     */
    @Override
    public void seekTo(int msec) {
    }

    @Override
    public void setAudioEnabled(final boolean enableAudio) {
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                // The flag and the audio player's state change in the same handler task, so no
                // task on the player's thread sees one changed without the other.
                CacheSegment segment = (CacheSegment) result;
                // Audio changes are ignored after an error.
                if (state == PlayerState.ERROR) {
                    return;
                }
                // A repeated call with the same value changes nothing.
                if (segment.audioEnabled == enableAudio) {
                    return; // no change of state
                }
                segment.audioEnabled = enableAudio;

                // Example: unmuting in INIT_DISABLED only flips the audio state to INIT_ENABLED.
                // Muting in PLAYING_ENABLED turns the timer flag off and drops the queued audio.
                if (enableAudio) {
                    switch (audioPlayer.state) {
                        case INIT_DISABLED:
                            audioPlayer.state = AudioPlayer.PlayerState.INIT_ENABLED;
                            break;
                        // The decoder is prepared again so the unmuted setting takes effect.
                        case PLAYING_DISABLED: // unmute happened before the audio player got prepared.
                            audioPlayer.state = AudioPlayer.PlayerState.PREPARING_UNMUTE;
                            audioPlayer.prepareDecoder(segment);
                            break;
                        default:
                            // Do nothing.
                    }
                } else {
                    switch (audioPlayer.state) {
                        case INIT_ENABLED:
                            audioPlayer.state = AudioPlayer.PlayerState.INIT_DISABLED;
                            break;
                        // The audio player was waiting for audio data. With audio off, nothing is
                        // left to wait for, so it is reported ready.
                        case PREPARING_ENABLED: // generate flush
                            audioPlayer.state = AudioPlayer.PlayerState.PLAYING_DISABLED;
                            ((PartialCacheMoviePlayer) audioPlayer.listener).disableFrameTimer();
                            // clear audio queue
                            segment.audioQueue.clear();
                            ((PartialCacheMoviePlayer) audioPlayer.listener).onAudioPlayerReady();
                            break;
                        // No ready call follows here, unlike PREPARING_ENABLED. Only the state,
                        // the timer flag and the queue change.
                        case PLAYING_ENABLED: // generate flush
                            audioPlayer.state = AudioPlayer.PlayerState.PLAYING_DISABLED;
                            ((PartialCacheMoviePlayer) audioPlayer.listener).disableFrameTimer();
                            // clear audio queue
                            segment.audioQueue.clear();
                            break;
                        // No frame timer is running yet in this state, so only the queue is
                        // cleared.
                        case PREPARING_UNMUTE:
                            audioPlayer.state = AudioPlayer.PlayerState.PLAYING_DISABLED;
                            segment.audioQueue.clear();
                            break;
                        default:
                            break;
                    }
                }
            }
        }));
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        // Microseconds are truncated to milliseconds, so 2,500,999 us gives 2500.
        return (int) (segment.positionUs / 1000L);
    }

    // Called when we can start playing the movie.
    @Override
    public void onSurfaceCreated(@NonNull Surface surface) {
        // We start preparing the decoder here.
        if (state == PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME) {
            // Both paths start the renderer in the same way. Only the next state differs.
            videoRenderer.startDecoder(segment, surface);
            state = PlayerState.FIRST_FRAME_RENDERING;
        } else if (state == PlayerState.REQUESTING_SURFACE_FOR_PLAYING) {
            videoRenderer.startDecoder(segment, surface);
            state = PlayerState.VIDEO_PREPARING;
        } else {
            // A surface in any other state, for example one that arrives after pause moved
            // REQUESTING_SURFACE_FOR_PLAYING to PAUSE, is only reported and not used.
            errorReporter.reportMessage(String.format("onSurfaceCreate unexpected state: %s", state));
        }
    }

    /**
     * If the surface is lost while rendering or playing, stop and request a new surface.
     * Otherwise, nothing to do.
     */
    @Override
    public void onSurfaceDestroyed() {
        // The new state records what to resume on the next onSurfaceCreated: the first frame, or
        // playback.
        switch (state) {
            case FIRST_FRAME_RENDERING:
                state = PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                // The next surface restarts the first frame, because onSurfaceCreated maps
                // REQUESTING_SURFACE_FOR_FIRST_FRAME to FIRST_FRAME_RENDERING.
                videoRenderer.releaseVideo(segment);
                break;
            // Example: losing the surface while PLAYING stops the timer, pauses audio and releases
            // video. The next onSurfaceCreated restarts the decoder in VIDEO_PREPARING, and the
            // timer later resumes from the unchanged segment position.
            case VIDEO_PREPARING:
            case AUDIO_PREPARING:
            case PLAYING:
                // If we are playing video, then we need to stop that and move to the request surface state.
                state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                // Stop the in-process animation.
                stopAnimator();
                overlay.onPlaybackPaused();
                audioPlayer.pause(segment);
                videoRenderer.releaseVideo(segment);
                break;
            case INIT:
                // No problem
                break;
            case ERROR:
                break;
            case PAUSE:
            case COMPLETE:
            case WAITING_METADATA:
            case STALL:
            // A surface lost while one is already being waited for leaves the state alone, so the
            // next surface still carries on the pending step.
            case REQUESTING_SURFACE_FOR_FIRST_FRAME:
            case REQUESTING_SURFACE_FOR_PLAYING:
                // Nothing to do with these cases
                break;
            default:
                // do nothing if in other states
                break;
        }
    }

    // Called when the audio player is ready to play.
    public void onAudioPlayerReady() {
        // The work is posted rather than run inline, so a caller already on the handler, as in
        // setAudioEnabled, finishes first.
        handler.post(new PlayerHandlerRunnable(this, new ResultHandler() {
            @Override
            public void onResult(Object result) {
                CacheSegment segment = (CacheSegment) result;
                // Only AUDIO_PREPARING moves to PLAYING. Any other state is reported and left as
                // is.
                if (state == PlayerState.AUDIO_PREPARING) {
                    state = PlayerState.PLAYING;
                    // Start the frame timer from the current position.
                    frameTimer.startPositionUs = segment.positionUs;
                    // The timer counts from the resume point, so position equals startPositionUs
                    // plus elapsed time.
                    frameTimer.elapsedTimeUs = 0L;
                    frameTimer.running = true;
                    // A new TimeAnimator is made on each start. stopAnimator ends it and drops it
                    // on pause, on surface loss and on restart.
                    TimeAnimator animator = new TimeAnimator();
                    frameTimer.animator = animator;
                    animator.setTimeListener(frameTimer);
                    frameTimer.animator.start();

                    overlay.onPlaybackStarted();
                    return;
                }
                errorReporter.reportMessage(String.format("onAudioPlayerReady unexpected state: %s", state));
            }
        }));
    }

    /**
     * The audio decoder gave its first output. Nothing is left to do here: prepareDecoder already
     * set the clock.
     */
    public void onAudioPrepared() {
    }

    /**
     * Only the enabled flag changes. The animator, if any, keeps running.
     */
    public void disableFrameTimer() {
        frameTimer.enabled = false;
    }

    /**
     * STALL and STALL_PAUSE pair with PLAYING and PAUSE. They are entered while data is short and
     * left in onSegmentUpdated.
     */
    public enum PlayerState {
        /**
         * prepare is accepted only here, and restart returns to this state before preparing again.
         */
        INIT,
        WAITING_METADATA,
        /**
         * Left for FIRST_FRAME_RENDERING when a surface arrives, and entered again from there when
         * the surface is lost.
         */
        REQUESTING_SURFACE_FOR_FIRST_FRAME,
        FIRST_FRAME_RENDERING,
        PAUSE,
        /**
         * Entered from PAUSE by start, from STALL by onSegmentUpdated, and from the playing states
         * on surface loss. It is left in onSurfaceCreated.
         */
        REQUESTING_SURFACE_FOR_PLAYING,
        VIDEO_PREPARING,
        AUDIO_PREPARING,
        PLAYING,
        COMPLETE,
        STALL,
        STALL_PAUSE,
        /**
         * setAudioEnabled ignores calls in this state, and losing the surface here changes
         * nothing.
         */
        ERROR
    }
}
