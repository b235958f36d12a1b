/*
 * Pairs a codec input-buffer index with its ByteBuffer, and bases equality on the index alone.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InputBuffer {
    public final int index;
    public final ByteBuffer buffer;

    public InputBuffer(int index, ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }

    /**
     * Equal instances share an index, so returning the index keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof InputBuffer)) {
            return false;
        }
        // Two instances with index 3 are equal even if their buffers differ.
        return this.index == ((InputBuffer) obj).index;
    }
}
