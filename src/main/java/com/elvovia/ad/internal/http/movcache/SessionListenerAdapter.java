/*
 * Adapts a download request to the downloader's callback interface, ignoring all download events.
 * It only answers the downloader's queries about activity, preload, resumption and priority,
 * taking them from the request and its ad.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;

public class SessionListenerAdapter implements DownloadCallback {
    @NonNull
    public DownloadRequest request;

    public SessionListenerAdapter(@NonNull DownloadRequest request) {
        this.request = request;
    }

    @Override
    public void onProgress(int cachedSize, boolean cacheComplete, @NonNull DownloaderHandle handle, boolean connectionStopped) {

    }

    @Override
    public void onData(byte[] bArr, int offset, int length, int fileOffset) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean isActive() {
        // Active exactly while the request is alive.
        return this.request.isAlive();
    }

    @Override
    public boolean isPreload() {
        Ad ad = this.request.getAd();
        // No ad or a dead request means no preload; otherwise an ad without partial cache
        // preloads.
        if (ad == null || !this.request.isAlive()) {
            return false;
        }
        return !ad.hasPartialCache();
    }

    @Override
    public boolean canResume(int offset) {
        Ad ad = this.request.getAd();
        // With no ad or a dead request, resuming is refused.
        if (ad == null || !this.request.isAlive()) {
            return false;
        }
        // For a partial cache ad, resume only if the given offset is smaller than the partial cache size.
        return !ad.hasPartialCache() || offset < ad.partialCacheSettings.requiredCacheSize;
    }

    @Override
    @NonNull
    public DownloadState getState() {
        // The request's priority is the state selectStatus compares.
        return this.request.priority;
    }
}
