package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.LoadedAd;

import java.lang.ref.WeakReference;

/**
 * Holds the ad and the loaded context weakly, so a queued download never keeps either one alive.
 */
public class DownloadRequest {
    // used, if the download is for the ad context. (ad context has an ad reference)
    public final WeakReference<LoadedAd> contextRef;
    // used, if the downloader is a cache pre-fetch one.
    public final WeakReference<Ad> adRef;

    @NonNull
    public final DownloadState priority; // the priority of this download

    public DownloadRequest(
            @Nullable final Ad ad, @Nullable final LoadedAd ctx, @NonNull final DownloadState priority) {
        this.adRef = new WeakReference<>(ad);
        this.contextRef = new WeakReference<>(ctx);
        this.priority = priority;
    }

    /**
     * Context downloads get PLAYING priority, the queue the cache manager serves first.
     */
    @NonNull
    public static DownloadRequest forContext(@NonNull final LoadedAd ctx) {
        return new DownloadRequest(null, ctx, DownloadState.PLAYING);
    }

    // return true while the ad or its context has not been collected at GC yet.
    public boolean isAlive() {
        return this.adRef.get() != null || this.contextRef.get() != null;
    }

    /**
     * The context's ad takes precedence. A request built with only one reference uses whichever is
     * set.
     */
    @Nullable
    public Ad getAd() {
        final LoadedAd ctx = this.contextRef.get();
        if (ctx != null) {
            return ctx.ad;
        }
        return this.adRef.get();
    }
}
