/*
 * Binds DownloaderHandle.resume to one ProgressiveDownloader, fixed when the handle is made.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

public class DownloaderHandleImpl implements DownloaderHandle {
    @NonNull
    public final ProgressiveDownloader downloader;

    public DownloaderHandleImpl(@NonNull ProgressiveDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Turns a stopping download back to waiting and lets the manager start it.
     */
    @Override
    public void resume() {
        this.downloader.finishStopping();
    }
}
