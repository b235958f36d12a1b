/*
 * Mutable choice of full-screen content type plus optional playback settings and object config.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FullScreenOptions {
    @NonNull
    public FullScreenContentType contentType;

    @Nullable
    public PlaybackFullScreenSettings playback;

    @Nullable
    public FullScreenObjectConfig objectConfig;
}
