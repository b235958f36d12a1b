/*
 * Tests CacheStorage on a temporary folder in five areas. These are ranged writes that become
 * readable only after a completion marker and survive a reopen, owner-only permissions on the data
 * directory, and the cleaner's deletion of unreferenced files. The other two are bitmap decoding
 * from a completed entry and persistence of the sound setting and user attributes. Each open call
 * builds a new CacheStorage over the same folder, the way a restart would, and background work is
 * awaited by draining handlers.
 */
package com.elvovia.ad.internal.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.SoundState;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.WriteFileTask;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributeSet;
import com.elvovia.ad.internal.util.AppUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Resource movie = Resource.fromUrl("https://cdn.example/ads/movie.mp4");
    /**
     * Set by any write or completion callback that fails; the tests assert it stays null.
     */
    private AdException error;

    private CacheStorage open(File parent) {
        final ErrorReporter reporter = new ErrorReporter();
        final CacheStorage storage = new CacheStorage(new StoreHolder(new DirectoryStorage(parent, reporter)),
                new ResourceKeys(new Random()), new HandlerThreadPool("test", 1), new AppUtil(), reporter);
        // Every call makes a fresh instance over the folder, so a second open sees only what
        // reached disk.
        assertTrue(storage.initialize(13).success);
        return storage;
    }

    private static void drain(Handler handler) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A handler runs its messages in order, so once this marker runs, all earlier work on that
        // handler is done; the wait gives up after 5 s.
        handler.post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private void writeRange(LocalCacheFile file, int offset, byte[] data) throws InterruptedException {
        final FileWriter writer = file.openFileWriter(offset, new FileWriter.Listener() {
            @Override public void onSuccess() { }
            @Override public void onWriteError(@NonNull AdException e) { error = e; }
        }).value;
        // The write task is queued on the writer's handler ahead of the close request, and
        // draining that handler waits for the write.
        writer.handler.post(new FileWriteTask(writer, data, 0, data.length));
        writer.closeAsync();
        drain(writer.handler);
    }

    private void markComplete(LocalCacheFile file) throws InterruptedException {
        // This is the completion marker: the first test shows a file becomes readable only after
        // this task has run.
        file.handler.post(new WriteFileTask(file, new LocalCacheFile.WriteCallback() {
            @Override public void onComplete() { }
            @Override public void onError(@NonNull AdException e) { error = e; }
        }));
        drain(file.handler);
    }

    @Test
    public void fileWrittenInTwoRangesIsCompleteOnlyAfterItsMarkerAndFoundAfterRestart() throws Exception {
        final File parent = tmp.newFolder();
        final LocalCacheFile file = open(parent).getCacheEntry(movie);
        writeRange(file, 0, "0123456789".getBytes());
        // The second range starts at 10, right after the 10 bytes of the first, so the file holds
        // the 16 bytes 0123456789abcdef.
        writeRange(file, 10, "abcdef".getBytes());
        assertFalse(file.isReadable());
        // Without the marker the entry is unreadable both in this instance and in a reopened one.
        assertFalse(open(parent).getCacheEntry(movie).isReadable());

        markComplete(file);
        assertNull(error);
        assertTrue(file.isReadable());

        final LocalCacheFile found = open(parent).getCacheEntry(movie);
        assertTrue(found.isReadable());
        // The reopened storage maps the resource to the same file name, so the file chosen for a
        // URL persists across restarts.
        assertEquals(file.getFileName(), found.getFileName());
        final LoadedData data = found.storageFile.store.loadData(found.getFileName()).value;
        assertArrayEquals("0123456789abcdef".getBytes(), data.data);
    }

    @Test
    public void newDataDirectoryIsWritableByItsOwnerOnly() throws Exception {
        final File parent = tmp.newFolder();
        open(parent);
        final Set<PosixFilePermission> permissions =
                Files.getPosixFilePermissions(new File(parent, "com.elvovia").toPath());
        assertTrue(permissions.contains(PosixFilePermission.OWNER_WRITE));
        assertFalse(permissions.contains(PosixFilePermission.GROUP_WRITE));
        assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void cleanerDeletesTheFilesOfUnreferencedResources() throws Exception {
        final File parent = tmp.newFolder();
        final CacheStorage storage = open(parent);
        final Resource image = Resource.fromUrl("https://cdn.example/ads/image.png");
        final LocalCacheFile kept = storage.getCacheEntry(movie);
        final LocalCacheFile dropped = storage.getCacheEntry(image);
        // The movie is written but never marked complete; the last checks show the cleaner still
        // leaves its file because the movie is in the referenced set.
        writeRange(kept, 0, "movie".getBytes());
        writeRange(dropped, 0, "image".getBytes());
        markComplete(dropped);

        new CacheCleaner(storage).removeUnused(Collections.singleton(movie));
        // The checks below rely on the removal having run by the time the dropped file's handler
        // drains.
        drain(dropped.handler);

        assertFalse(dropped.isReadable());
        assertFalse(new File(new File(parent, "com.elvovia"), dropped.getFileName()).exists());
        assertTrue(new File(new File(parent, "com.elvovia"), kept.getFileName()).exists());
        // A reopened storage also finds no complete entry for the image.
        assertFalse(open(parent).getCacheEntry(image).isReadable());
    }

    @Test
    public void imageIsDecodedFromItsCompleteCacheFile() throws Exception {
        final Resource image = Resource.fromUrl("https://cdn.example/ads/image.png");
        final LocalCacheFile file = open(tmp.newFolder()).getCacheEntry(image);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", png);
        writeRange(file, 0, png.toByteArray());
        markComplete(file);
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();
        final ImageCache.LoadCallback callback = new ImageCache.LoadCallback() {
            @Override public void onLoaded(@NonNull Bitmap bitmap) { loaded.set(bitmap); }
            @Override public void onError(@NonNull AdException e) { error = e; }
        };

        // A CacheEntry holding only this resource feeds the ImageCache; the 32 × 18 PNG must
        // decode to a bitmap 32 pixels wide.
        new ImageCache(new CacheEntry(Collections.singletonMap(image, file))).loadBitmap(image, callback);
        drain(file.handler);
        // Idling the main looper runs any callback posted there before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(error);
        assertEquals(32, loaded.get().getWidth());
    }

    @Test
    public void soundSettingAndUserAttributesAreReadBackAfterRestart() throws Exception {
        final File parent = tmp.newFolder();
        final CacheStorage storage = open(parent);
        final MediaUserAttributeSet attributes = new MediaUserAttributeSet(
                Collections.singletonList(new MediaUserAttribute("age", "30")));
        storage.setUserSetting(new SoundState(SoundSetting.DISABLED));
        // The timestamp 42 is set here and also passed to the write task.
        storage.muaTimestamp = 42;
        storage.handlerProvider.createHandler().post(
                new UserAttributeWriteTask(storage, attributes.getDigest(), 42));
        // The reopen below relies on the attribute write having finished once this drain returns.
        drain(storage.handlerProvider.createHandler());

        final CacheStorage reopened = open(parent);
        assertEquals(SoundSetting.DISABLED, reopened.userSetting.soundSetting);
        // The reopened storage compares the given attributes with the digest that was saved, so an
        // unchanged set must match.
        assertTrue(reopened.isAttributeUnchanged(attributes));
    }
}
