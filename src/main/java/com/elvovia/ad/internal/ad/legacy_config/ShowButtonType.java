/*
 * Button display timing choices, each bound to an integer code from 0 to 3 that fromValue turns
 * back into the constant.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

/*
* ボタンを表示するタイミングを決める。
 */
public enum ShowButtonType {
    NONE(0),
    ALL_TIME(1),
    AFTER_VIEW_THROUGH(2),
    BEFORE_VIEW_THROUGH(3);

    public final int value;

    ShowButtonType(int v) {
        this.value = v;
    }

    /**
     * Scans every constant in declaration order; any code outside 0 to 3 throws with
     * ENUM_UNKNOWN_SHOW_BUTTON_TYPE and the offending value.
     */
    public static ShowButtonType fromValue(int v) throws UnknownErrorCodeException {
        for (ShowButtonType ct : ShowButtonType.values()) {
            if (ct.value == v) {
                return ct;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE, v);
    }
}
