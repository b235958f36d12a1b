package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Holds the media configuration.
 */

public class MediaConfig {
    /**
     * An instance of JSON representation of {@link MediaConfig}.
     */
    @NonNull
    public final String jsonString;

    /**
     * A list of {@link SlotConfig}s
     */
    @NonNull
    public final List<SlotConfig> deliverableSlots;

    /**
     * If sound is enable or not
     */
    @NonNull
    public boolean soundEnabled;
    /**
     * When set, an ad view's visible share is its on-screen area over its own area, without
     * looking for views that cover it.
     */
    public boolean useAreaRatio;
    /**
     * These two may be null when the configuration carries no such data. Readers must null-check
     * them, as MoatSdk.initialize does.
     */
    @Nullable
    public final List<Integer> webViewMediaIds;
    @Nullable
    public final ThirdPartyMediaFeature thirdPartyMediaFeature;



    /**
     * These four values are set only by the constructor. toString does not print them.
     */
    public final boolean remoteLoggingEnabled;
    public final int segmentSize;
    public final long durationMillis;
    public final boolean debugEnabled;

    /**
     * Constructor
     * @param jsonString JSON string of {@link MediaConfig}
     * @param deliverableSlots A list of {@link SlotConfig}
     * @param soundEnabled If sound is enable or not
     */
    public MediaConfig(@NonNull final String jsonString,
                       @NonNull final List<SlotConfig> deliverableSlots,
                       final boolean soundEnabled,
                       @Nullable List<Integer>webViewMediaIds,
                       @Nullable ThirdPartyMediaFeature thirdPartyMediaFeature,
                       boolean remoteLoggingEnabled,
                       int segmentSize,
                       long durationMillis,
                       boolean debugEnabled
    ) {
        this.jsonString = jsonString;
        this.deliverableSlots = deliverableSlots;
        // soundEnabled is not final, so it can change after construction.
        this.soundEnabled = soundEnabled;
        this.webViewMediaIds = webViewMediaIds;
        this.thirdPartyMediaFeature = thirdPartyMediaFeature;
        this.remoteLoggingEnabled = remoteLoggingEnabled;
        this.segmentSize = segmentSize;
        this.durationMillis = durationMillis;
        this.debugEnabled = debugEnabled;

    }

    /**
     * The output includes the whole jsonString, so its length grows with the size of the
     * configuration.
     */
    @Override
    public String toString() {
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                ", webViewMediaIds=" + webViewMediaIds +
                ", thirdPartyMediaFeature=" + thirdPartyMediaFeature +
                '}';
    }

}
