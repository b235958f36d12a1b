/*
 * Four optional dialog texts in public fields. All are null on a new instance, so every text uses
 * its default until it is set.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.Nullable;

/**
 * Texts of the confirmation dialog shown after playback; a null label falls back to the default.
 */
public class DialogConfig {
    @Nullable
    public String title;
    @Nullable
    public String message;
    @Nullable
    public String positiveLabel;
    @Nullable
    public String negativeLabel;
}
