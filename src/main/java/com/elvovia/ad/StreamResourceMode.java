/*
 * Pairs each stream resource mode with its integer code, 1 or 2.
 */
package com.elvovia.ad;

public enum StreamResourceMode {
    STREAM_SHARED_RESOURCE(1),
    STREAM_NON_SHARED_RESOURCE(2);

    public final int code;

    StreamResourceMode(final int code) {
        this.code = code;
    }
}
