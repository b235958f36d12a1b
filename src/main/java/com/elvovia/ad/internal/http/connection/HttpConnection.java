package com.elvovia.ad.internal.http.connection;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

/**
 * Connection used by the movie cache downloads. Connect, response code and read report failures as
 * results instead of throwing.
 */
public interface HttpConnection {
    VoidResult connect();
    Result<Integer> getResponseCode();
    @Nullable String getHeaderField(String key);
    @Nullable String getContentType();
    // opens the response stream if not opened yet. Returns the number of bytes read,
    // or -1 when the end of stream is reached.
    Result<Integer> read(byte[] buffer);
    void close();
}
