/*
 * CodedException for a value that matches no known enum constant. Both constructors format a
 * message from the error code's name, its numeric value and the unrecognised input, and set no
 * cause.
 */
package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

public class UnknownErrorCodeException extends CodedException {

    /**
     * Integer variant: the unknown value is formatted with %d. errorCode must be non-null because
     * name() is called on it.
     */
    public UnknownErrorCodeException(final ErrorCode errorCode, final int unknownEnumValue) {
        super(
                errorCode,
                String.format(
                        "DetailedErrorCode name %s: DetailedErrorCode enum value: %d, unknown enum value %d",
                        errorCode.name(), errorCode.value, unknownEnumValue),
                null);
    }

    /**
     * String variant, for unknown values that arrive as text; these are formatted with %s.
     */
    public UnknownErrorCodeException(
            final ErrorCode errorCode, final String unknownEnumValue) {
        super(
                errorCode,
                String.format(
                        "DetailedErrorCode name %s: DetailedErrorCode enum value: %d, unknown enum value %s",
                        errorCode.name(), errorCode.value, unknownEnumValue),
                null);
    }

}
