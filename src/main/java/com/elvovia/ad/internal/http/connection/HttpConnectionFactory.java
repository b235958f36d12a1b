/*
 * Lets callers open an HTTP connection and get a Result back instead of an exception, and lets
 * them be handed another implementation.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.Result;

/**
 * Opens connections for HttpSender and the resource downloaders. A non-null body is sent with the
 * request; range and acceptEncoding become the Range and Accept-Encoding headers.
 */
public interface HttpConnectionFactory {
    /**
     * Both timeouts are in milliseconds. A failure to open comes back as the Result's error.
     */
    Result<HttpConnection> createConnection(
            @NonNull String url,
            @NonNull String method,
            @Nullable String body,
            @Nullable String range,
            @Nullable String acceptEncoding,
            int connectTimeoutMs,
            int readTimeoutMs);
}
