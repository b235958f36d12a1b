/*
 * Screen orientation policies coded 0 to 3, reversible with fromCode.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum OrientationType {
    FIX_TO_CURRENT_ORIENTATION(0),
    FIX_TO_LANDSCAPE(1),
    FIX_TO_PORTRAIT(2),
    FOLLOW_TO_DEVICE_ORIENTATION(3);

    public final int code;
    OrientationType(int code) {
        this.code = code;
    }
    /**
     * Codes outside 0 to 3 throw UnknownErrorCodeException tagged ENUM_UNKNOWN_ORIENTATION_TYPE.
     */
    public static OrientationType fromCode(int code) throws UnknownErrorCodeException {
        for (OrientationType v: OrientationType.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_ORIENTATION_TYPE, code);
    }
}
