/*
 * Chooses button-placement or custom-layout content for full screen, coded 1 and 2.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum FullScreenContentType {
    BUTTON_PLACEMENT_CONFIG(1),

    CUSTOM_LAYOUT_CONFIG(2);

    public final int code;
    FullScreenContentType(int code) {
        this.code = code;
    }
}
