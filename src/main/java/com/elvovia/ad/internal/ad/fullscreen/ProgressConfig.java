/*
 * Mutable progress settings: an enabled flag and optional start and end values in milliseconds.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ProgressConfig {
    @NonNull
    public Boolean enabled;
    @Nullable
    public Integer startMs;
    @Nullable
    public Integer endMs;
}
