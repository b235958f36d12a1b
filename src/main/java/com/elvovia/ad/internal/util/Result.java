/*
 * Carries either a success with a value or a failure with an AdException. The factories keep these
 * consistent, but the public constructor does not enforce it.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

public class Result<T> {
    public boolean success;
    public AdException error;
    public T value;
    public Result(boolean success, AdException error, T value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }
    public static <T> Result<T> ofValue(T value) {
        return new Result<>(true, null, value);
    }
    public static <T> Result<T> ofError(AdException error) {
        return new Result<T>(false, error, null);
    }

    public static <T> Result<T> ofErrorCode(ErrorCode errorCode) {
        // The code is wrapped with its three other AdException arguments set to null.
        return ofError(new AdException(errorCode, null, null, null));
    }
}
