/*
 * Immutable condition bundling an optional playback time range with sound and playback
 * requirements, substituting BOTH when either requirement is missing.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomLayoutCondition {
    @Nullable
    public final TimeRange timeRange;

    @NonNull
    public final SoundCondition soundCondition;

    @NonNull
    public final PlaybackCondition playbackCondition;

    /**
     * Null sound or playback conditions become BOTH, so afterwards only timeRange can be null; a
     * null timeRange is kept as given.
     */
    public CustomLayoutCondition(@Nullable TimeRange timeRange,
                                 @Nullable SoundCondition soundCondition,
                                 @Nullable PlaybackCondition playbackCondition) {
        this.timeRange = timeRange;
        // Defaulting here lets readers of soundCondition and playbackCondition skip null checks;
        // only timeRange still needs one.
        this.soundCondition = soundCondition != null ? soundCondition : SoundCondition.BOTH;
        this.playbackCondition = playbackCondition != null ? playbackCondition
                : PlaybackCondition.BOTH;
    }

    @Override
    public String toString() {
        // Defaulted fields print as BOTH, so this output cannot tell a passed BOTH from a passed
        // null.
        return "CustomLayoutCondition{" +
                "timeRange=" + timeRange +
                ", soundCondition=" + soundCondition +
                ", playbackCondition=" + playbackCondition +
                '}';
    }
}
