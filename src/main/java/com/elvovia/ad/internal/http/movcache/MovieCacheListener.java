/*
 * Callbacks for a movie cache consumer: download progress, forwarded bytes, cancel and stop, and
 * whether a given offset can still be resumed.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

public interface MovieCacheListener {
    void onProgress(int cachedSize, boolean cacheComplete, @NonNull DownloaderHandle handle, boolean connectionStopped);

    void onData(byte[] bArr, int offset, int length, int fileOffset);
    void onCancel();
    void onStop();
    boolean isRangeAvailable(int offset);
}
