/*
 * Names eight message kinds, each with a fixed integer code from 1 to 8.
 */
package com.elvovia.ad;

public enum MessageType {

    REQUEST_ENV(1),

    SEND_LOG(2),

    REQUEST_AD(3),

    RECEIVE_BEACON(4),

    SEND_ERROR(5),

    REQUEST_PING(6),

    REQUEST_SDK_SPECIFIED(7),

    RELEASE_AD(8);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }
}
