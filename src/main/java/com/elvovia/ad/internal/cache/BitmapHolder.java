/*
 * Decodes an image file's bytes into a bitmap and sends the result to every callback that was
 * waiting for it. The decode runs outside lock; only loadPending, bitmapRef and callbacks change
 * under it. Success and failure both clear loadPending and empty the callback list in one locked
 * step. Each then posts one task per callback to handler, so callbacks never run under the lock or
 * on the thread that read the file.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.LoadedData;
import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The decoder of one image cache file. ImageCache queues callbacks here and marks a load pending
 * (loadPending); when the file's data arrives it is decoded once and every waiting callback is
 * answered on handler. The bitmap is kept weakly.
 */
public class BitmapHolder implements LocalCacheFile.ReadCallback {
    @NonNull
    public final Object lock = new Object();
    @NonNull
    public final LocalCacheFile localFile;
    @NonNull
    public final String url;
    @NonNull
    public final Handler handler;
    // Guarded by lock.
    public boolean loadPending;
    /**
     * A weak reference, so the garbage collector may drop the bitmap. After that, get() returns
     * null.
     */
    @Nullable
    public WeakReference<Bitmap> bitmapRef;
    @NonNull
    public final WeakList<ImageCache.LoadCallback> callbacks;

    public BitmapHolder(@NonNull LocalCacheFile localFile, @NonNull String url, @NonNull Handler handler) {
        this.localFile = localFile;
        this.url = url;
        this.handler = handler;
        this.loadPending = false;
        this.bitmapRef = null;
        this.callbacks = new WeakList<>();
    }

    @Override
    public void onLoaded(@NonNull LoadedData data) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data.data, 0, data.length);
        // decodeByteArray returns null for bytes that do not decode as an image. That case goes
        // through onError, so the waiting callbacks still get an answer.
        if (bitmap == null) {
            onError(new AdException(ErrorCode.STORAGE_ERROR, "fail to decode image: " + url));
            return;
        }
        final List<ImageCache.LoadCallback> waiting;
        synchronized (lock) {
            bitmapRef = new WeakReference<>(bitmap);
            loadPending = false;
            waiting = callbacks.snapshot();
            // Cleared in the same locked step as the snapshot. A callback added after this point
            // waits for the next load instead of being lost or called twice.
            callbacks.references.clear();
        }
        for (ImageCache.LoadCallback callback : waiting) {
            handler.post(new BitmapCallbackTask(this, callback, bitmap));
        }
    }

    @Override
    public void onError(@NonNull final AdException e) {
        final List<ImageCache.LoadCallback> waiting;
        synchronized (lock) {
            loadPending = false;
            waiting = callbacks.snapshot();
            callbacks.references.clear();
        }
        for (final ImageCache.LoadCallback callback : waiting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }
}
