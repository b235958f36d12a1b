/*
 * Whether an element shows always or only on tap, each with an integer code.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum ElementDisplayType {
    ALWAYS(1),
    ON_TAP(2);

    public final int code;
    ElementDisplayType(int code) {
        this.code = code;
    }
    /**
     * Only codes 1 and 2 resolve; anything else throws UnknownErrorCodeException tagged
     * ENUM_UNKNOWN_ELEMENT_DISPLAY_TYPE.
     */
    public static ElementDisplayType fromCode(int code) throws UnknownErrorCodeException {
        for (ElementDisplayType v: ElementDisplayType.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_ELEMENT_DISPLAY_TYPE, code);
    }

}
