/*
 * Mutable toggle setting: an enabled flag plus a ToggleMode.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class ToggleConfig {
    @NonNull
    public Boolean enabled;
    @NonNull
    public ToggleMode mode;
}
