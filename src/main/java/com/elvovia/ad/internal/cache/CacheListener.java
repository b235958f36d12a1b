/*
 * Image-load callback that puts the loaded bitmap into one image view.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;

/**
 * Puts the loaded image into its view. A failed load leaves the view empty.
 */
public class CacheListener implements ImageCache.LoadCallback {
    @NonNull
    public final CacheImageView view;

    public CacheListener(@NonNull CacheImageView view) {
        this.view = view;
    }

    @Override
    public void onLoaded(@NonNull Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }

    /**
     * Does nothing, so the view keeps whatever image it already had.
     */
    @Override
    public void onError(@NonNull AdException e) {
    }
}
