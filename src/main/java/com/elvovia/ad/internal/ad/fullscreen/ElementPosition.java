/*
 * Nine anchor positions plus NONE, each with an integer code from 0 to 9.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum ElementPosition {
    NONE(0),
    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_LEFT(3),
    BOTTOM_RIGHT(4),
    TOP_CENTER(5),
    MIDDLE_LEFT(6),
    MIDDLE_CENTER(7),
    MIDDLE_RIGHT(8),
    BOTTOM_CENTER(9);

    public final int code;
    ElementPosition(int code) {
        this.code = code;
    }
    /**
     * Linear lookup by code; values outside 0 to 9 throw UnknownErrorCodeException tagged
     * ENUM_UNKNOWN_ELEMENT_POSITION.
     */
    public static ElementPosition fromCode(int code) throws UnknownErrorCodeException {
        for (ElementPosition v: ElementPosition.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_ELEMENT_POSITION, code);
    }

}
