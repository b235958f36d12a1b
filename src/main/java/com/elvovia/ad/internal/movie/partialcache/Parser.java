/*
 * Declares the parse contract's result type: Samples pairs the video and audio sample lists that
 * one chunk of received data completed.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;

import java.util.List;

/** Turns the received movie data into samples; the writer uses it as an Mp4FormatParser. */
public interface Parser {

    /** The samples that became complete with one chunk of data, per track in file order. */
    class Samples {
        @NonNull public final List<SampleInfo> videoSamples;
        @NonNull public final List<SampleInfo> audioSamples;

        /**
         * Stores both lists as given, without copying, so later changes to them show through.
         */
        public Samples(@NonNull List<SampleInfo> videoSamples, @NonNull List<SampleInfo> audioSamples) {
            this.videoSamples = videoSamples;
            this.audioSamples = audioSamples;
        }
    }
}
