/*
 * registers a caller's cache listener for a loaded movie ad's primary resource and starts the
 * download loop when registration succeeds, wrapping the listener in WeakMovieCacheListener first.
 * non-movie ads, fully cached files, inactive wrappers and registration errors all end the task
 * without starting downloads.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.Result;

public class MovieCacheTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final LoadedAd context;
    public final MovieCacheListener listener;

    public MovieCacheTask(final @NonNull MovieResourceCacheManager manager,
                   final @NonNull LoadedAd context,
                   final @NonNull MovieCacheListener listener) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // only movie ads are cached
        final Ad ad = this.context.ad;
        if (ad.creativeType != CreativeType.MOVIE) return;
        final Resource resource = ad.primaryResource;
        // registerListener matches downloads by resource, so ads sharing this resource join one
        // existing download instead of creating another.
        final LocalCacheFile file = this.manager.storage.getCacheEntry(resource);
        final WeakMovieCacheListener wrapper = new WeakMovieCacheListener(context, listener);
        final Result<Boolean> result = manager.registerListener(resource, file, wrapper);
        if (!result.success || !result.value) return;
        // a listener was registered, run the download loop.
        MovieResourceCacheManager.startDownloads(manager);
    }
}
