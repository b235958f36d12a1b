/*
 * NONE keeps a shown ad servable; the other two drop it at a playback milestone.
 */
package com.elvovia.ad.internal.ad;

/**
 * When a shown ad stops being served from the cache: never (NONE), once it started (START), or
 * once it was viewed through (VIEW_THROUGH).
 */
public enum AdFormat {
    NONE,
    START,
    VIEW_THROUGH
}
