/*
 * Two values only, so a branch on it has no third case.
 */
package com.elvovia.ad.internal;

/**
 * Orientation of the screen.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
