/*
 * Immutable set of four color strings for a count circle, covering remaining, background and
 * progress segments plus the count text, with a toString that prints them unquoted.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

public class CustomLayoutObjectCountCircle {

    /**
     * Each color is kept as the raw string passed in; nothing here parses or checks its format, so
     * a malformed value passes construction and surfaces only where it is later read.
     */
    @NonNull
    public final String circleRemainingColorArgb;

    @NonNull
    public final String circleBackgroundColorArgb;

    @NonNull
    public final String circleProgressColorArgb;

    @NonNull
    public final String countTextColorArgb;

    public CustomLayoutObjectCountCircle(@NonNull String circleRemainingColorArgb,
                                         @NonNull String circleBackgroundColorArgb,
                                         @NonNull String circleProgressColorArgb,
                                         @NonNull String countTextColorArgb) {
        this.circleRemainingColorArgb = circleRemainingColorArgb;
        this.circleBackgroundColorArgb = circleBackgroundColorArgb;
        this.circleProgressColorArgb = circleProgressColorArgb;
        this.countTextColorArgb = countTextColorArgb;
    }

    @Override
    public String toString() {
        // Unlike CustomLayoutObjectText, values are appended without quotes, so string boundaries
        // are not marked in the output.
        final StringBuilder sb = new StringBuilder("CustomLayoutObjectCountCircle{");
        sb.append("circleRemainingColorArgb=").append(this.circleRemainingColorArgb);
        sb.append(", circleBackgroundColorArgb=").append(this.circleBackgroundColorArgb);
        sb.append(", circleProgressColorArgb=").append(this.circleProgressColorArgb);
        sb.append(", countTextColorArgb=").append(this.countTextColorArgb);
        sb.append('}');
        return sb.toString();
    }
}
