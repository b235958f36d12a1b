/*
 * Mutable pairing of a full-screen button type with optional settings and orientation settings.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FullScreenSpec {
    @NonNull
    public FullScreenButtonType buttonType;

    @Nullable
    public FullScreenSettings settings;

    @Nullable
    public OrientationSettings orientation;
}
