/*
 * Selects between waiting for a complete download and starting playback on a partial one.
 */
package com.elvovia.ad.internal.ad;

/**
 * Player for a movie creative: one that needs the whole file on disk, or one that starts on a
 * partly downloaded file.
 */
public enum PlayerType {
    FULL_CACHE_PLAYER,
    PARTIAL_CACHE_PLAYER
}
