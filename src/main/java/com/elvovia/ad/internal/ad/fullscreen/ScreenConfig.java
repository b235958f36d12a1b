/*
 * Mutable wrapper holding the ExitFullScreenMode to use.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class ScreenConfig {
    @NonNull
    public ExitFullScreenMode mode;
}
