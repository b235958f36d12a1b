/*
 * Immutable description of a frame-by-frame image animation: the frame resources, the per-frame
 * period and whether playback repeats.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Resource;

import java.util.List;

public class CustomLayoutObjectAnimatedImage {
    // whether the animation should repeat
    public final boolean repeated;

    // frames of the animation
    @NonNull
    public final List<Resource> images;

    // time it takes for each frame to display
    public final int periodMs;

    public CustomLayoutObjectAnimatedImage(boolean repeated,
                                           @NonNull List<Resource> images,
                                           int periodMs) {
        this.repeated = repeated;
        // Stored by reference, so the caller's list must stay unchanged if this object is to
        // remain fixed; an empty list is accepted.
        this.images = images;
        // No range check; zero or negative periods are kept as given.
        this.periodMs = periodMs;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomLayoutObjectAnimatedImage{");
        sb.append("repeated=").append(this.repeated);
        sb.append(", images=").append(this.images);
        sb.append(", periodMs=").append(this.periodMs);
        sb.append('}');
        return sb.toString();
    }
}
