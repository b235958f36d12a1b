/*
 * Mutable rectangle of boxed doubles for left, top, width and height, all null until assigned.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class ElementRect {
    @NonNull
    public Double left;
    @NonNull
    public Double top;
    @NonNull
    public Double width;
    @NonNull
    public Double height;
}
