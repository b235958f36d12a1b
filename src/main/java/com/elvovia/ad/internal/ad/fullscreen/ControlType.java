/*
 * Two playback controls, pause/resume and sound toggle, with integer codes.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum ControlType {
    PAUSE_RESUME(1),
    TOGGLE_SOUND(2);

    public final int code;
    ControlType(int code) {
        this.code = code;
    }
}
