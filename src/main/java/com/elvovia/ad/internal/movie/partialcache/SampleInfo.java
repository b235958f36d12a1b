/*
 * Describes one sample handed to a decoder, folding the composition offset into its time and its
 * sync and end flags into MediaCodec flag bits.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

/** One compressed sample of a track: size bytes of data from offset, and when to present it. */
public class SampleInfo {
    /**
     * Held by reference, not copied; the sample runs from data[offset] to data[offset + size - 1].
     */
    @NonNull public final byte[] data;
    public final int offset;
    public final int size;
    // Presentation time: the decode time plus the composition time offset.
    public final long timeUs;
    // MediaCodec buffer flags: 1 marks a key frame, 4 the end of the stream.
    public final int flags;
    public final boolean endOfStream;

    public SampleInfo(@NonNull byte[] data, int offset, int size, long timestampUs,
                      int compositionTimeOffset, boolean isSyncSample, boolean endOfStream) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        // Example: a decode time of 40000 with an offset of 33333 gives 73333.
        this.timeUs = timestampUs + compositionTimeOffset;
        // A sync sample that also ends the stream gets 1 | 4 = 5.
        this.flags = (isSyncSample ? 1 : 0) | (endOfStream ? 4 : 0);
        this.endOfStream = endOfStream;
    }
}
