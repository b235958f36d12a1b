/*
 * Three priorities with explicit levels 1 to 3, where PLAYING is the highest.
 */
package com.elvovia.ad.internal.http;

/**
 * The priority of a download request. The retry delays of the movie cache switch on the ordinal,
 * so the constants keep this order; level rises with the priority.
 */
public enum DownloadState {
    DEFAULT(1),
    LOADED(2),
    PLAYING(3);

    public final int level;

    DownloadState(int level) {
        this.level = level;
    }
}
