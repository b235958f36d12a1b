/*
 * Mutable content of an element: its kind plus optional text, button colors and resource.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

public class ElementContent {
    public ElementKind kind;
    @Nullable
    public String text;
    @Nullable
    public ButtonColors style;
    @Nullable
    public Resource resource;
}
