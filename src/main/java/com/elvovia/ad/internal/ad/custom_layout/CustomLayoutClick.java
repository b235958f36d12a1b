/*
 * Describes one tap target of a custom layout as an immutable rectangle with a stacking order, an
 * optional condition and an optional URL.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A clickable area in layout units. Of overlapping areas whose condition holds, the one with the
 * highest zIndex gets the click. url is used by OPEN_URL.
 */
public class CustomLayoutClick {
    @NonNull
    public final CustomLayoutObjectAction type;
    /**
     * Uses the same layout units as CustomLayoutElement, so a click area and an element with equal
     * x, y, width and height cover the same rectangle.
     */
    public final int x;
    public final int y;
    public final int zIndex;
    public final int width;
    public final int height;
    @Nullable
    public final CustomLayoutCondition condition;
    /**
     * The constructor never checks url against type, so a url given with another action is kept as
     * is.
     */
    @Nullable
    public final String url;

    public CustomLayoutClick(@NonNull CustomLayoutObjectAction type, int x, int y, int zIndex,
                             int width, int height, @Nullable CustomLayoutCondition condition,
                             @Nullable String url) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.zIndex = zIndex;
        this.width = width;
        this.height = height;
        this.condition = condition;
        this.url = url;
    }
}
