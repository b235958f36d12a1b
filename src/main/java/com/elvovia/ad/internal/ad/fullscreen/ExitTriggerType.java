/*
 * Three exit trigger kinds, exit full screen, redirect and replay, coded 1 to 3.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum ExitTriggerType {
    EXIT_FULL_SCREEN(1),
    REDIRECT(2),
    REPLAY(3);

    public final int code;
    ExitTriggerType(int code) {
        this.code = code;
    }
}
