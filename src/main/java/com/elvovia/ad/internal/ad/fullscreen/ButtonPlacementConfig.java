/*
 * Mutable placement for a button: position, rectangle, display type and the content shown.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class ButtonPlacementConfig {
    @NonNull
    public ElementPosition position;
    @NonNull
    public ElementRect rect;
    @NonNull
    public ElementDisplayType displayType;
    @NonNull
    public ElementContent clickType;
}
