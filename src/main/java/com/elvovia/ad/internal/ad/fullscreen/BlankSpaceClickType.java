/*
 * Actions for a tap on blank space, each with an integer code that fromCode reverses.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum BlankSpaceClickType {
    NONE(0),
    PAUSE_RESUME(1),
    REDIRECT(2),
    DISPLAY_ELEMENTS(3);

    public final int code;
    BlankSpaceClickType(int code) {
        this.code = code;
    }
    /**
     * Scans values() in order; any code outside 0 to 3 throws UnknownErrorCodeException with
     * ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE.
     */
    public static BlankSpaceClickType fromCode(int code) throws UnknownErrorCodeException {
        for (BlankSpaceClickType v: BlankSpaceClickType.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE, code);
    }

}
