/*
 * Reads wall-clock milliseconds through an instance method that a subclass can override.
 */
package com.elvovia.ad.internal.util;

/**
 * The SDK's clock, held by the classes that schedule or stamp by time.
 */
public class AppUtil {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
