/*
 * Builds a LoadedAd for one campaign and slot from stubs/data/ads.json without any network. It
 * parses app1's entry, picks the ad and slot, and writes each of the ad's resources into a
 * CacheStorage on the given folder. The bytes come from content(), which reproduces what AdServer
 * serves. write() pushes them through the storage's own writer and handler threads, using drain()
 * to wait for each step. Tests may edit the JSON from app() before passing it to the second load.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdListResponse;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.WriteFileTask;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StoreHolder;
import com.elvovia.ad.internal.util.AppUtil;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** A LoadedAd of one of the stand-in's ads (stubs/data/ads.json), its files written to a cache folder. */
final class StandInAds {
    static LoadedAd load(File folder, int campaignId, String slotId, FiveAdFormat format) throws Exception {
        return load(folder, app(), campaignId, slotId, format);
    }

    /** The stand-in's app1: its media config and ads. */
    static JSONObject app() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ads.json")), StandardCharsets.UTF_8))
                .getJSONObject("apps").getJSONObject("app1");
    }

    static LoadedAd load(File folder, JSONObject app, int campaignId, String slotId, FiveAdFormat format) throws Exception {
        AdListResponse bundle = AdListParser.parseAdList(app);
        Ad ad = null;
        // No break: when several ads share the campaign id the last one wins; the slot loop below
        // does the same.
        for (Ad a : bundle.ads) {
            if (a.ccId.campaignId == campaignId) ad = a;
        }
        SlotConfig slot = null;
        for (SlotConfig s : bundle.mediaConfig.deliverableSlots) {
            if (s.slotId.equals(slotId)) slot = s;
        }
        ErrorReporter reporter = new ErrorReporter();
        CacheStorage storage = new CacheStorage(new StoreHolder(new DirectoryStorage(folder, reporter)),
                new ResourceKeys(new Random()), new HandlerThreadPool("test", 1), new AppUtil(), reporter);
        assertTrue(storage.initialize(1).success);
        Map<Resource, LocalCacheFile> files = new HashMap<>();
        for (Resource resource : ad.resources) {
            // A resource listed twice is written only once and shares one cache file.
            if (files.containsKey(resource)) continue;
            LocalCacheFile file = storage.getCacheEntry(resource);
            write(file, content(resource.url));
            files.put(resource, file);
        }
        // The files map becomes the LoadedAd's resource cache, which tests read back through
        // resourceCache.files.
        return new LoadedAd(new ActiveSlot(ad), bundle.mediaConfig, slot, Ad.findFormatConfig(ad, slotId),
                new AdContext("context", "app1", slotId, format, false, true), new CacheEntry(files), null, false);
    }

    /** What the stand-in serves: the test movie, or a solid PNG of the size its URL names. */
    static byte[] content(String url) throws Exception {
        if (url.endsWith(".mp4")) {
            return Files.readAllBytes(Paths.get("stubs/data/movie.mp4"));
        }
        // Any other URL must name its size as a path segment, so .../img/320x180/cc6633.png gives
        // a 320 by 180 image; a URL without one fails the assertion.
        Matcher size = Pattern.compile("/(\\d+)x(\\d+)/").matcher(url);
        assertTrue(size.find());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has every pixel zero, so the PNG is plain black whatever colour
        // the URL names.
        ImageIO.write(new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    static void write(LocalCacheFile file, byte[] data) throws Exception {
        // Opens a writer from offset 0; a write error fails with an AssertionError from the
        // listener.
        FileWriter writer = file.openFileWriter(0, new FileWriter.Listener() {
            @Override public void onSuccess() { }
            @Override public void onWriteError(@NonNull AdException e) { throw new AssertionError(e); }
        }).value;
        // Posts the whole array as one write task, then the close, both on the writer's handler in
        // that order.
        writer.handler.post(new FileWriteTask(writer, data, 0, data.length));
        writer.closeAsync();
        // The close must have run before the file's own WriteFileTask is posted, so the writer's
        // queue is drained first.
        drain(writer.handler);
        file.handler.post(new WriteFileTask(file, new LocalCacheFile.WriteCallback() {
            @Override public void onComplete() { }
            @Override public void onError(@NonNull AdException e) { throw new AssertionError(e); }
        }));
        drain(file.handler);
        // The file must end up readable; the movie tests clear this flag again for a download
        // still in progress.
        assertTrue(file.isReadable());
    }

    static void drain(Handler handler) throws InterruptedException {
        // Posts a marker behind whatever the handler already holds; as its queue runs in order,
        // the latch opens only after all earlier tasks, and the assertion fails after 5 s.
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }
}
