/*
 * Immutable holder of the audio track settings. The codec data buffer is stored by reference, so a
 * caller that moves its position or changes its bytes changes this config too.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/** The AAC audio track: sample rate, channel count and AudioSpecificConfig. */
public class AudioConfig {
    public final int sampleRate;
    public final int channelCount;
    @NonNull public final ByteBuffer codecSpecificData;

    public AudioConfig(int sampleRate, int channelCount, @NonNull ByteBuffer codecSpecificData) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codecSpecificData = codecSpecificData;
    }
}
