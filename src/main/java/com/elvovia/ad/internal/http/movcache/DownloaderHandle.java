/*
 * A callback through which the listener of a stopped download asks for it to continue.
 */
package com.elvovia.ad.internal.http.movcache;

/**
 * Given to download listeners. A listener told that the download stopped calls resume() when it
 * needs more data.
 */
public interface DownloaderHandle {
    void resume();
}
