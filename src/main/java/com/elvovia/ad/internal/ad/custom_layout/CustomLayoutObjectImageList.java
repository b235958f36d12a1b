/*
 * Describes an image-row object: an optional background color string and the image resources. Both
 * are set once, at construction.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

import java.util.List;

/**
 * Images laid out in a row, on an optional background color (ARGB hex).
 */
public class CustomLayoutObjectImageList {
    @Nullable
    public final String backgroundColor;
    @NonNull
    public final List<Resource> images;

    public CustomLayoutObjectImageList(@Nullable String backgroundColor, @NonNull List<Resource> images) {
        this.backgroundColor = backgroundColor;
        this.images = images;
    }
}
