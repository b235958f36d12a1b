/*
 * Eight click actions with NONE as ordinal 0. Because dispatch uses ordinals, new constants go
 * after OPEN_URL.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Action of a clickable area. The click listeners switch on the ordinal, so the order is fixed.
 */
public enum CustomLayoutObjectAction {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    FULL_SCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
