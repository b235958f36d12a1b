package com.elvovia.ad;

/**
 * Each type has a fixed code from 1 to 8. Use code, not ordinal, which starts at 0.
 */
public enum MessageType {

    ENV_REQUEST(1),

    LOG(2),

    AD_REQUEST(3),

    BEACON(4),

    ERROR(5),

    PING_GIF(6),

    SDK_SPECIFIED(7),

    RELEASE_AD(8);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }
}
