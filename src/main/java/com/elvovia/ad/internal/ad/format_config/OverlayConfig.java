/*
 * Holds the two rectangles of a post-playback image overlay, reusing the movie crop config type to
 * express each area.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovieCropConfig;

/**
 * Image overlay shown after playback: where the ad's image goes and which area takes the click,
 * both in layout units.
 */
public class OverlayConfig {
    /**
     * May be null while clickArea is required, so an overlay can take clicks without placing any
     * image.
     */
    @Nullable
    public CustomLayoutObjectMovieCropConfig imageArea;
    @NonNull
    public CustomLayoutObjectMovieCropConfig clickArea;

    public OverlayConfig(@Nullable CustomLayoutObjectMovieCropConfig imageArea,
                         @NonNull CustomLayoutObjectMovieCropConfig clickArea) {
        this.imageArea = imageArea;
        this.clickArea = clickArea;
    }
}
