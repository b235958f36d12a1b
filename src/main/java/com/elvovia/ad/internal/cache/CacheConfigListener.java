/*
 * Single-method listener that receives the new media config, which is never null, whenever it
 * changes.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Told by StateHolder when an update brings a new media config.
 */
public interface CacheConfigListener {
    void onMediaConfigChanged(@NonNull MediaConfig config);
}
