/*
 * Pairs a codec output buffer index with the BufferInfo the codec delivered alongside it, holding
 * that BufferInfo by reference.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

/** A decoded output buffer of a codec: its index and what the codec said about it. */
public class CodecOutput {
    public final int index;
    @NonNull public final MediaCodec.BufferInfo bufferInfo;

    public CodecOutput(int index, @NonNull MediaCodec.BufferInfo bufferInfo) {
        this.index = index;
        this.bufferInfo = bufferInfo;
    }
}
