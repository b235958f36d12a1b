/*
 * Immutable content and style for a text element: the string, text and background color strings,
 * gravity, frame and bold flags, and optional font size and horizontal padding. The constructor
 * takes nullable boxed arguments and fills defaults for gravity and both flags, so those fields
 * are never null, while font size and padding stay null when omitted.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomLayoutObjectText {

    // the text to display
    @NonNull
    public final String text;

    // color of the text in ARGB hex format
    @NonNull
    public final String textColorArgb;

    // color of the background in ARGB hex format
    @NonNull
    public final String backgroundColorArgb;

    @NonNull
    public final Gravity gravity;

    public final boolean isRenderFrame;

    public final boolean isBold;

    @Nullable
    public final Integer fontSize;

    @Nullable
    public final Integer horizontalPadding;

    public CustomLayoutObjectText(@NonNull String text,
                                  @NonNull String textColorArgb,
                                  @NonNull String backgroundColorArgb,
                                  @Nullable Gravity gravity,
                                  @Nullable Boolean isRenderFrame,
                                  @Nullable Boolean isBold,
                                  @Nullable Integer fontSize,
                                  @Nullable Integer tvsHackHorizontalSpace) {
        this.text = text;
        this.textColorArgb = textColorArgb;
        this.backgroundColorArgb = backgroundColorArgb;
        // A null gravity becomes CENTER; the two flags below unbox only when non-null, which
        // avoids a NullPointerException and yields true for isRenderFrame and false for isBold.
        this.gravity = gravity != null ? gravity : Gravity.CENTER;
        this.isRenderFrame = isRenderFrame != null ? isRenderFrame : true;
        this.isBold = isBold != null ? isBold : false;
        this.fontSize = fontSize;
        // The tvsHackHorizontalSpace argument is what fills horizontalPadding.
        this.horizontalPadding = tvsHackHorizontalSpace;
    }

    @Override
    public String toString() {
        // isBold has no entry in this output, so bold and plain text print identically.
        return "CustomLayoutObjectText{" +
                "text='" + text + '\'' +
                ", textColorArgb='" + textColorArgb + '\'' +
                ", backgroundColorArgb='" + backgroundColorArgb + '\'' +
                ", gravity='" + gravity + '\'' +
                ", isRenderFrame='" + isRenderFrame + '\'' +
                ", fontSize='" + fontSize + '\'' +
                ", horizontalPadding=" + horizontalPadding +
                '}';
    }
}
