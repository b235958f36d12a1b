/*
 * Holds the state of reading an MP4 while its bytes arrive, and turns a track's sample table box
 * into per-sample lookups. SampleTable's constructor walks the stsc, stts, stss and ctts tables
 * once to fill arrays indexed by sample, so later queries need no further table walks. Byte
 * offsets are the exception: they are derived on demand from the chunk offsets and the sample
 * sizes. findChild and findDescriptor search one level of the parsed box or descriptor tree.
 */
package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.ErrorReporter;

/** Keeps the state of partial cache */
public class Mp4Parser {

    public static final String TAG = "com.elvovia.ad.internal.movie.partialcache.n";

    public static class SampleTable {

        /**
         * Units per second of the track. Every time is converted as value * 1000000 / timescale,
         * so a timescale of 0 makes the constructor throw ArithmeticException.
         */
        public final long timescale;

        // These keep references to the tables in the movie metadata.
        public final Mp4.SampleToChunkTable sampleToChunkTable;
        public final Mp4.SampleSizeTable sampleSizeTable;
        public final Mp4.CompactSampleSizeTable compactSampleSizeTable;

        public final Mp4.ChunkOffsetTable chunkOffsetTable;
        public final Mp4.ChunkLargeOffsetTable chunkLargeOffsetTable;

        // chunk index of each sample
        public final int[] sampleToChunk;

        public final int sampleCount;

        public final long[] timestamps;
        public final long[] syncSampleNumbers;
        // Composition time offset of each sample in microseconds, or null without a ctts box.
        public final int[] compositionTimeOffsetsUs;

        public final ErrorReporter logger;

        public SampleTable(long timescale, Mp4.SampleTableBox box, ErrorReporter logger) {

            this.logger = logger;
            this.timescale = timescale;

            sampleToChunkTable = findChild(box, Mp4.SampleToChunkTable.class);

            sampleSizeTable = findChild(box, Mp4.SampleSizeTable.class);
            compactSampleSizeTable = findChild(box, Mp4.CompactSampleSizeTable.class);

            chunkOffsetTable = findChild(box, Mp4.ChunkOffsetTable.class);
            chunkLargeOffsetTable = findChild(box, Mp4.ChunkLargeOffsetTable.class);

            // The sample count comes from stsz when present, else from stz2, else 0; with 0, every
            // per-sample array is empty.
            sampleCount =
                    sampleSizeTable != null
                            ? sampleSizeTable.sampleCount
                            : (compactSampleSizeTable != null ? compactSampleSizeTable.entries.length : 0);

            sampleToChunk = new int[sampleCount];

            {
                // Expands the stsc runs to one chunk per sample. chunkIndex is 0-based, so
                // chunkIndex + 2 is the 1-based number of the next chunk, and an entry starts once
                // that chunk is reached. With entries (1, 3) and (3, 2) and 7 samples, samples 0
                // to 2 fall in chunk 0 and samples 3 to 5 in chunk 1, where the second entry is
                // not yet due. Sample 6 then falls in chunk 2. Without stsc, every sample maps to
                // chunk 0.
                int entryIndex = 0;
                int chunkIndex = 0;
                int samplesLeftInChunk = 0;
                int samplesPerChunk = 0;

                for (int i = 0; i < sampleCount; i++) {
                    if (samplesLeftInChunk <= 0 && sampleToChunkTable != null) {
                        if (sampleToChunkTable.entries.size() > entryIndex
                                && sampleToChunkTable.entries.get(entryIndex).firstChunk <= chunkIndex + 2) {
                            Mp4.SampleToChunkTable.Entry entry = sampleToChunkTable.entries.get(entryIndex);
                            chunkIndex = entry.firstChunk - 1;
                            samplesPerChunk = entry.samplesPerChunk;
                            ++entryIndex;
                        } else {
                            ++chunkIndex;
                        }
                        samplesLeftInChunk = samplesPerChunk;
                    }
                    sampleToChunk[i] = chunkIndex;
                    --samplesLeftInChunk;
                }
            }

            {
                Mp4.TimeToSampleTable timeToSampleTable = findChild(box, Mp4.TimeToSampleTable.class);

                // Holds decode times in microseconds, taken from stts. With timescale 90000 and a
                // delta of 3000, sample 1 is at 3000 * 1000000 / 90000 = 33333. Samples past the
                // stts runs keep time 0, and extra stts samples are ignored.
                timestamps = new long[sampleCount];
                int sampleIndex = 0;
                long time = 0;
                if (timeToSampleTable != null) {
                    for (Mp4.TimeToSampleTable.Entry entry : timeToSampleTable.entries) {
                        for (int i = 0; i < entry.sampleCount && sampleIndex < sampleCount; i++) {
                            timestamps[sampleIndex] = time * 1000000 / timescale;
                            time += entry.sampleDelta;
                            sampleIndex++;
                        }
                    }
                }
            }

            {
                Mp4.SyncSampleTable syncSampleTable = findChild(box, Mp4.SyncSampleTable.class);

                // A null array means there is no stss box, so every sample counts as a key frame;
                // an empty stss means none does.
                if (syncSampleTable != null) {
                    final int size = syncSampleTable.sampleNumbers.size();
                    syncSampleNumbers = new long[size];
                    for (int i = 0; i < size; i++) {
                        syncSampleNumbers[i] = syncSampleTable.sampleNumbers.get(i);
                    }
                } else {
                    syncSampleNumbers = null;
                }
            }

            Mp4.CompositionOffsetTable compositionOffsetTable = findChild(box, Mp4.CompositionOffsetTable.class);
            if (compositionOffsetTable != null) {
                // Offsets are converted to microseconds and narrowed to int; samples beyond the
                // ctts runs keep 0.
                compositionTimeOffsetsUs = new int[sampleCount];
                int sampleIndex = 0;
                for (Mp4.TimeToSampleTable.Entry entry : compositionOffsetTable.entries) {
                    for (int i = 0; i < entry.sampleCount && sampleIndex < sampleCount; i++) {
                        compositionTimeOffsetsUs[sampleIndex++] = (int) (entry.sampleDelta * 1000000L / timescale);
                    }
                }
            } else {
                compositionTimeOffsetsUs = null;
            }
        }

        /**
         * The byte offset is the chunk's file offset plus the sizes of the earlier samples in the
         * same chunk, found by walking back while sampleToChunk matches. For example, the third
         * sample of a chunk at 1000, after samples of 200 and 300 bytes, is at 1500. The walk
         * costs one step per earlier sample in the chunk.
         */
        public int getSampleOffset(int sampleIndex) {
            int prevSamples = 0;
            final int chunkIndex = sampleToChunk[sampleIndex];
            for (int i = sampleIndex - 1; i >= 0; i--) {
                if (sampleToChunk[i] == chunkIndex) {
                    prevSamples += getSampleSize(i);
                } else {
                    break;
                }
            }

            // A chunk index of -1 comes from an stsc entry with firstChunk 0.
            if (chunkIndex == -1) {
                logger.getClass();
                return -1;
            }

            // stco takes precedence and co64 is used only without it. An index past the table
            // returns -1, as a missing chunk does.
            if (chunkOffsetTable != null) {
                if (chunkOffsetTable.offsets.size() <= chunkIndex) {
                    return -1;
                }
                return chunkOffsetTable.offsets.get(chunkIndex) + prevSamples;
            } else {
                assert chunkLargeOffsetTable != null;
                if (chunkLargeOffsetTable.offsets.size() <= chunkIndex) {
                    return -1;
                }
                return chunkLargeOffsetTable.offsets.get(chunkIndex) + prevSamples;
            }
        }

        public int getSampleSize(int sampleIndex) {
            // Returns -1 past the table. Otherwise it returns the per-sample entry, or the common
            // size when stsz gives one for all samples. stz2 is consulted only without stsz.
            if (sampleSizeTable != null) {
                if (sampleIndex >= sampleSizeTable.sampleCount) {
                    return -1;
                }
                return (sampleSizeTable.sampleSize == 0)
                        ? sampleSizeTable.entrySizes[sampleIndex]
                        : sampleSizeTable.sampleSize;
            } else {
                assert compactSampleSizeTable != null;
                if (sampleIndex >= compactSampleSizeTable.entries.length) {
                    return -1;
                }
                return compactSampleSizeTable.entries[sampleIndex];
            }
        }

        public int getCompositionTimeOffset(int sampleIndex) {
            return compositionTimeOffsetsUs == null ? 0 : compositionTimeOffsetsUs[sampleIndex];
        }

        public boolean isSyncSample(int sampleIndex) {
            return (getSampleFlags(sampleIndex) & 1) != 0;
        }

        /**
         * True for the final sample and for any index past it; with sampleCount 0, every index
         * counts as last.
         */
        public boolean isLastSample(int sampleIndex) {
            return (sampleIndex + 1) >= sampleCount;
        }

        // Flags follow MediaCodec.BUFFER_FLAG_*: 4 marks the end of stream, 1 a key frame.
        public int getSampleFlags(int sampleIndex) {
            int flags = 0;

            if (isLastSample(sampleIndex)) {
                flags |= 4;
            }

            boolean keyFrame = true;

            // A binary search finds the last sync sample number not above this sample's 1-based
            // number, assuming stss is ascending; the sample is a key frame only if that number
            // equals its own. With stss 1, 31, 61, index 30 (number 31) finds 31 and is a key
            // frame, while index 40 (number 41) also finds 31 and is not.
            if (syncSampleNumbers != null) {
                long sampleNumber = sampleIndex + 1;

                int keyFrameIndex = -1;
                // Samples before the first sync sample, and every sample when stss is empty, have
                // no sync sample at or before them.
                if (syncSampleNumbers.length == 0 || sampleNumber < syncSampleNumbers[0]) {
                    keyFrameIndex = -1;
                } else if (sampleNumber >= syncSampleNumbers[syncSampleNumbers.length - 1]) {
                    keyFrameIndex = syncSampleNumbers.length - 1;
                } else {
                    int min = 0;
                    int max = syncSampleNumbers.length;
                    int guess = (max + min) / 2;

                    while (true) {
                        if (syncSampleNumbers[guess] <= sampleNumber
                                && sampleNumber < syncSampleNumbers[guess + 1]) {
                            keyFrameIndex = guess;
                            break;
                        } else {
                            if (sampleNumber >= syncSampleNumbers[guess]) {
                                min = guess;
                            } else {
                                max = guess;
                            }
                            guess = min + (max - min) / 2;
                        }
                    }
                }

                keyFrame = keyFrameIndex >= 0 && (syncSampleNumbers[keyFrameIndex] == sampleNumber);
            }

            if (keyFrame) {
                flags |= 1;
            }

            return flags;
        }
    }

    public final ErrorReporter logger;

    public int totalLength;

    public int writeOffset = 0;

    public int readOffset = 0;

    // Reads the top level boxes until the movie box is complete; dropped once it is parsed.
    public Mp4.BoxReader boxReader;
    public Mp4.MovieBox movieBox;
    public boolean metadataParsed;
    public int durationMs;
    public VideoConfig videoConfig;
    public AudioConfig audioConfig;
    // Index of the next sample of each track to hand to the player.
    public int nextVideoSample;
    public int nextAudioSample;

    // Sample tables: each provides timing and byte offset information given a sample number.
    public SampleTable videoSampleTable;
    public SampleTable audioSampleTable;

    public boolean finished = false;

    public Mp4Parser(ErrorReporter logger) {
        this.logger = logger;
    }

    /**
     * Returns the first direct child that is an instance of clazz, or null. Subclasses match too:
     * asking for TimeToSampleTable also accepts a CompositionOffsetTable, and MovieHeaderBox
     * accepts a MediaHeaderBox, so the first such child in file order wins.
     */
    public static <T> T findChild(Mp4.Box parent, Class<T> clazz) {
        for (Mp4.Box box : parent.children) {
            if (clazz.isInstance(box)) {
                return clazz.cast(box);
            }
        }
        return null;
    }

    /**
     * Searches only the direct children of a descriptor node, so reaching a DecoderSpecificInfo
     * from the ES descriptor takes two calls, going through its DecoderConfigDescriptor.
     */
    public static <T> T findDescriptor(Mp4.Descriptor.Node parent, Class<T> clazz) {
        for (Mp4.Descriptor.Node node : parent.children) {
            if (clazz.isInstance(node)) {
                return clazz.cast(node);
            }
        }
        return null;
    }
}
