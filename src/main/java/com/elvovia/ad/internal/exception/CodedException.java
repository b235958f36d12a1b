/*
 * Checked exception that carries an ErrorCode alongside the usual optional message and cause.
 */
package com.elvovia.ad.internal.exception;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;

public class CodedException extends Exception {
    public final ErrorCode errorCode;

    public CodedException(final ErrorCode errorCode, @Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Joins three parts with no separators: the standard class-and-message text, then the
        // code's string, then the cause's string or nothing when there is no cause.
        return super.toString()
                + this.errorCode.toString()
                + (null == this.getCause() ? "" : this.getCause().toString());
    }
}
