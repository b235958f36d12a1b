/*
 * Wraps one FileStore reference so it can be passed around as a single holder object.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/**
 * The file store that CacheStorage and its tasks work on.
 */
public class StoreHolder {
    @NonNull public final FileStore fileStore;

    public StoreHolder(@NonNull FileStore fileStore) {
        this.fileStore = fileStore;
    }
}
