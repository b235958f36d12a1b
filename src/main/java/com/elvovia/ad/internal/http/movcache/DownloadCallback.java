/*
 * callbacks a download uses to report progress, data, cancel and stop, plus queries the manager
 * makes about a listener's activity, resume offset, preload need and state.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.http.DownloadState;

public interface DownloadCallback {
    void onProgress(final int cachedSize, final boolean cacheComplete,
                    final @NonNull DownloaderHandle handle, final boolean connectionStopped);
    void onData(final byte[] buffer, int offset, int length, int downloadPosition);
    void onCancel();
    void onStop();
    boolean isActive();
    boolean canResume(int offset);
    boolean isPreload();
    DownloadState getState();
}
