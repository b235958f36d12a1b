/*
 * Mutable trio of text, background and border color strings for a button.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class ButtonColors {
    @NonNull
    public String textColor;
    @NonNull
    public String backgroundColor;
    @NonNull
    public String borderColor;
}
