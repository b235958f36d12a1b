/*
 * Specialises Result for operations that give no value: the value is always null, and the success
 * flag or the AdException decides the outcome.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;

/**
 * Result of an operation that gives no value: success, or the error in error.
 */
@SuppressWarnings("unchecked")
public class VoidResult extends Result<Void> {
    public VoidResult(boolean success, AdException error) {
        super(success, error, null);
    }

    public static VoidResult ofSuccess() {
        return new VoidResult(true, null);
    }

    public static VoidResult ofError(AdException error) {
        return new VoidResult(false, error);
    }
}
