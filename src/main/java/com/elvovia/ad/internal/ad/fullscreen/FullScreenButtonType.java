/*
 * Full-screen button kinds, each carrying an integer code that never equals its ordinal.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum FullScreenButtonType {
    CALL_TO_ACTION(1),
    EXIT_FULL_SCREEN(2),
    REPLAY(3),
    CUSTOM_LAYOUT(5);

    public final int value;

    FullScreenButtonType(int i) {
        this.value = i;
    }
}
