/*
 * Holds an HTTP status code and either decoded text or raw bytes; getText falls back to decoding
 * the bytes as UTF-8.
 */
package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.Encodings;

@SuppressWarnings("WeakerAccess")
public class HttpResponse {

    public int responseCode;
    public String text;
    public byte[] bytes;

    public HttpResponse(
            @NonNull final String url,
            final int responseCode,
            @Nullable final String contentType,
            @Nullable final byte[] bytes,
            @Nullable final String text) {
        this.responseCode = responseCode;
        this.text = text;
        this.bytes = bytes;
    }

    @Nullable
    public String getText() {
        // Text takes precedence when both fields are set. Bytes are decoded again on every call,
        // and null is returned when neither is set.
        if (null != this.text) {
            return this.text;
        }
        if (null != this.bytes) {
            return new String(this.bytes, Encodings.UTF8);
        }
        return null;
    }
}
