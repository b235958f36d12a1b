/*
 * Mutable full-screen element: its exit trigger type, content and placement rectangle.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class FullScreenElement {
    @NonNull
    public ExitTriggerType elementType;
    @NonNull
    public ElementContent elementContent;
    @NonNull
    public ElementRect elementPlacement;
}
