package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.ErrorReporter;

/** Keeps the state of partial cache */
public class PartialCacheState {

    public static final String TAG = "com.elvovia.ad.internal.movie.partialcache.n";

    public static class SampleTable {

        public final long durationUs;

        // These keep references to the tables in the movie metadata.
        public final Mp4Boxes.SampleToChunkTable timeTable;
        public final Mp4Boxes.SampleSizeTable sampleSizeTable;
        public final Mp4Boxes.ChunkOffsetTable chunkOffsetTable;

        public final Mp4Boxes.ChunkOffsetIndex chunkOffsetIndex;
        public final Mp4Boxes.SyncTable syncTable;

        // chunk index of each sample
        public final int[] sampleToChunk;

        public final int sampleCount;

        public final long[] frameTimesUs;
        public final long[] syncSampleNumbers;

        public final ErrorReporter context;

        public SampleTable(long durationUs, Mp4Boxes.SampleTableBox box, ErrorReporter context) {

            this.context = context;
            this.durationUs = durationUs;

            timeTable = findChildOfType(box, Mp4Boxes.SampleToChunkTable.class);

            sampleSizeTable = findChildOfType(box, Mp4Boxes.SampleSizeTable.class);
            chunkOffsetTable = findChildOfType(box, Mp4Boxes.ChunkOffsetTable.class);

            chunkOffsetIndex = findChildOfType(box, Mp4Boxes.ChunkOffsetIndex.class);
            syncTable = findChildOfType(box, Mp4Boxes.SyncTable.class);

            sampleCount =
                    sampleSizeTable != null
                            ? sampleSizeTable.sampleCount
                            : (chunkOffsetTable != null ? chunkOffsetTable.entries.length : 0);

            sampleToChunk = new int[sampleCount];

            {
                int timeTableIndex = 0;
                int currentCluserIndex = 0;
                int clusterSize = 0;
                int samplePerCluster = 0;

                for (int i = 0; i < sampleCount; i++) {
                    if (clusterSize <= 0 && timeTable != null) {
                        if (timeTable.entries.size() > timeTableIndex
                                && timeTable.entries.get(timeTableIndex).firstChunk <= currentCluserIndex + 2) {
                            Mp4Boxes.SampleToChunkTable.Entry entry = timeTable.entries.get(timeTableIndex);
                            currentCluserIndex = entry.firstChunk - 1;
                            samplePerCluster = entry.samplesPerChunk;
                            ++timeTableIndex;
                        } else {
                            ++currentCluserIndex;
                        }
                        clusterSize = samplePerCluster;
                    }
                    sampleToChunk[i] = currentCluserIndex;
                    --clusterSize;
                }
            }

            {
                Mp4Boxes.TimeToSampleTable timeToSampleTable = findChildOfType(box, Mp4Boxes.TimeToSampleTable.class);

                frameTimesUs = new long[sampleCount];
                int sampleIndex = 0;
                long timeUs = 0;
                if (timeToSampleTable != null) {
                    for (Mp4Boxes.TimeToSampleTable.Entry entry : timeToSampleTable.entries) {
                        for (int i = 0; i < entry.sampleCount && sampleIndex < sampleCount; i++) {
                            frameTimesUs[sampleIndex] = timeUs * 1000000 / durationUs;
                            timeUs += entry.sampleDelta;
                            sampleIndex++;
                        }
                    }
                }
            }

            {
                Mp4Boxes.SyncSampleTable syncSampleTable = findChildOfType(box, Mp4Boxes.SyncSampleTable.class);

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
        }

        public int getByteOffset(int sampleIndex) {
            int prevSamples = 0;
            final int clusterIndex = sampleToChunk[sampleIndex];
            for (int i = sampleIndex - 1; i >= 0; i--) {
                if (sampleToChunk[i] == clusterIndex) {
                    prevSamples += getSampleSize(i);
                } else {
                    break;
                }
            }

            if (clusterIndex == -1) {
                context.getClass();
                return -1;
            }

            if (chunkOffsetIndex != null) {
                if (chunkOffsetIndex.offsets.size() <= clusterIndex) {
                    return -1;
                }
                return chunkOffsetIndex.offsets.get(clusterIndex) + prevSamples;
            } else {
                assert syncTable != null;
                if (syncTable.offsets.size() <= clusterIndex) {
                    return -1;
                }
                return syncTable.offsets.get(clusterIndex) + prevSamples;
            }
        }

        public int getSampleSize(int sampleIndex) {
            if (sampleSizeTable != null) {
                if (sampleIndex >= sampleSizeTable.sampleCount) {
                    return -1;
                }
                return (sampleSizeTable.sampleSize == 0)
                        ? sampleSizeTable.entrySizes[sampleIndex]
                        : sampleSizeTable.sampleSize;
            } else {
                assert chunkOffsetTable != null;
                if (sampleIndex >= chunkOffsetTable.entries.length) {
                    return -1;
                }
                return chunkOffsetTable.entries[sampleIndex];
            }
        }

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

            if (syncSampleNumbers != null) {
                long sampleNumber = sampleIndex + 1;

                int keyFrameIndex = -1;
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

    public final ErrorReporter adContext;

    public CacheFile cacheFile;
    public int totalLength;

    public int writeOffset = 0;

    public int readOffset = 0;

    public Mp4Boxes.TrackIndex trackIndex;
    public Mp4Boxes.TrackInfo trackInfo;
    public VideoTrackFormat pageList;

    // Sample tables: each provides timing and byte offset information given a sample number.
    public SampleTable firstSampleTable;
    public SampleTable lastSampleTable;

    public boolean finished = false;

    public PartialCacheState(ErrorReporter adContext) {
        this.adContext = adContext;
    }

    public static <T> T findChildOfType(Mp4Boxes.Box parent, Class<T> clazz) {
        for (Mp4Boxes.Box box : parent.children) {
            if (clazz.isInstance(box)) {
                return clazz.cast(box);
            }
        }
        return null;
    }

    public static <T> T findDescriptorOfType(Mp4Boxes.Descriptor.Node parent, Class<T> clazz) {
        for (Mp4Boxes.Descriptor.Node node : parent.children) {
            if (clazz.isInstance(node)) {
                return clazz.cast(node);
            }
        }
        return null;
    }

    public static Object findChild(Mp4Boxes.Box parent, Class clazz) {
        return findChildOfType(parent, clazz);
    }
}
