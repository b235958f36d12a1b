/*
 * Immutable description of a custom layout: its width and height plus the element and click-area
 * lists, with a toString that prints all four.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import java.util.List;

public class CustomLayoutConfig {
    // dimensions of the layout
    public final int width;

    public final int height;

    // list of layout objects
    @NonNull
    public final List<CustomLayoutElement> objects;

    // list of clickable areas
    @NonNull
    public final List<CustomLayoutClick> clicks;

    public CustomLayoutConfig(int width, int height,
                              @NonNull List<CustomLayoutElement> objects,
                              @NonNull List<CustomLayoutClick> clicks) {
        // Dimensions are stored unchecked; zero or negative values pass straight through.
        this.width = width;
        this.height = height;
        // Both lists are stored by reference, not copied, so later changes to a caller's list show
        // up here despite the final fields.
        this.objects = objects;
        this.clicks = clicks;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomLayoutConfig{");
        sb.append("width=").append(this.width);
        sb.append(", height=").append(this.height);
        sb.append(", objects=").append(this.objects);
        sb.append(", clicks=").append(this.clicks);
        sb.append('}');
        return sb.toString();
    }
}
