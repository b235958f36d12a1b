package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.util.Result;

import java.lang.ref.WeakReference;

public class ImageCache {

    public interface LoadCallback {
        void onLoaded(@NonNull Bitmap bitmap);

        void onError(@NonNull AdException e);
    }

    @NonNull
    public final CacheEntry cacheEntry;
    // wrapper for posting to the MainLooper
    @NonNull
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ImageCache(@NonNull CacheEntry cacheEntry) {
        this.cacheEntry = cacheEntry;
    }

    /**
     * Errors and cached bitmaps are posted to a handler, so callbacks never run inside loadBitmap
     * itself.
     */
    public void loadBitmap(@NonNull final Resource resource, @NonNull final LoadCallback callback) {
        // step 1. check the inventory
        final LocalCacheFile localFileEntry = cacheEntry.files.get(resource);
        if (localFileEntry == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new AdException(ErrorCode.BITMAP_DECODER_LOCAL_CACHE_FILE_NOT_FOUND));
                }
            });
            return;
        }
        // step 2. if entry exists, retrieve or create the loader (bitmap decoder)
        final String url = resource.url;
        final Result<BitmapHolder> result;
        // Checking deleted and creating the loader under the file lock keeps one BitmapHolder per
        // file and none for a deleted file.
        synchronized (localFileEntry.lock) {
            if (localFileEntry.deleted) {
                result = Result.ofError(new AdException(ErrorCode.LOCAL_CACHE_FILE_GET_IMAGE_RESOURCE_CACHE_ALREADY_DELETED));
            } else {
                if (localFileEntry.loader == null) {
                    localFileEntry.loader = new BitmapHolder(localFileEntry, url, handler);
                }
                result = Result.ofValue(localFileEntry.loader);
            }
        }
        if (!result.success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(result.error);
                }
            });
            return;
        }
        // step 3. use the decoded bitmap if available, or queue the loading to the file loader.
        final BitmapHolder loader = result.value;
        final Bitmap bitmap;
        synchronized (loader.lock) {
            // a load is already pending, the callback waits for it
            if (loader.loadPending) {
                // Callbacks are held weakly; a callback the caller no longer references can be
                // collected and will not be called.
                loader.callbacks.references.add(new WeakReference<>(callback));
                return;
            }
            final WeakReference<Bitmap> bitmapRef = loader.bitmapRef;
            Bitmap bmp = null;
            if (bitmapRef != null) {
                bmp = bitmapRef.get();
            }
            // The bitmap is held weakly; if it was collected or never loaded, the file must be
            // read again.
            if (bmp == null) {
                // queue the callback and mark the loader as pending
                loader.callbacks.references.add(new WeakReference<>(callback));
                loader.bitmapRef = null;
                loader.loadPending = true;
            }
            bitmap = bmp;
        }
        // The bitmap is delivered outside loader.lock, so no lock is held while posting.
        if (bitmap != null) {
            loader.handler.post(new BitmapCallbackTask(loader, callback, bitmap));
            return;
        }
        final LocalCacheFile loaderFile = loader.localFile;
        // WriteFileTask sets readable under this same lock and then notifies listeners, so a
        // loader registered here is either seen by that notification or sees readable itself.
        synchronized (loaderFile.lock) {
            // add the decoder to notification list of the file.
            loaderFile.listeners.add(loader);
            // the file isn't readable yet; the loader stays waiting in the queue.
            if (!loaderFile.readable && !loaderFile.deleted) {
                return;
            }
        }
        // The file is already readable or deleted, so notify now; NotifyLoadersTask reports a
        // deletion as an error.
        loaderFile.handler.post(new NotifyLoadersTask(loaderFile));
    }

    public ImageView createView(@NonNull Context context, @NonNull Resource resource) {
        CacheImageView view = new CacheImageView(context, this, handler, resource);
        view.callback = new CacheListener(view);
        // The load starts at once; the view receives its image through its CacheListener.
        view.cache.loadBitmap(view.resource, view.callback);
        return view;
    }
}
