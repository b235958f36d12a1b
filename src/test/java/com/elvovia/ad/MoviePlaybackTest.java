/*
 * Plays the movie ad from stubs/data in a MovieAdView under Robolectric, with both the
 * MediaPlayer-based full-cache player and the partial-cache player that parses the file and feeds
 * MediaCodec decoders itself. Each test builds a LoadedAd through StandInAds, shows it with
 * show(), and hands the player's renderer a surface. It then advances time with idleMain or idle
 * until the view reports completion, checking the callbacks recorded in calls. Several tests
 * corrupt, truncate or starve the cached file to drive the error, stall and resume paths, and
 * every loop is bounded so a hang fails an assertion.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.movie.MediaPlayerMoviePlayer;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.ChunkLoader;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheDataManager;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncCodec;
import com.elvovia.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stand-in's movie ad played to the end in a MovieAdView, by each of the two players. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names of the listener callbacks, in order, as recorded by the recorder that show(loaded)
     * installs; assertions print it to explain a failure.
     */
    final List<String> calls = new ArrayList<>();
    Activity activity;
    AdContext sdk;

    @Before
    public void setUp() {
        // A fresh activity and SDK per test; sdk also supplies the movie cache manager that some
        // tests replace.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new AdContext(activity, new FiveAdConfig("app1"));
    }

    MovieAdView show(LoadedAd loaded) {
        return show(loaded, BitmapAdViewTest.recorder(calls));
    }

    MovieAdView show(LoadedAd loaded, ViewEventListener listener) {
        MovieAdView view = new MovieAdView(activity, sdk, loaded, listener, null, true);
        activity.setContentView(view);
        // Robolectric's window stays GONE until the app is told it is visible.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return view;
    }

    static void idleMain(long ms) {
        // Advances the main looper's fake clock by ms and runs every task that falls due, delayed
        // ones included; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The stand-in's movie ad on the full-cache player, its MediaPlayer given the movie's info and a surface. */
    MovieAdView showFullCacheAd() throws Exception {
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 101, "custom", FiveAdFormat.CUSTOM_LAYOUT);
        String path = loaded.resourceCache.files.get(loaded.ad.primaryResource).getAbsolutePath();
        // Robolectric's MediaPlayer only plays a data source it has media info for: here 2000 ms
        // long, with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 100));
        MovieAdView view = show(loaded);
        idleMain(0);
        ((MediaPlayerMoviePlayer) view.moviePlayer).renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        return view;
    }

    @Test
    public void fullCachePlayerPlaysTheCachedFileToTheEnd() throws Exception {
        MovieAdView view = showFullCacheAd();
        MediaPlayerMoviePlayer player = (MediaPlayerMoviePlayer) view.moviePlayer;
        // 200 ms covers the 100 ms preparation delay, so playback has started by the checks below.
        idleMain(200);

        assertTrue(calls.toString(), calls.contains("onReady"));
        assertEquals(MovieAdView.PlayerState.PLAYING, view.state);
        assertEquals(2000, player.getDuration());
        int position = player.getCurrentPosition();
        idleMain(1000);
        // The shadow player's position follows the fake clock one to one, so 1000 ms of idling
        // moves it exactly 1000 ms.
        assertEquals(position + 1000, player.getCurrentPosition());
        // 200 + 1000 + 1500 = 2700 ms have passed, more than the 2000 ms movie, so it must have
        // ended.
        idleMain(1500);
        assertTrue(view.isPlaybackCompleted());
        assertTrue(calls.contains("onViewThrough"));
    }

    @Test
    public void fullCachePlayerPlaysOnWithANewMediaPlayerAfterARetryableError() throws Exception {
        MovieAdView view = showFullCacheAd();
        MediaPlayerMoviePlayer player = (MediaPlayerMoviePlayer) view.moviePlayer;
        idleMain(700);
        MediaPlayer first = player.mediaPlayer;
        // Fires the error listener of the MediaPlayer in use 700 ms in; the player is expected to
        // replace it and carry on instead of failing.
        shadowOf(first).invokeErrorListener(-38, 0);
        idleMain(200);

        assertEquals(MediaPlayerMoviePlayer.PlayerState.PLAYING, player.state);
        assertTrue(player.mediaPlayer != null && player.mediaPlayer != first);
        // Another 2000 ms, the full movie length, is enough for the rest to play.
        idleMain(2000);
        assertTrue(calls.toString(), view.isPlaybackCompleted());
    }

    /** The stand-in's movie ad, set to play on the partially cached file. */
    LoadedAd partialCacheAd() throws Exception {
        return partialCacheAd(null);
    }

    /** The same, buffering the given look-ahead (the ad's pageType), or the default where null. */
    LoadedAd partialCacheAd(JSONObject pageType) throws Exception {
        JSONObject app = StandInAds.app();
        JSONArray ads = app.getJSONArray("ads");
        // Every ad of the app is switched to the partial-cache player; putOpt adds nothing when
        // pageType is null, so the ads keep their own look-ahead setting.
        for (int i = 0; i < ads.length(); i++) {
            ads.getJSONObject(i).put("playerType", "PARTIAL_CACHE_PLAYER").putOpt("pageType", pageType);
        }
        return StandInAds.load(tmp.newFolder(), app, 101, "custom", FiveAdFormat.CUSTOM_LAYOUT);
    }

    /** Lets the player's thread and then the main thread, with the clock, run for ms. */
    static void idle(PartialCacheMoviePlayer player, long ms) {
        // The player thread runs first, so tasks it posts to the main thread run in the same call,
        // but anything the main thread then posts back waits for the next idle; hence tests often
        // call this twice.
        shadowOf(player.handler.getLooper()).idle();
        idleMain(ms);
    }

    /** Decoders that copy their input, large enough for the movie's biggest sample. */
    static void addCopyingDecoders() {
        // Each decoder copies every input buffer to its output unchanged, so samples pass through
        // without real decoding, through buffers of 8192 bytes each way.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    @Test
    public void partialCachePlayerDecodesAndPlaysToTheEnd() throws Exception {
        addCopyingDecoders();
        MovieAdView view = show(partialCacheAd());
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        idle(player, 0);
        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        for (int i = 0; i < 100 && view.state != MovieAdView.PlayerState.PLAYING; i++) {
            idle(player, 10);
        }
        assertTrue(calls.toString(), calls.contains("onReady"));
        assertEquals(2000, player.getDuration());
        // Up to 4 s of clock for a 2 s movie; a stuck player leaves the loop with the view not
        // completed.
        for (int i = 0; i < 400 && !view.isPlaybackCompleted(); i++) {
            idle(player, 10);
        }
        assertTrue(view.isPlaybackCompleted());
        assertTrue(calls.contains("onViewThrough"));
    }

    @Test
    public void partialCachePlayerPlaysPastItsLookAheadToTheEnd() throws Exception {
        addCopyingDecoders();
        // A look-ahead of 1 s on the 2 s movie: the buffers are refilled as playback goes on.
        MovieAdView view = show(partialCacheAd(new JSONObject().put("milliseconds", 1000)));
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        idle(player, 0);
        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        for (int i = 0; i < 400 && !view.isPlaybackCompleted(); i++) {
            idle(player, 10);
        }
        assertTrue(calls.toString(), view.isPlaybackCompleted());
        assertTrue(calls.toString(), calls.contains("onPlaybackStart") && calls.contains("onViewThrough"));
        // The completion reaches the view on the main thread, as the view's overlay touches views.
        assertFalse(calls.toString(), calls.contains("onViewThrough off the main thread"));
    }

    @Test
    public void partialCachePlayerResumesFromTheLastKeyFrameAfterAPause() throws Exception {
        addCopyingDecoders();
        MovieAdView view = show(partialCacheAd());
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        idle(player, 0);
        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Plays to at least 1.2 s so that the last key frame passed is the one at 1 s, not the one
        // at 0.
        for (int i = 0; i < 200 && player.getCurrentPosition() < 1200; i++) {
            idle(player, 10);
        }
        player.pause();
        idle(player, 0);
        // The movie's key frames are at 0 and 1 s: a new decoder is fed from the one at 1 s.
        assertEquals(1000000L, player.videoBuffer.queuedSamples.peekFirst().timeUs);
        player.start();
        for (int i = 0; i < 400 && !view.isPlaybackCompleted(); i++) {
            idle(player, 10);
        }
        assertTrue(view.isPlaybackCompleted());
    }

    /**
     * Shows the ad with the first 8000 bytes of its movie downloaded: 9 video and 13 audio samples
     * are complete. The movie cache manager is not running: the test hands the loader the
     * downloader's events.
     */
    MovieAdView showPartlyDownloaded() throws Exception {
        LoadedAd loaded = partialCacheAd();
        LocalCacheFile file = loaded.resourceCache.files.get(loaded.ad.primaryResource);
        try (RandomAccessFile f = new RandomAccessFile(file.getAbsolutePath(), "rw")) {
            f.setLength(8000);
        }
        // The write in StandInAds left the file marked readable; clearing the flag makes it count
        // as a file still being downloaded.
        LocalCacheFile.setReadableFlag(file, false);
        // A Handler on a looper that has already quit drops whatever is posted to it, so the movie
        // cache manager does no work and the only data events are those the test sends.
        HandlerThread stopped = new HandlerThread("stopped");
        stopped.start();
        sdk.movieCache.handler = new Handler(stopped.getLooper());
        stopped.quit();
        MovieAdView view = show(loaded);
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        idle(player, 0);
        idle(player, 0);
        // Reports the 8000 bytes on disk to the loader, which the player then parses for the
        // samples they complete.
        loader(player).onProgress(8000, false, null, false);
        idle(player, 0);
        idle(player, 0);
        return view;
    }

    static ChunkLoader loader(PartialCacheMoviePlayer player) {
        // Reaches the ChunkLoader through the player's host, which must be a
        // PartialCacheDataManager; its request's data source is where downloaded data is
        // delivered.
        return (ChunkLoader) ((PartialCacheDataManager) player.host).request.dataSource;
    }

    /** The rest of the movie arrives from the downloader. */
    static void downloadTheRest(PartialCacheMoviePlayer player) throws Exception {
        // The same file that StandInAds.content wrote to the cache, so the bytes after offset 8000
        // continue the truncated copy exactly.
        byte[] movie = Files.readAllBytes(Paths.get("stubs/data/movie.mp4"));
        // Passes everything from offset 8000 to the end of the movie in one event.
        loader(player).onData(movie, 8000, movie.length - 8000, 8000);
    }

    @Test
    public void partlyDownloadedFileGivesItsCompleteSamplesThenMoreAsDataArrives() throws Exception {
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) showPartlyDownloaded().moviePlayer;
        assertEquals(9, player.videoBuffer.samples.size());
        assertEquals(13, player.audioQueue.readyFrames.size());
        assertEquals(PartialCacheMoviePlayer.PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME, player.state);

        downloadTheRest(player);
        idle(player, 0);
        idle(player, 0);
        // Once every byte is present the buffers hold all samples of the movie, and both tracks
        // are marked finished.
        assertEquals(30, player.videoBuffer.samples.size());
        assertEquals(45, player.audioQueue.readyFrames.size());
        assertTrue(player.videoBuffer.finished);
        assertTrue(player.audioQueue.finished);
    }

    @Test
    public void partialCachePlayerStallsAtTheDownloadedEndAndRecoversWhenDataArrives() throws Exception {
        addCopyingDecoders();
        MovieAdView view = showPartlyDownloaded();
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Plays until the player runs out of downloaded samples and enters STALL, within 2 s of
        // clock.
        for (int i = 0; i < 200 && player.state != PartialCacheMoviePlayer.PlayerState.STALL; i++) {
            idle(player, 10);
        }
        assertTrue(calls.toString(), calls.contains("onStalled"));

        // The rest of the data must bring the player out of the stall, reported as onRecovered,
        // and let it reach the end.
        downloadTheRest(player);
        for (int i = 0; i < 400 && !view.isPlaybackCompleted(); i++) {
            idle(player, 10);
        }
        assertTrue(calls.toString(), calls.contains("onRecovered") && view.isPlaybackCompleted());
    }

    @Test
    public void partialCachePlayerReportsAMovieBoxThatDoesNotParse() throws Exception {
        LoadedAd loaded = partialCacheAd();
        try (RandomAccessFile f = new RandomAccessFile(loaded.resourceCache.files.get(loaded.ad.primaryResource).getAbsolutePath(), "rw")) {
            // The movie box (at 32) starts with a child that claims more bytes than the box holds.
            f.seek(40);
            f.writeInt(0x7fff0000);
        }
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) show(loaded).moviePlayer;
        // Parsing runs on the player thread; two rounds bring the failure to the ERROR state and
        // to the listener.
        idle(player, 0);
        idle(player, 0);
        assertEquals(PartialCacheMoviePlayer.PlayerState.ERROR, player.state);
        assertTrue(calls.toString(), calls.contains("handleError"));
    }

    @Test
    public void partialCachePlayerFailsAMovieWithoutTheVideoConfigurationItPlaysAsUnplayable() throws Exception {
        LoadedAd loaded = partialCacheAd();
        try (RandomAccessFile f = new RandomAccessFile(loaded.resourceCache.files.get(loaded.ad.primaryResource).getAbsolutePath(), "rw")) {
            // The video sample entry's AVC configuration box (type at 547) becomes an unknown "avcX" box.
            f.seek(550);
            // Replaces the fourth byte of the box type, which runs from 547 to 550.
            f.writeByte('X');
        }
        List<AdException> errors = new ArrayList<>();
        ViewEventListener recorder = BitmapAdViewTest.recorder(calls);
        // A proxy listener that keeps each exception passed to handleError and forwards every call
        // to the recorder, so calls is still filled.
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) show(loaded, (ViewEventListener) Proxy.newProxyInstance(
                ViewEventListener.class.getClassLoader(), new Class<?>[]{ViewEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("handleError")) errors.add((AdException) args[0]);
                    return method.invoke(recorder, args);
                })).moviePlayer;
        idle(player, 0);
        idle(player, 0);
        assertEquals(PartialCacheMoviePlayer.PlayerState.ERROR, player.state);
        // The movie cannot be played, so its ads are dropped from the cache.
        assertEquals(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, errors.get(0).errorCode);
    }

    @Test
    public void partialCachePlayerIgnoresAnErrorFromAReleasedAudioCodec() throws Exception {
        addCopyingDecoders();
        MovieAdView view = show(partialCacheAd());
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
        idle(player, 0);
        idle(player, 0);
        // The audio decoder has no codec yet; one that was made for it and released reports a late error.
        AudioDecoder decoder = player.segment.audioDecoder;
        // A real AsyncCodec bound to the audio decoder on the player's looper, released before its
        // error is delivered, so the error comes from a codec the decoder does not hold.
        AsyncCodec released = new AsyncCodec(MediaCodec.createDecoderByType("audio/mp4a-latm"), decoder, player.handler.getLooper());
        released.release();
        player.handler.post(() -> decoder.onError(released, new AdException(ErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_ON_ERROR)));
        idle(player, 0);
        // The decoder stays in INIT, showing the late error was ignored instead of failing it;
        // playback below must still finish.
        assertEquals(AudioDecoder.DecoderState.INIT, decoder.state);

        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        for (int i = 0; i < 400 && !view.isPlaybackCompleted(); i++) {
            idle(player, 10);
        }
        assertTrue(calls.toString(), view.isPlaybackCompleted());
    }

    @Test
    public void partialCachePlayerPlaysWhileTheMovieDownloads() throws Exception {
        addCopyingDecoders();
        LoadedAd loaded = partialCacheAd();
        LocalCacheFile file = loaded.resourceCache.files.get(loaded.ad.primaryResource);
        // Empties the cached movie, so every byte must come through the SDK's download.
        new RandomAccessFile(file.getAbsolutePath(), "rw").setLength(0);
        LocalCacheFile.setReadableFlag(file, false);
        AdServer server = AdServer.start();
        try {
            // The SDK's movie cache manager fetches the movie from the stand-in; the player gets its data.
            assertTrue(sdk.storage.initialize(1).success);
            // The movie cache manager runs on its own real thread here, unlike in
            // showPartlyDownloaded.
            sdk.movieCache.handlerThread.start();
            sdk.movieCache.handler = new Handler(sdk.movieCache.handlerThread.getLooper());
            MovieAdView view = show(loaded);
            PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) view.moviePlayer;
            player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
            for (int i = 0; i < 600 && !view.isPlaybackCompleted(); i++) {
                // The download runs on real threads, which the fake clock does not drive, so each
                // round also waits 5 ms of real time.
                Thread.sleep(5);
                idle(player, 10);
            }
            assertTrue(view.isPlaybackCompleted());
            assertTrue(server.await("GET cdn.example/movie.mp4", 1000) != null);
        } finally {
            server.close();
        }
    }
}
