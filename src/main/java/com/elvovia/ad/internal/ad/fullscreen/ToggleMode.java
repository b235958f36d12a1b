/*
 * Three toggle modes coded 0 to 2; this enum has no fromCode lookup.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum ToggleMode {
    CONTINUE_BEFORE_ENTER_FULL_SCREEN(0),
    ENABLE(1),
    DISABLE(2);

    public final int code;
    ToggleMode(int code) {
        this.code = code;
    }
}
