/*
 * Enumerates beacon kinds, each carrying a fixed integer code that fromCode maps back to its
 * constant.
 */
package com.elvovia.ad.internal.ad.beacon;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;

public enum BeaconType {
    IMPRESSION(1),

    VIEW_THROUGH(2),

    REDIRECT(3),

    PLAY_TIME(4),

    QUESTIONNAIRE(5),

    LOAD(7),

    CLOSE(8),

    PAUSE(9),

    RESUME(10),

    REPLAY(11),

    PROXY_SEND(14),

    ENTER_FULL_SCREEN(15),

    EXIT_FULL_SCREEN(16),

    SEEK(17),

    VIMP(18),

    OPEN_URL(19),

    READY(20),

    STALLED(21),

    RECOVERED(22);

    /**
     * Linear scan over values(); codes with no constant, such as 6, 12 or 13, throw
     * UnknownErrorCodeException tagged ENUM_UNKNOWN_BEACON_TYPE.
     */
    public static BeaconType fromCode(int code) throws UnknownErrorCodeException {
        for (BeaconType v: BeaconType.values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_BEACON_TYPE, code);
    }

    public final int code;
    BeaconType(int code) {
        this.code = code;
    }
}
