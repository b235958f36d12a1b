/*
 * Plain value pair fixed at construction. Both fields are final and unchecked, so zero or negative
 * values pass through as given.
 */
package com.elvovia.ad.internal.ad;

/**
 * Settings of the partial cache player: how far ahead of the playback position it buffers, and
 * how many bytes of the movie must be on disk before playback may start.
 */
public class AdDuration {
    public final long milliseconds;
    public final int requiredCacheSize;

    public AdDuration(long milliseconds, int requiredCacheSize) {
        this.milliseconds = milliseconds;
        this.requiredCacheSize = requiredCacheSize;
    }
}
