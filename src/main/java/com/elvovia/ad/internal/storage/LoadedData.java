/*
 * Carries a loaded file's bytes; only the first length bytes are content, so data may be longer
 * than that.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/**
 * The bytes of a whole file as loaded by a FileStore.
 */
public class LoadedData {
    @NonNull public final byte[] data;
    public final int length;

    public LoadedData(@NonNull byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * Decodes with the platform default charset, the one the writers use with String.getBytes().
     */
    @NonNull
    public String asString() {
        // Decodes only those length bytes, not the whole array.
        return new String(data, 0, length);
    }
}
