/*
 * Mutable element placement: position, rectangle, display type, and content for both the click and
 * the exit-click elements.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class PlacementConfig {
    @NonNull
    public ElementPosition position;
    @NonNull
    public ElementRect rect;
    @NonNull
    public ElementDisplayType displayType;
    @NonNull
    public ElementContent clickType;
    @NonNull
    public ElementContent exitClickType;
}
