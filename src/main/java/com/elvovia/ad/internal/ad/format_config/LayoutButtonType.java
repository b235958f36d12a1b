/*
 * Four post-playback views. NONE is ordinal 0 and is the default in FormatConfigLayout.
 */
package com.elvovia.ad.internal.ad.format_config;

/**
 * What is shown over a legacy format after playback: nothing, a dialog, a web view or an image
 * overlay. OverlayMovieAdView switches on the ordinal, so the order is fixed.
 */
public enum LayoutButtonType {
    NONE,
    DIALOG,
    WEB,
    OVERLAY
}
