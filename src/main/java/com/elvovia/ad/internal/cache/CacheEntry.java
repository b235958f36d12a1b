/*
 * Maps each resource of one loaded ad to its local file, with a mutable in-use flag that starts
 * true.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Resource;

import java.util.Map;

/**
 * The cache files of one loaded ad. CacheCleaner keeps the files of every entry still in use.
 */
public class CacheEntry {
    @NonNull
    public final Map<Resource, LocalCacheFile> files;
    /**
     * Public and mutable. Once it is false, CacheCleaner no longer has to keep these files.
     */
    public boolean inUse;

    public CacheEntry(@NonNull Map<Resource, LocalCacheFile> files) {
        this.files = files;
        this.inUse = true;
    }
}
