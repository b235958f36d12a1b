/*
 * Element kinds, text or image, each with an integer code.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public enum ElementKind {
    TEXT(1),
    IMAGE(2);

    public final int code;
    ElementKind(int code) {
        this.code = code;
    }
}
