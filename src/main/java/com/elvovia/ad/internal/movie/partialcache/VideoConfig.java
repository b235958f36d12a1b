/*
 * Carries the video track's settings as one set of final references; nothing is checked or derived
 * here.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/** The H.264 video track: its size, its parameter sets with start codes, and the avcC profile and level. */
public class VideoConfig {
    public final int width;
    public final int height;
    /**
     * Both buffers are kept as passed, so their position and limit are shared with anyone else who
     * reads them.
     */
    @NonNull public final ByteBuffer sps;
    @NonNull public final ByteBuffer pps;
    public final int profile;
    public final int level;

    public VideoConfig(int width, int height, @NonNull ByteBuffer sps, @NonNull ByteBuffer pps, int profile, int level) {
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
        this.profile = profile;
        this.level = level;
    }
}
