/*
 * Two video controls, pause/resume and sound toggle, coded 1 and 2.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum VideoControlType {
    PAUSE_RESUME(1),
    TOGGLE_SOUND(2);

    public final int code;
    VideoControlType(int code) {
        this.code = code;
    }
}
