/*
 * Actions for a tap on the video, with the same constants and codes as BlankSpaceClickType.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum VideoClickType {
    NONE(0),
    PAUSE_RESUME(1),
    REDIRECT(2),
    DISPLAY_ELEMENTS(3);

    public final int code;
    VideoClickType(int code) {
        this.code = code;
    }
    /**
     * Scans values(); codes outside 0 to 3 throw UnknownErrorCodeException tagged
     * ENUM_UNKNOWN_VIDEO_CLICK_TYPE.
     */
    public static VideoClickType fromCode(int code) throws UnknownErrorCodeException {
        for (VideoClickType v: VideoClickType.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_VIDEO_CLICK_TYPE, code);
    }

}
