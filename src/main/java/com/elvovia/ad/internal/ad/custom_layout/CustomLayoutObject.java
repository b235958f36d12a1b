/*
 * Holds the content of one layout element as a tagged union: a type plus eight nullable payload
 * fields, one for each CustomLayoutObjectType constant.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfigBeacons;

/**
 * Content of one layout element. type tells which one of the payloads is set; the others are
 * null.
 */
public class CustomLayoutObject {
    /**
     * Not final, like the payloads. Code that changes type must also set the matching payload and
     * clear the old one.
     */
    @NonNull
    public CustomLayoutObjectType type;
    @Nullable
    public Resource image;
    @Nullable
    public CustomLayoutObjectText text;
    @Nullable
    public CustomLayoutObjectCountCircle countCircle;
    @Nullable
    public CustomLayoutObjectAnimatedImage animatedImage;
    @Nullable
    public CustomLayoutObjectSplitImage splitImage;
    @Nullable
    public FormatConfigBeacons html;
    @Nullable
    public CustomLayoutObjectImageList imageList;
    @Nullable
    public CustomLayoutObjectMovie movie;

    /**
     * Sets only the type. Every payload stays null until the caller fills the one that matches.
     */
    public CustomLayoutObject(@NonNull CustomLayoutObjectType type) {
        this.type = type;
    }

    /**
     * Builds a MOVIE object with movie set, so the type and payload agree from the start.
     */
    @NonNull
    public static CustomLayoutObject of(@NonNull CustomLayoutObjectMovie movie) {
        CustomLayoutObject object = new CustomLayoutObject(CustomLayoutObjectType.MOVIE);
        object.movie = movie;
        return object;
    }
}
