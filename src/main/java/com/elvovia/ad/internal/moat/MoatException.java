/*
 * Wraps any failure of a reflective Moat call in one checked exception type, so callers handle a
 * single kind.
 */
package com.elvovia.ad.internal.moat;

import androidx.annotation.Nullable;

/**
 * Any failure of a reflective Moat call, with the original failure as its cause (null when the
 * wrapper found the failure itself).
 */
public class MoatException extends Exception {
    public MoatException(@Nullable Throwable cause) {
        super(cause);
    }
}
