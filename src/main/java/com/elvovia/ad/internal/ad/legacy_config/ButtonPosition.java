/*
 * Button placement corners plus NONE, each tied to an integer code that fromValue maps back to its
 * constant.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

/*
* 各ボタンを画面上の、どの位置に配置するかを決める。
 */
public enum ButtonPosition {
    NONE(0),
    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_LEFT(3),
    BOTTOM_RIGHT(4);

    public final int value;

    ButtonPosition(int v) {
        this.value = v;
    }

    /**
     * Scans all constants in turn; a code with no match, such as 5 or -1, throws
     * UnknownErrorCodeException carrying ENUM_UNKNOWN_POSITION and the code.
     */
    public static ButtonPosition fromValue(int v) throws UnknownErrorCodeException {
        for (ButtonPosition ct : ButtonPosition.values()) {
            if (ct.value == v) {
                return ct;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_POSITION, v);
    }
};
