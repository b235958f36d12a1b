/*
 * Drives one cached movie file through MediaPlayer, tracking both what the caller asked for (first
 * frame only, or playing) and how far setup has got. prepare, start and error retries ask the
 * renderer for a surface. onSurfaceCreated builds a MediaPlayer on that surface from the stored
 * file and prepares it asynchronously. onPrepared seeks to the saved position, then either starts
 * playback or posts a prepared notice. Surface loss, stop, restart and retried errors all go
 * through releasePlayer, which moves the state to a matching surface-less form so the next surface
 * picks up where playback left off. Events for the view are posted to the main-thread handler as
 * small Runnables.
 */
package com.elvovia.ad.internal.movie;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.MovieAdView;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.PlaybackCompleteTask;
import com.elvovia.ad.internal.view.PlaybackOverlay;

import java.io.IOException;

/**
 * State machine over MediaPlayer. A new MediaPlayer is created per surface; state, mediaPlayer and
 * position change under lock, while MediaPlayer calls run outside it (except pause's position read).
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MediaPlayerMoviePlayer implements MoviePlayer,
        android.media.MediaPlayer.OnInfoListener,
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        MovieRenderer.RendererCallback {

    public static final String TAG = MediaPlayerMoviePlayer.class.getName();

    /**
     * Each value pairs the wanted outcome with the setup reached: waiting for a surface, preparing
     * a MediaPlayer, or holding a prepared one.
     */
    public enum PlayerState {
        INITIALIZED, // メディアファイル設定前
        /**
         * Set by prepare and by releasePlayer; the next onSurfaceCreated moves it to
         * RENDERING_FIRST_FRAME and creates a MediaPlayer.
         */
        WAITING_SURFACE_FOR_FIRST_FRAME,
        /**
         * A MediaPlayer is being prepared only to show the first frame; onPrepared then parks it
         * in PAUSED_WITH_MEDIA_PLAYER and posts PreparedNotifier.
         */
        RENDERING_FIRST_FRAME,
        /**
         * Paused with no MediaPlayer; start asks the renderer for a surface again.
         */
        PAUSED_WITHOUT_SURFACE,
        /**
         * Reached from start in PAUSED_WITHOUT_SURFACE, or from releasePlayer during playback; the
         * next surface moves it to PREPARING_FOR_PLAYING.
         */
        WAITING_SURFACE_FOR_PLAYING,
        /**
         * onPrepared moves this to PLAYING and starts the MediaPlayer.
         */
        PREPARING_FOR_PLAYING, // 非同期初期化を待っています
        PLAYING, // 再生中
        PAUSED_WITH_MEDIA_PLAYER, // 一時停止中 / PlayerListener#onMoviePlayerPreparedが呼ばれるのはこの状態になった時
        /**
         * Set only by onCompletion; start, pause and seekTo ignore it, prepare refuses it, and
         * restart is the way back to INITIALIZED.
         */
        COMPLETE, // 再生完了
        /**
         * restart refuses to leave this state, and start, pause and seekTo do nothing in it.
         */
        ERROR, // 続行不能なエラー
    }


    // オーディオが有効か？同期して設定すべき情報
    public boolean audioEnabled;

    // 再生状態
    // 同期して操作すべき情報
    @NonNull
    public PlayerState state;

    /**
     * Assigned at the end of onSurfaceCreated once prepareAsync succeeded, and again by
     * onPrepared; cleared by releasePlayer and at the start of onSurfaceCreated.
     */
    @Nullable
    public MediaPlayer mediaPlayer;
    // onPreparedで設定される動画の長さ
    public int duration;
    // 途中までの再生位置、 state == PLAYING以外の場合のみ有効
    public int position;
    // onError(-38)時のリトライ回数
    public int retryCount;

    // state/mediaPlayer/positionなどは非同期処理で触られるので必要
    public final Object lock = new Object();

    /**
     * Cast to MovieAdView wherever errors or events are reported, so any other PlayerListener type
     * would throw ClassCastException there.
     */
    @NonNull
    public final PlayerListener listener;
    /**
     * Answers requestSurface through onSurfaceCreated and onSurfaceDestroyed; its own lock guards
     * surface, callback and callbackHandler, which onCompletion takes over.
     */
    @NonNull
    public final MovieRenderer renderer;
    /**
     * Told directly when playback starts or pauses; completion is posted to its own handler
     * instead.
     */
    @NonNull
    public final PlaybackOverlay overlay;

    /**
     * The cached movie; it is made readable and passed by absolute path to every new MediaPlayer.
     */
    @NonNull
    public final LocalCacheFile storage;

    // 通知をメインスレッドに投げるために使う
    @NonNull
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registers this object as the renderer's callback together with the main-thread handler.
     * Audio starts enabled, position and duration start at 0, and the state starts at INITIALIZED.
     */
    public MediaPlayerMoviePlayer(@NonNull PlayerListener listener, @NonNull LocalCacheFile storage,
                                  @NonNull PlaybackOverlay overlay,
                                  @NonNull MovieRenderer renderer) {
        this.listener = listener;
        this.storage = storage;
        this.overlay = overlay;
        this.renderer = renderer;
        this.renderer.setCallback(this, this.handler);
        this.duration = 0;
        this.position = 0;
        this.audioEnabled = true;
        this.state = PlayerState.INITIALIZED;
        this.retryCount = 0;
    }

    @Override
    public void prepare() {
        // Only INITIALIZED proceeds; renderer.requestSurface() runs outside the lock.
        synchronized (lock) {
            switch (this.state) {
                case INITIALIZED:
                    break;
                default:
                    // prepare多重呼び出しは許容しない
                    return;
            }
            this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        // The answer, onSurfaceCreated, turns WAITING_SURFACE_FOR_FIRST_FRAME into
        // RENDERING_FIRST_FRAME and builds the MediaPlayer.
        renderer.requestSurface();
    }

    /**
     * Only tears down the MediaPlayer. The state drops to its surface-less form (PLAYING becomes
     * WAITING_SURFACE_FOR_PLAYING), not INITIALIZED, and no new surface is requested.
     */
    @Override
    public void stop()  {
        releasePlayer();
        return;
    }

    /**
     * Rewinds to 0 and goes through prepare again, so the result is a first frame shown paused,
     * not playback. retryCount is left as it was.
     */
    @Override
    public void restart() {
        synchronized (lock) {
            if (this.state == PlayerState.ERROR) {
                return;
            }
            // Reset under lock first, so releasePlayer leaves INITIALIZED unchanged and does not
            // overwrite position, and prepare passes its INITIALIZED check.
            this.state = PlayerState.INITIALIZED;
            this.position = 0;
        }
        releasePlayer();
        prepare();
    }

    @Override
    public void start() {
        final MediaPlayer mp;
        final PlayerState resultState;
        synchronized (lock) {
            mp = this.mediaPlayer;
            switch (this.state) {
                // Start is not remembered during first-frame setup: the player still ends paused
                // in PAUSED_WITH_MEDIA_PLAYER, and start must be called again after that.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    break;
                case PAUSED_WITHOUT_SURFACE:
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    this.state = PlayerState.PLAYING;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    return;
                case INITIALIZED:
                case ERROR:
                case COMPLETE:
                    return;
                default:
                    break;
            }
            resultState = this.state;
        }

        if (resultState == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            renderer.requestSurface();
            return;
        }

        if (resultState == PlayerState.PLAYING) {
            // mp was read under the same lock that saw PAUSED_WITH_MEDIA_PLAYER, which onPrepared
            // only sets after storing the prepared player.
            mp.start();
            this.overlay.onPlaybackStarted();
            return;
        }
        // PlayerState.Playing以外の時はstartしない
    }

    @Override
    public void pause() {
        final PlayerState resultState;
        final MediaPlayer mp;
        synchronized (lock) {
            mp = this.mediaPlayer;
            switch (this.state) {
                case INITIALIZED:
                    return;
                // First-frame setup keeps going; only the overlay pause and the position notice
                // below happen.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case PLAYING:
                    // Stored with the paused state, so getCurrentPosition never sees one without the other.
                    this.position = mp.getCurrentPosition();
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                    return;
                default:
                    break;
            }
            resultState = this.state;
        }
        if (resultState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // PlayingからPauseに変化したケース
            mp.pause();
        }
        // Runs for every accepted state, including the first-frame ones. When PositionUpdater runs
        // later on the main thread, getCurrentPosition returns the stored position unless playback
        // has resumed by then.
        this.overlay.onPlaybackPaused();
        this.handler.post(new PositionUpdater(this));
    }

    @Override
    public void seekTo(int msec) {
        final MediaPlayer mp;
        synchronized (lock) {
            switch (this.state) {
                // The state is kept: a paused player stays paused, a playing one plays on.
                case PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                    mp = this.mediaPlayer;
                    break;
                case COMPLETE:
                case ERROR:
                    return;
                default:
                    // No prepared MediaPlayer: onPrepared seeks the next one to the stored position.
                    mp = null;
                    break;
            }
            // Stored in every accepted state, so getCurrentPosition outside PLAYING and the next
            // onPrepared both use it. Example: seekTo(5000) while waiting for a surface makes
            // onPrepared seek the new MediaPlayer to 5000.
            this.position = msec;
        }
        if (mp != null) {
            mp.seekTo(msec);
        }
    }

    @Override
    public void setAudioEnabled(boolean enable) {
        final MediaPlayer mp;
        synchronized (lock) {
            mp = this.mediaPlayer;
            this.audioEnabled = enable;
            switch (this.state) {
                case PAUSED_WITH_MEDIA_PLAYER:
                case PLAYING:
                    break;
                default:
                    // PlayerState.Play / Pause以外の場合はaudioEnabledの設定だけ
                    return;
            }
        }
        final float volume = enable ? 1.0f : 0.0f;
        mp.setVolume(volume, volume);
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    @Override
    public int getCurrentPosition() {
        final MediaPlayer mp;
        synchronized (lock) {
            if (this.state != PlayerState.PLAYING) {
                return this.position;
            }
            mp = this.mediaPlayer;
        }
        return mp.getCurrentPosition();
    }

    @Override
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        // 無視する
        return false;
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        final PlayerState resultState;
        final int duration = mp.getDuration();
        final boolean audioEnabled;
        synchronized (lock) {
            this.duration = duration;
            this.mediaPlayer = mp;
            audioEnabled = this.audioEnabled;
            switch (this.state) {
                // Only the seek and volume below happen; nothing is started or notified.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    break;
                case RENDERING_FIRST_FRAME:
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                // A pause arrived during preparation. mediaPlayer stays stored but is not started;
                // start then requests a new surface through WAITING_SURFACE_FOR_PLAYING.
                case PAUSED_WITHOUT_SURFACE:
                    return;
                case PREPARING_FOR_PLAYING:
                    this.state = PlayerState.PLAYING;
                    break;
                case INITIALIZED:
                case WAITING_SURFACE_FOR_PLAYING:
                case PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                    return;
                default:
                    break;
            }
            resultState = this.state;
        }

        // Resumes from the saved position after surface loss or a seek; position is 0 on a fresh or
        // restarted run that was not sought.
        mp.seekTo(position);
        final float volume = audioEnabled ? 1.0f : 0.0f;
        mp.setVolume(volume, volume);
        if (resultState == PlayerState.PLAYING) {
            mp.start();
            this.overlay.onPlaybackStarted();
        } else if (resultState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // The first frame is ready; PreparedNotifier goes to the main-thread handler, and the
            // player waits for start in PAUSED_WITH_MEDIA_PLAYER.
            this.handler.post(new PreparedNotifier(this));
        }
        return;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        final int tmpPosition = mp.getCurrentPosition();

        synchronized (lock) {
            this.position = tmpPosition;
            this.state = PlayerState.COMPLETE;
        }
        this.overlay.handler.post(new PlaybackCompleteTask(this.overlay));

        // 再生完了後も映像が表示され続けないようにsurfaceを解放する
        MovieRenderer renderer = this.renderer;
        final Surface surface;
        final MovieRenderer.RendererCallback callback;
        final Handler callbackHandler;
        synchronized (renderer.lock) {
            surface = renderer.surface;
            renderer.surface = null;
            callback = renderer.callback;
            callbackHandler = renderer.callbackHandler;
        }
        if (surface != null) {
            // With a registered callback, SurfaceDestroyedNotifier handles the surface on the
            // callback's handler; without one, the surface is released here.
            if (callback != null && callbackHandler != null) {
                callbackHandler.post(new SurfaceDestroyedNotifier(renderer, callback, surface));
            } else {
                surface.release();
            }
        }

        this.handler.post(new CompletionNotifier(this));
    }

    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        if (what == -38 && extra == 0 && this.retryCount < 3) {
            // MediaPlayerを作りなおして再度準備する
            // releasePlayer keeps the state's intent without a surface; asking for the surface
            // again makes onSurfaceCreated create and prepare a new MediaPlayer.
            this.retryCount++;
            // releasePlayer keeps the intent, for example PLAYING becomes
            // WAITING_SURFACE_FOR_PLAYING at the current position, so the requested surface
            // resumes playback.
            releasePlayer();
            renderer.requestSurface();
            return true;
        }
        // Any other error, or a fourth -38, reaches the view as an AdException carrying what,
        // extra and the retry count. Returning true keeps MediaPlayer from also calling
        // onCompletion.
        AdException e = new AdException(ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION,
                String.format("what: %d, extra: %d, retry: %d", what, extra, this.retryCount), null, null);
        ((MovieAdView) this.listener).onError(e);
        return true;
    }

    @Override
    public void onSurfaceCreated(@NonNull Surface surface) {
        synchronized (lock) {
            // Cleared first and assigned only at the end, so other methods see null while the new
            // player is being built.
            this.mediaPlayer = null;
            switch (this.state) {
                case RENDERING_FIRST_FRAME:
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    this.state = PlayerState.RENDERING_FIRST_FRAME;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                    this.state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    // 想定外の呼び出しだが、再生準備からやり直す
                    this.state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                // No MediaPlayer is created; start later moves to WAITING_SURFACE_FOR_PLAYING and
                // requests a surface.
                case PAUSED_WITH_MEDIA_PLAYER:
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
                default:
                    // INITIALIZED / PAUSED_WITHOUT_SURFACE / COMPLETE / ERROR では何もしない
                    return;
            }
        }

        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setSurface(surface);
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);

            {
                // If the file cannot be made readable, the new player is released and the view
                // gets the error. The state stays as set above.
                Result result = this.storage.setFileReadable(true);
                if (!result.success) {
                    mp.release();
                    AdException e = new AdException(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, null, null, result.error);
                    ((MovieAdView) this.listener).onError(e);
                    return;
                }
            }

            mp.setDataSource(this.storage.getAbsolutePath());

            // Preparation completes in onPrepared. The player is published only after prepareAsync
            // returned, so the field never points at a player whose setup threw.
            mp.prepareAsync();
            synchronized (lock) {
                this.mediaPlayer = mp;
            }
        } catch (IOException e) {
            // On this path and the IllegalStateException path, the player is released and the view
            // is told. The state is left as set above, for example RENDERING_FIRST_FRAME.
            mp.release();
            AdException adException = new AdException(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, null, e, null);
            ((MovieAdView) this.listener).onError(adException);
            return;
        } catch (IllegalStateException e) {
            mp.release();
            AdException adException = new AdException(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION, null, e, null);
            ((MovieAdView) this.listener).onError(adException);
            return;
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        releasePlayer();
    }

    /**
     * Detaches the player under the lock and maps the state to its surface-less form: first-frame
     * states become WAITING_SURFACE_FOR_FIRST_FRAME, paused states become PAUSED_WITHOUT_SURFACE,
     * and play states become WAITING_SURFACE_FOR_PLAYING. Other states are kept. The MediaPlayer
     * itself is torn down outside the lock.
     */
    public final void releasePlayer() {
        final MediaPlayer mp;
        final PlayerState resultState;
        synchronized (lock) {
            mp = this.mediaPlayer;
            resultState = this.state;
            this.mediaPlayer = null;
            switch (resultState) {
                case RENDERING_FIRST_FRAME:
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                default:
                    break;
            }
            // With no player, position stays untouched; restart relies on this after it sets 0.
            if (mp == null) {
                return;
            }
        }

        // 再生中だった場合は再開できるように再生位置を保持しておく
        final int retryPosition;
        // Only PLAYING overwrites position, with the live value, because pause already stored it
        // for a paused player. Example: playing at 12000 ms becomes WAITING_SURFACE_FOR_PLAYING
        // with position 12000, and the next onPrepared seeks there.
        if (resultState == PlayerState.PLAYING) {
            retryPosition = mp.getCurrentPosition();
        } else {
            retryPosition = 0;
        }

        mp.setSurface(null);
        mp.reset();
        mp.release();

        if (resultState == PlayerState.PLAYING) {
            synchronized (lock) {
                this.position = retryPosition;
            }
        }
    }
}
