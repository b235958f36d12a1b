package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.movie.MediaPlayerMoviePlayer;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.MovieRenderer;
import com.elvovia.ad.internal.view.AdContainerView;
import com.elvovia.ad.internal.view.PlaybackOverlay;

/**
 * The view for playing an ad containing a movie
 */
public class MovieAdView extends AbstractAdView implements PlaybackOverlay.ErrorSink, MoviePlayer.PlayerListener {

    /**
     * The identity hash is appended so that several instances can be told apart by their tag.
     */
    public final String tag = MovieAdView.class.getName() + System.identityHashCode(this);

    // Playback states of the movie player.
    public enum PlayerState {
        /**
         * Normal flow is IDLE, PREPARING, FIRST_FRAME_RENDERED, then PLAYING and PAUSED, then
         * PLAYBACK_COMPLETED. A replay passes through PREPARING_FOR_REPLAY and PREPARED_FOR_REPLAY
         * back to PLAYING. Only onError sets ERROR.
         */
        ERROR,
        IDLE,
        PREPARING,
        FIRST_FRAME_RENDERED,
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED,
        PREPARING_FOR_REPLAY,
        PREPARED_FOR_REPLAY,
    }

    // Sound enabled by default.
    public boolean soundEnabled = true;
    /**
     * While true, updatePlayback never starts or resumes the movie. resumeIfPaused and replay clear
     * it.
     */
    public boolean pausedByUser;
    // When set, the movie is never started automatically.
    public boolean autoPlayDisabled;

    @NonNull
    public PlayerState state;
    @NonNull
    public final MoviePlayer moviePlayer;
    @NonNull
    public final AdRemovalHandler adRemovalHandler;
    @NonNull
    public final ErrorReporter errorReporter;
    public final ViewEventListener eventListener;

    public MovieAdView(@NonNull Context context, @NonNull AdContext adContext, @NonNull LoadedAd ad, @NonNull ViewEventListener eventListener, @Nullable AdSizeInfo adSizeData, boolean autoPlay) {
        super(context, ad, adSizeData);
        this.adRemovalHandler = adContext.adRemovalHandler;
        this.errorReporter = adContext.errorReporter;
        this.eventListener = eventListener;
        pausedByUser = false;
        this.autoPlayDisabled = !autoPlay;
        // contentView is created by the superclass constructor, so it already exists here.
        moviePlayer = createMoviePlayer(context, adContext, ad, contentView);
        state = PlayerState.IDLE;
    }

    @NonNull
    public final MoviePlayer createMoviePlayer(@NonNull Context context, @NonNull AdContext adContext, @NonNull LoadedAd ad, @NonNull AdContainerView contentView) {
        LocalCacheFile cacheFile = ad.resourceCache.files.get(ad.ad.primaryResource);
        MovieRenderer movieRenderer = new MovieRenderer(context, adContext.errorReporter);
        // The PartialCacheMoviePlayer is used only on API 16+, when the ad asks for it and a
        // looper is available. In every other case this falls back to MediaPlayerMoviePlayer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ad.ad.playerType == PlayerType.PARTIAL_CACHE_PLAYER) {
                Looper loop = adContext.looperHolder.nextLooper();
                if (loop != null) {
                    PlaybackOverlay overlay = new PlaybackOverlay(
                            context,
                            this,
                            this,
                            contentView,
                            ad.cacheSession,
                            ad.ad.resourceThumbnail,
                            movieRenderer);
                    // Build.VERSION_CODES.JELLY_BEAN보다 높을 때만 추가되도록
                    return new PartialCacheMoviePlayer(this, cacheFile, ad, adContext.movieCache, overlay, movieRenderer, loop, adContext.errorReporter);
                }
            }
        }
        PlaybackOverlay overlay = new PlaybackOverlay(
                context,
                this,
                this,
                contentView,
                ad.cacheSession,
                ad.ad.resourceThumbnail,
                movieRenderer);
        return new MediaPlayerMoviePlayer(this, cacheFile, overlay, movieRenderer);
    }

    /**
     * Preparation starts only from IDLE, so repeated attach, visibility and focus events are
     * ignored. Nothing in this class sets IDLE after the constructor, so prepare runs at most
     * once per view here.
     */
    public final void prepareOnVisibilityChange() {
        if (state != PlayerState.IDLE) {
            String.format("prepareOnVisibilityChange unexpected state: %s", state);
            return;
        }
        state = PlayerState.PREPARING;
        moviePlayer.prepare();
    }

    /**
     * Any Throwable raised while handling the error is logged, not rethrown into the caller.
     */
    public final void onError(final AdException error) {
        try {
            if (error.errorCode.shouldRemoveAd) {
                // remove ads using this movie
                adRemovalHandler.removeAdsWith(adContext.ad.primaryResource);
            }
            error.toString();
            state = PlayerState.ERROR;
            eventListener.handleError(error, moviePlayer.getCurrentPosition());
        }
        catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }

    // API to control sound
    @Override
    public void setSoundEnabled(boolean soundEnabled) {
        // Skips the player call when the value is unchanged. onMoviePlayerPrepared re-applies the
        // flag, so a change made before preparation still takes effect.
        if (this.soundEnabled == soundEnabled) {
            return;
        }
        this.soundEnabled = soundEnabled;
        moviePlayer.setAudioEnabled(soundEnabled);
    }

    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void stopPlayback() {
        moviePlayer.stop();
    }

    @Override
    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    @Override
    public void onViewVisible() {
        prepareOnVisibilityChange();
    }

    @Override
    public boolean isPlaybackCompleted() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public void seekTo(int msec) {
        moviePlayer.seekTo(msec);
    }

    @Override
    public int getDuration() {
        return moviePlayer.getDuration();
    }

    @Override
    public int getPlaybackPosition() {
        return moviePlayer.getCurrentPosition();
    }

    @Override
    public boolean isActive() {
        // IDLE and ERROR count as inactive. Every other state, including PAUSED and
        // PLAYBACK_COMPLETED, counts as active.
        return !(state == PlayerState.IDLE || state == PlayerState.ERROR);
    }


    @Override
    public void onWindowVisibilityChanged(int newVis) {
        super.onWindowVisibilityChanged(newVis);
        if (newVis == View.VISIBLE) {
            prepareOnVisibilityChange();
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int newVis) {
        super.onVisibilityChanged(changedView, newVis);
        if (newVis == View.VISIBLE) {
            prepareOnVisibilityChange();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        prepareOnVisibilityChange();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // On API 24+ the player is stopped on detach. On older versions nothing is stopped
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // pause 대신 stop을 한다.
                moviePlayer.stop();
            }
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }

    public void notifyResume(int positionMs) {
        eventListener.onPlaybackResume(positionMs);
    }

    public void notifyViewThrough(int positionMs) {
        eventListener.onViewThrough(positionMs);
    }

    // The movie players report stalls, recoveries and pauses through these.
    public void notifyStalled(int positionMs) {
        eventListener.onStalled(positionMs);
    }

    public void notifyRecovered(int positionMs) {
        eventListener.onRecovered(positionMs);
    }

    public void notifyPause(int positionMs) {
        eventListener.onPlaybackPause(positionMs);
    }

    // Plays or pauses the movie depending on how much of the view is visible.
    @Override
    public void updatePlayback() {
        // Playback needs the visible ratio to meet the ad's threshold, no pause by the user, and
        // autoplay enabled. The time and ratio are reported on every call, even when no state
        // changes.
        double ratio = getVisibleRatio();
        double minRatio = adContext.ad.visibilityThreshold;
        boolean enoughVisible = ViewUtils.isVisibleEnough(ratio, minRatio);
        boolean notPausedByUser = !pausedByUser;
        boolean shouldPlay = enoughVisible && notPausedByUser;
        if (autoPlayDisabled) {
            shouldPlay = false;
        }
        if (state == PlayerState.PLAYING && !shouldPlay) {
            state = PlayerState.PAUSED;
            moviePlayer.pause();
        } else if (state == PlayerState.FIRST_FRAME_RENDERED && shouldPlay) {
            // Only the first start, from FIRST_FRAME_RENDERED, fires onPlaybackStart. A resume from
            // PAUSED reports progress instead, and a replay start reports neither.
            state = PlayerState.PLAYING;
            moviePlayer.start();
            eventListener.onPlaybackStart();
        } else if (state == PlayerState.PAUSED && shouldPlay) {
            state = PlayerState.PLAYING;
            moviePlayer.start();
            notifyResume(moviePlayer.getCurrentPosition());
        } else if (state == PlayerState.PREPARED_FOR_REPLAY && shouldPlay) {
            state = PlayerState.PLAYING;
            moviePlayer.start();
        }
        if (state == PlayerState.PLAYING) {
            eventListener.onPlaybackPosition(moviePlayer.getCurrentPosition());
        }
        eventListener.onViewability(System.currentTimeMillis(), ratio);
    }


    // Starts playing the movie from the beginning..
    @Override
    public void replay() {
        // Clearing pausedByUser lets the replay start as soon as the player reports it is
        // prepared again.
        state = PlayerState.PREPARING_FOR_REPLAY;
        pausedByUser = false;
        moviePlayer.restart();
    }

    @Override
    public void resumeIfPaused() {
        // Reruns updatePlayback only when the user had paused. The flag is cleared under the
        // lock, and updatePlayback runs after the lock is released.
        synchronized (lock) {
            if (!pausedByUser) {
                return;
            }
            pausedByUser = false;
        }
        updatePlayback();
    }

    @Override
    public void togglePause() {
        synchronized (lock) {
            // Each call flips the flag, so two calls with no resumeIfPaused in between leave it
            // cleared.
            pausedByUser = !pausedByUser;
        }
        // Posting to the main-looper handler makes updatePlayback run on the main thread, whatever
        // thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updatePlayback();
            }
        });
    }

    @Override
    public int getMovieDuration() {
        return adContext.ad.movieDurationMs;
    }

    @Override
    public void setWindowFocused(boolean windowFocused) {
        synchronized (lock) {
            this.windowFocused = windowFocused;
        }
        // This runs with the new flag. An unfocused window gives a ratio of 0, so a PLAYING movie
        // is paused before the API 24+ stop.
        updatePlayback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!windowFocused) {
                moviePlayer.stop();
            } else {
                prepareOnVisibilityChange();
            }
        }
    }

    /**
     * Accepted only while preparing or re-preparing. Audio is re-applied, and updatePlayback may
     * start playback at once.
     */
    public void onMoviePlayerPrepared(MoviePlayer player) {
        if (state == PlayerState.PREPARING) {
            state = PlayerState.FIRST_FRAME_RENDERED;
        } else if (state == PlayerState.PREPARING_FOR_REPLAY) {
            state = PlayerState.PREPARED_FOR_REPLAY;
        } else {
            String.format("onMoviePlayerPrepare unexpected state: %s", state);
            return;
        }
        moviePlayer.setAudioEnabled(soundEnabled);
        eventListener.onReady();
        updatePlayback();
    }

    /**
     * Completion counts only while PLAYING. The position at completion is forwarded through
     * notifyViewThrough.
     */
    public void onMoviePlayerComplete(MoviePlayer player) {
        if (state != PlayerState.PLAYING) {
            String.format("onMoviePlayerComplete unexpected state: %s", state);
            return;
        }
        state = PlayerState.PLAYBACK_COMPLETED;
        notifyViewThrough(moviePlayer.getCurrentPosition());
    }
}
