/*
 * Exercises the movie cache and the auxiliary cache against a local HttpServer that serves one
 * random 3000-byte body under /res/. The server honours Range headers and can be told to fail or
 * to ignore ranges. Each test hands an ad to a manager's handler, waits until the cache entry
 * turns readable and compares its stored bytes with the body. It then checks the exact Range
 * headers the server saw. Storage is a CacheStorage over a temporary folder, so every test starts
 * empty.
 */
package com.elvovia.ad.internal.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdBuilder;
import com.elvovia.ad.internal.ad.AdDuration;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.auxcache.EnqueueAdsTask;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.http.movcache.AdListLoadTask;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StoreHolder;
import com.elvovia.ad.internal.util.AppUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Both resource caches against a ranged server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled in setUp from a Random seeded with 7, so its content is the same on every run.
     */
    private final byte[] body = new byte[3000];
    /**
     * Every Range header in arrival order, null when a request had none; synchronized because the
     * server thread adds entries while the test thread reads them.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    // statuses answered, one each, before the server serves the body
    private final Queue<Integer> failures = new ConcurrentLinkedQueue<>();
    /**
     * When true, only the first request is answered with a range; later requests get the whole
     * body with 200.
     */
    private volatile boolean rangeOnlyOnce;
    private HttpServer server;
    private String base;
    private CacheStorage storage;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/res/";
        final ErrorReporter reporter = new ErrorReporter();
        storage = new CacheStorage(new StoreHolder(new DirectoryStorage(tmp.newFolder(), reporter)),
                new ResourceKeys(new Random()), new HandlerThreadPool("test", 1), new AppUtil(), reporter);
        assertTrue(storage.initialize(1).success);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        final String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        final Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        Integer status = failures.poll();
        int first = 0;
        int last = body.length - 1;
        // A range is honoured only when no failure is queued, the header has the form bytes=N- or
        // bytes=N-M, and, under rangeOnlyOnce, the request is the first one.
        if (status == null && m.matches() && !(rangeOnlyOnce && ranges.size() > 1)) {
            first = Integer.parseInt(m.group(1));
            // An open end or an end past the body is clamped to 2999: bytes=1600-3199 gives
            // Content-Range bytes 1600-2999/3000 and 1400 bytes.
            last = m.group(2).isEmpty() ? last : Math.min(last, Integer.parseInt(m.group(2)));
            ex.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
            status = 206;
        }
        // A 200 sends all 3000 bytes, a 206 the requested range, and a failure status nothing.
        final int length = status == null ? body.length : status == 206 ? last - first + 1 : 0;
        // HttpServer takes -1 as no body and 0 as chunked, hence the mapping of 0 to -1; write
        // then gets length 0 and sends nothing.
        ex.sendResponseHeaders(status == null ? 200 : status, length == 0 ? -1 : length);
        ex.getResponseBody().write(body, first, length);
        ex.close();
    }

    // a partial-cache movie ad that wants the whole movie
    private Ad movieAd() {
        final AdBuilder b = new AdBuilder();
        b.adId = "ad";
        b.campaignKey = "campaign";
        b.startTimestampMs = 0L;
        b.ccId = new CcId(1, 1, 1);
        b.expiresAtMs = Long.MAX_VALUE;
        b.adSize = new AdSize(320, 180);
        b.movieDurationMs = 15000;
        final BeaconCondition c = new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 0.5);
        b.impressionBeacon = new Beacon(BeaconType.IMPRESSION, c);
        b.viewableImpressionBeacon = new Beacon(BeaconType.VIMP, c);
        b.resourceThumbnail = Resource.fromUrl(base + "thumb.png");
        b.resource1 = Resource.fromUrl(base + "movie.mp4");
        b.playerType = PlayerType.PARTIAL_CACHE_PLAYER;
        b.partialCacheSettings = new AdDuration(15000, body.length);
        return b.build();
    }

    private MovieResourceCacheManager movieManager() {
        final MovieResourceCacheManager m = new MovieResourceCacheManager(storage, new HttpUrlConnectionFactory());
        // The test starts the thread and builds the handler on its looper itself. A segment size
        // of 1600 makes the 3000-byte movie take two ranged requests.
        m.handlerThread.start();
        m.handler = new Handler(m.handlerThread.getLooper());
        m.segmentSize = 1600;
        return m;
    }

    private void assertCached(Resource resource) throws Exception {
        final LocalCacheFile file = storage.getCacheEntry(resource);
        // Polls up to 200 × 50 ms, that is 10 s, because downloads finish on other threads.
        for (int i = 0; i < 200 && !file.isReadable(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file.isReadable());
        // Being readable is not enough: the stored bytes must match the body exactly, which
        // catches overlaps or gaps between segments.
        assertArrayEquals(body, file.storageFile.store.loadData(file.getFileName()).value.data);
    }

    // waits until the failure has scheduled its retry, then lets the first retry's 15 s pass
    private static void awaitRetryTimer(Handler handler, Supplier<Object> token) throws Exception {
        for (int i = 0; i < 200 && token.get() == null; i++) {
            Thread.sleep(50);
        }
        // the timer is posted in the same handler message that set the token
        final CountDownLatch posted = new CountDownLatch(1);
        handler.post(posted::countDown);
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
    }

    @Test
    public void movieDownloadedInTwoRangedRequestsEndsCompleteInTheCache() throws Exception {
        final Ad ad = movieAd();
        final MovieResourceCacheManager m = movieManager();
        m.handler.post(new AdListLoadTask(m, Collections.singletonList(ad)));
        assertCached(ad.primaryResource);
        // Segments start at 0 and 1600; the second asks for bytes up to 3199, and the server trims
        // that to 2999.
        assertEquals(Arrays.asList("bytes=0-1599", "bytes=1600-3199"), ranges);
    }

    @Test
    public void serverAnsweringTheWholeBodyToARangeStillGivesACorrectFile() throws Exception {
        rangeOnlyOnce = true;
        final Ad ad = movieAd();
        final MovieResourceCacheManager m = movieManager();
        m.handler.post(new AdListLoadTask(m, Collections.singletonList(ad)));
        assertCached(ad.primaryResource);
        // The second request gets a 200 with the whole body; the file must still equal the body
        // exactly, and no third request is made.
        assertEquals(2, ranges.size());
    }

    @Test
    public void failedMovieDownloadIsRetried() throws Exception {
        failures.add(500);
        final Ad ad = movieAd();
        final MovieResourceCacheManager m = movieManager();
        m.handler.post(new AdListLoadTask(m, Collections.singletonList(ad)));
        awaitRetryTimer(m.handler, () -> m.pendingToken);
        assertCached(ad.primaryResource);
        // The 500 makes the first segment repeat bytes=0-1599 once, after the timer fires; the
        // second segment then follows as usual.
        assertEquals(Arrays.asList("bytes=0-1599", "bytes=0-1599", "bytes=1600-3199"), ranges);
    }

    @Test
    public void failedAuxiliaryDownloadIsRetried() throws Exception {
        failures.add(500);
        final Ad ad = movieAd();
        final AuxiliaryResourceCacheManager m =
                new AuxiliaryResourceCacheManager(new ErrorReporter(), storage, new HttpUrlConnectionFactory());
        m.thread.start();
        m.handler = new Handler(m.thread.getLooper());
        // the movie's other resources go to the auxiliary cache: here its thumbnail
        m.handler.post(new EnqueueAdsTask(m, Collections.singletonList(ad)));
        awaitRetryTimer(m.handler, () -> m.pendingToken);
        assertCached(ad.resources.get(0));
        // The thumbnail is fetched whole with the open range bytes=0-, once failing with 500 and
        // once more after the retry timer.
        assertEquals(Arrays.asList("bytes=0-", "bytes=0-"), ranges);
    }
}
