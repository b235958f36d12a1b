/*
 * Forwards download events to a movie cache listener held only through a weak reference, so the
 * downloader's listener list does not keep that listener reachable. Events are dropped once it has
 * been collected. Activity, preload and priority come from a download request built from the
 * loaded ad. Resumption is delegated to the listener's isRangeAvailable.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;

import java.lang.ref.WeakReference;

public class WeakMovieCacheListener implements DownloadCallback {
    final public DownloadRequest request;
    final public WeakReference<MovieCacheListener> listenerRef;

    public WeakMovieCacheListener(LoadedAd loadedAd, MovieCacheListener listener) {
        // The request is built once here, and isActive, isPreload and getState all read it.
        this.request = DownloadRequest.forContext(loadedAd);
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onProgress(int cachedSize, boolean cacheComplete, @NonNull DownloaderHandle handle,
            boolean connectionStopped) {
        // Each event re-reads the reference, so a listener collected mid-download silently stops
        // receiving events.
        MovieCacheListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onProgress(cachedSize, cacheComplete, handle, connectionStopped);
        }
    }

    @Override
    public void onData(byte[] bArr, int offset, int length,
            int fileOffset) {
        MovieCacheListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onData(bArr, offset, length, fileOffset);
        }
    }

    @Override
    public void onCancel() {
        MovieCacheListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onStop() {
        MovieCacheListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public boolean isActive() {
        // Activity follows the request, not the weak reference, so this can stay true after the
        // listener is gone.
        return this.request.isAlive();
    }

    @Override
    public boolean isPreload() {
        // Same rule as for session requests: no ad or a dead request means false, otherwise
        // preload unless the ad has a partial cache.
        Ad ad = this.request.getAd();
        if (ad == null || !this.request.isAlive()) {
            return false;
        }
        return !ad.hasPartialCache();
    }

    @Override
    public boolean canResume(int offset) {
        // Resumption is up to the listener's isRangeAvailable for this offset.
        MovieCacheListener listener = this.listenerRef.get();
        if (listener != null) {
            return listener.isRangeAvailable(offset);
        }
        // A collected listener never allows a resume, so the downloader cancels instead of
        // retrying for it.
        return false;
    }

    @Override
    @NonNull
    public DownloadState getState() {
        // The request's priority is what selectStatus ranks.
        return this.request.priority;
    }
}
