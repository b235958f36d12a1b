/*
 * Mutable data holder for a full-screen ad's layout type, control lists, skip flag, ARGB
 * background string and enabled flag; only the two lists and the skip flag start with values.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class FullScreenAd {
    @NonNull
    public ElementDisplayType layoutType;

    @Nullable
    public List<VideoControlType> actions = new ArrayList<>();
    @Nullable
    public List<ControlType> buttons = new ArrayList<>();

    @NonNull
    public Boolean isSkippable = false;

    @NonNull
    public String backgroundColorArgb;

    @NonNull
    public Boolean isEnabled;
}
