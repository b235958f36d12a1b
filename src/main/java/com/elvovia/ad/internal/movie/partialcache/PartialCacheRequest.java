/*
 * Holds one player request's progress, shared between the data writer and the player: the stage,
 * the cached bytes, the parser, and two sample queues, each guarded by its own lock object.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.ByteBufferChain;

import java.util.ArrayDeque;

// Tracks state of an ongoing PartialCache request from a player.
public class PartialCacheRequest {

    /**
     * The writer moves a request from WAITING_METADATA to RECEIVED_METADATA and ignores requests
     * in ERROR.
     */
    public enum State {
        // The initial state. Stays here until the movie's metadata has been received.
        WAITING_METADATA,
        // The movie's metadata has been received.
        RECEIVED_METADATA,
        // An error happened during some step.
        ERROR,
    }

    public State state = State.WAITING_METADATA;

    // The data source this request belongs to.
    @Nullable
    public DataSource dataSource;

    // Buffers that holds the received data.
    @Nullable
    public ByteBufferChain buffer;


    // a parser to parse the received data into samples.
    @Nullable
    public Parser parser;

    // This controls access to the videoQueue.
    @NonNull public Object videoLock = new Object();

    @NonNull
    public ArrayDeque<SampleInfo> videoQueue = new ArrayDeque<>();

    // This controls access to the audioQueue.
    @NonNull public Object audioLock = new Object();
    @NonNull public ArrayDeque<SampleInfo> audioQueue = new ArrayDeque<>();

    /**
     * Set when an audio format is built; when false, neither queuing nor readiness waits on audio.
     */
    public boolean hasAudio;
}
