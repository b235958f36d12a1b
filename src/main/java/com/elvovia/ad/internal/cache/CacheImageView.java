/*
 * ImageView that holds the ImageCache, main-looper Handler and Resource it shows, plus the load
 * callback that ImageCache.createView assigns and passes to loadBitmap.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Resource;

public class CacheImageView extends ImageView {

    @NonNull
    public final ImageCache cache;
    @NonNull
    public final Handler handler;
    /**
     * Not final and null until createView sets it; ImageCache keeps only weak references to
     * callbacks, so this field keeps the callback alive while the view exists.
     */
    public ImageCache.LoadCallback callback;
    @NonNull
    public final Resource resource;

    public CacheImageView(
            // context is used only for creating ImageView
            @NonNull Context context,
            @NonNull ImageCache cache,
            @NonNull Handler handler,
            @NonNull Resource resource) {
        super(context);
        this.cache = cache;
        this.handler = handler;
        this.resource = resource;
    }
}
