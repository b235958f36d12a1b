/*
 * Pairs the two required resources of a progress image. Neither can be replaced after
 * construction.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Resource;

/**
 * An image drawn over a base image in proportion to the playback progress.
 */
public class CustomLayoutObjectSplitImage {
    @NonNull
    public final Resource baseImage;
    @NonNull
    public final Resource progressImage;

    public CustomLayoutObjectSplitImage(@NonNull Resource baseImage, @NonNull Resource progressImage) {
        this.baseImage = baseImage;
        this.progressImage = progressImage;
    }
}
