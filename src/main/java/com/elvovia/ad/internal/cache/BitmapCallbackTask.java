/*
 * Runnable that delivers one decoded bitmap to one callback. BitmapHolder posts one of these for
 * each waiting callback.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Hands a decoded bitmap to one waiting callback.
 */
public class BitmapCallbackTask implements Runnable {
    @NonNull
    public final BitmapHolder holder;
    @NonNull
    public final ImageCache.LoadCallback callback;
    /**
     * The task holds the bitmap strongly, so it cannot be collected between posting and delivery,
     * even though BitmapHolder keeps it only weakly.
     */
    @NonNull
    public final Bitmap bitmap;

    public BitmapCallbackTask(@NonNull BitmapHolder holder, @NonNull ImageCache.LoadCallback callback,
                              @NonNull Bitmap bitmap) {
        this.holder = holder;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.onLoaded(bitmap);
    }
}
