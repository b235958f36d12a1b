package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

/**
 * Receives events forwarded by WeakMovieCacheListener while it is still reachable.
 */
public interface MovieCacheListener {
    void onResponseHeaders(int statusCode, boolean isRangeResponse, @NonNull DownloaderHandle handle, boolean hasBody);

    void onData(byte[] bArr, int offset, int length, int expectedLength);
    void onStart();
    void onStop();
    boolean isRangeAvailable(int offset);
}
