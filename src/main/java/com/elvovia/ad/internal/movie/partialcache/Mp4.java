/*
 * Parses the movie box of an MP4 file into a tree of Box objects that keep only the fields
 * playback needs. parseBox looks up the four-character type in BOX_TYPES, builds the matching
 * class by reflection and lets its parse read up to the box end. Container boxes call
 * parseChildren, which reads each child header and calls parseBox again, so the tree is built by
 * mutual recursion. Every read is guarded by require against the current box end, so a truncated
 * box or an oversized count surfaces as BoxParseException. The esds box holds a second, smaller
 * tree of MPEG-4 descriptors, built the same way by Descriptor.read.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.util.ByteBufferChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal ISO-BMFF (MP4) box model: the movie box with its tracks, sample tables and the avcC and
 * esds codec data. Boxes of other types are skipped.
 */
public final class Mp4 {

    /**
     * Maps each four-character box type to the class that parses it; parseBox builds unregistered
     * types as a plain Box, whose payload is skipped. Both avc1 and avc3 map to AvcSampleEntry.
     */
    private static final Map<String, Class<? extends Box>> BOX_TYPES = new HashMap<>();

    static {
        BOX_TYPES.put("moov", MovieBox.class);
        BOX_TYPES.put("mvhd", MovieHeaderBox.class);
        BOX_TYPES.put("trak", TrackBox.class);
        BOX_TYPES.put("mdia", MediaBox.class);
        BOX_TYPES.put("mdhd", MediaHeaderBox.class);
        BOX_TYPES.put("hdlr", HandlerBox.class);
        BOX_TYPES.put("minf", MediaInformationBox.class);
        BOX_TYPES.put("stbl", SampleTableBox.class);
        BOX_TYPES.put("stsd", SampleDescriptionBox.class);
        BOX_TYPES.put("avc1", AvcSampleEntry.class);
        BOX_TYPES.put("avc3", AvcSampleEntry.class);
        BOX_TYPES.put("avcC", AvcConfigurationBox.class);
        BOX_TYPES.put("mp4a", Mp4aSampleEntry.class);
        BOX_TYPES.put("esds", EsdsBox.class);
        BOX_TYPES.put("stts", TimeToSampleTable.class);
        BOX_TYPES.put("ctts", CompositionOffsetTable.class);
        BOX_TYPES.put("stss", SyncSampleTable.class);
        BOX_TYPES.put("stsc", SampleToChunkTable.class);
        BOX_TYPES.put("stsz", SampleSizeTable.class);
        BOX_TYPES.put("stz2", CompactSampleSizeTable.class);
        BOX_TYPES.put("stco", ChunkOffsetTable.class);
        BOX_TYPES.put("co64", ChunkLargeOffsetTable.class);
    }

    private Mp4() {}

    /**
     * Reads a 32-bit field as unsigned, for sizes and counts that may exceed Integer.MAX_VALUE: -1
     * becomes 4294967295.
     */
    public static long toUnsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Thrown when a box or descriptor does not fit its parent, when a count is too large for the
     * payload, and when a registered box class cannot be built.
     */
    public static class BoxParseException extends Exception {
        public BoxParseException(String message) {
            super(message);
        }
    }

    /** The state of reading the top level boxes of a file as its bytes arrive. */
    public static class BoxReader {
        public enum State { BeforeBox, AfterSize, AfterType, AfterExtendedSze, InBox }

        @NonNull public State state = State.BeforeBox;
        @NonNull public final ByteBufferChain buffer;
        @NonNull public final ErrorReporter logger;
        public long size;
        public long headerSize;
        @NonNull public final byte[] type = new byte[4];
        @NonNull public final byte[] userType = new byte[16];
        @Nullable public MovieBox movieBox;

        public BoxReader(@NonNull ByteBufferChain buffer, @NonNull ErrorReporter logger) {
            this.buffer = buffer;
            this.logger = logger;
        }
    }

    /**
     * Parses the payload of a box whose header has been read; src is at the payload and holds the
     * whole box. Returns with src at the end of the box.
     */
    @NonNull
    public static Box parseBox(@NonNull ByteBufferChain src, long size, @NonNull byte[] type,
                               @NonNull byte[] userType, int headerSize, @Nullable ErrorReporter logger)
            throws BoxParseException {
        // end is the absolute position just past the box. For example, a 100-byte box with an
        // 8-byte header read from position 0 has its payload at 8 and ends at 100. A size smaller
        // than its own header, or one reaching past the buffer limit, is rejected before any
        // payload is read.
        long end = src.position + size - headerSize;
        if (size < headerSize || end > src.limit) {
            throw new BoxParseException(String.format("box %s of size %d does not fit", new String(type), size));
        }
        Class<? extends Box> boxClass = BOX_TYPES.get(new String(type));
        Box box;
        try {
            // Each registered class needs an accessible no-argument constructor; otherwise the
            // reflective call fails and surfaces as BoxParseException.
            box = boxClass == null ? new Box() : boxClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BoxParseException(e.toString());
        }
        box.parse(src, (int) end);
        // Seeking to end after parse moves past any fields the parser left unread, so the caller
        // always resumes at the next box, however much the subclass consumed.
        src.seek((int) end);
        return box;
    }

    /**
     * Checks that count more bytes remain before end. Negative counts are rejected too, which
     * catches signed fields read from the file, such as an stsz sample count with its top bit set.
     * For example, at position 10 with end 20, a count of 12 throws.
     */
    static void require(ByteBufferChain src, int end, long count) throws BoxParseException {
        if (count < 0 || src.position + count > end) {
            throw new BoxParseException(String.format("%d bytes needed at %d, box ends at %d", count, src.position, end));
        }
    }

    public static class Box {
        public static final byte[] UUID_TYPE = {'u', 'u', 'i', 'd'};

        @NonNull public final List<Box> children = new ArrayList<>();

        /**
         * Reverse lookup of BOX_TYPES that returns null for unregistered classes such as
         * ContainerBox. Classes are compared exactly, so MediaHeaderBox yields mdhd and not mvhd.
         * For AvcSampleEntry either avc1 or avc3 may come back, since HashMap iteration order is
         * unspecified.
         */
        public static byte[] typeOf(Class<? extends Box> boxClass) {
            for (Map.Entry<String, Class<? extends Box>> entry : BOX_TYPES.entrySet()) {
                if (entry.getValue() == boxClass) {
                    return entry.getKey().getBytes();
                }
            }
            return null;
        }

        // Reads the payload up to end; a plain box skips it.
        void parse(ByteBufferChain src, int end) throws BoxParseException {
        }

        // Reads the child boxes that fill the rest of the payload.
        final void parseChildren(ByteBufferChain src, int end) throws BoxParseException {
            // Each pass needs at least the 8 bytes of a compact header, and a shorter tail is left
            // for the caller's seek to end. A size of 1 means a 64-bit size follows the type, and
            // a size of 0 means the box runs to the end of its parent.
            while (src.position + 8 <= end) {
                int start = src.position;
                long size = toUnsigned(src.readInt());
                byte[] type = new byte[4];
                src.readBytes(type);
                int headerSize = 8;
                if (size == 1) {
                    require(src, end, 8);
                    size = src.readLong();
                    headerSize += 8;
                } else if (size == 0) {
                    size = end - start;
                }
                byte[] userType = new byte[16];
                // uuid boxes carry a 16-byte extended type after the header; it is counted in
                // headerSize so that parseBox computes the payload end correctly.
                if (Arrays.equals(type, UUID_TYPE)) {
                    require(src, end, 16);
                    src.readBytes(userType);
                    headerSize += 16;
                }
                // A child must end within its parent, because parseBox checks the size only
                // against the buffer limit.
                if (start + size > end) {
                    throw new BoxParseException(String.format("box %s at %d overruns its parent", new String(type), start));
                }
                // Children are parsed with a null logger. Each call leaves src at the child's end,
                // ready for the next header.
                children.add(parseBox(src, size, type, userType, headerSize, null));
            }
        }

        // Reads the version and flags of a full box and returns the version.
        static int readVersion(ByteBufferChain src, int end) throws BoxParseException {
            // The full box header is one 32-bit word with the version in the top 8 bits and the
            // flags in the low 24. So 0x01000000 gives version 1, and the flags are dropped.
            require(src, end, 4);
            return src.readInt() >>> 24;
        }
    }

    static class ContainerBox extends Box {
        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            parseChildren(src, end);
        }
    }

    public static class MovieBox extends ContainerBox {}

    public static class TrackBox extends ContainerBox {}

    public static class MediaBox extends ContainerBox {}

    public static class MediaInformationBox extends ContainerBox {}

    public static class SampleTableBox extends ContainerBox {}

    /** mvhd; mdhd has the same leading fields. */
    public static class MovieHeaderBox extends Box {
        public long timescale;
        public long duration;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            // Version 1 widens creation time, modification time and duration to 64 bits, giving
            // 8+8+4+8 = 28 bytes after the version word, against 4+4+4+4 = 16 for version 0. Both
            // times are read and dropped.
            boolean longTimes = readVersion(src, end) == 1;
            require(src, end, longTimes ? 28 : 16);
            if (longTimes) {
                src.readLong();
                src.readLong();
                timescale = toUnsigned(src.readInt());
                duration = src.readLong();
            } else {
                src.readInt();
                src.readInt();
                timescale = toUnsigned(src.readInt());
                duration = toUnsigned(src.readInt());
            }
        }
    }

    /**
     * Reuses the mvhd parser, since mdhd starts with the same fields; a findChild for
     * MovieHeaderBox also matches this subclass.
     */
    public static class MediaHeaderBox extends MovieHeaderBox {}

    public static class HandlerBox extends Box {
        @NonNull public final byte[] handlerType = new byte[4];

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            // After the version word come 4 pre_defined bytes, which are skipped, then the
            // four-character handler type such as vide or soun.
            require(src, end, 8);
            src.readInt();
            src.readBytes(handlerType);
        }
    }

    public static class SampleDescriptionBox extends Box {
        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            // The entry count is skipped; every sample entry up to the box end is read as a child
            // instead.
            require(src, end, 4);
            src.readInt();
            parseChildren(src, end);
        }
    }

    public static class VisualSampleEntry extends Box {
        public int width;
        public int height;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            int start = src.position;
            // A visual sample entry has 78 fixed bytes, with width and height at offsets 24 and
            // 26. Child boxes such as avcC start after the fixed part, and the other fixed fields
            // are passed over by seeking.
            require(src, end, 78);
            src.seek(start + 24);
            width = src.readUnsignedShort();
            height = src.readUnsignedShort();
            src.seek(start + 78);
            parseChildren(src, end);
        }
    }

    public static class AvcSampleEntry extends VisualSampleEntry {}

    public static class AvcConfigurationBox extends Box {
        public int profile;
        public int level;
        public byte[][] sequenceParameterSets;
        public byte[][] pictureParameterSets;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            // The first 6 bytes are the configuration version, profile, compatibility flags,
            // level, the length-size byte and the SPS count byte. Only profile and level are kept,
            // and the SPS count is the low 5 bits of its byte.
            require(src, end, 6);
            src.readUnsignedByte();
            profile = src.readUnsignedByte();
            src.readUnsignedByte();
            level = src.readUnsignedByte();
            src.readUnsignedByte();
            sequenceParameterSets = readParameterSets(src, end, src.readUnsignedByte() & 31);
            // The PPS count byte comes after all the SPS data, so it needs its own check.
            require(src, end, 1);
            pictureParameterSets = readParameterSets(src, end, src.readUnsignedByte());
        }

        /**
         * Each set is a 16-bit length followed by that many bytes, and each length is checked
         * against the box end before its bytes are read. A count of 0 yields an empty array.
         */
        static byte[][] readParameterSets(ByteBufferChain src, int end, int count) throws BoxParseException {
            byte[][] sets = new byte[count][];
            for (int i = 0; i < count; i++) {
                require(src, end, 2);
                sets[i] = new byte[src.readUnsignedShort()];
                require(src, end, sets[i].length);
                src.readBytes(sets[i]);
            }
            return sets;
        }
    }

    public static class AudioSampleEntry extends Box {
        public int channelCount;
        public int sampleRate;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            int start = src.position;
            // The audio entry's 28 fixed bytes hold the sound version at offset 8, the channel
            // count at 16 and the sample rate at 24 as 16.16 fixed point. Shifting by 16 keeps the
            // whole part, so 0xAC440000 gives 44100.
            require(src, end, 28);
            src.seek(start + 8);
            int soundVersion = src.readUnsignedShort();
            src.seek(start + 16);
            channelCount = src.readUnsignedShort();
            src.seek(start + 24);
            sampleRate = src.readInt() >>> 16;
            // QuickTime sound descriptions of version 1 and 2 carry 16 or 36 more bytes.
            int extra = soundVersion == 1 ? 16 : (soundVersion == 2 ? 36 : 0);
            // Children such as esds begin after the version's extra fields, at offset 44 for
            // version 1 and 64 for version 2.
            require(src, end, extra);
            src.seek(start + 28 + extra);
            parseChildren(src, end);
        }
    }

    public static class Mp4aSampleEntry extends AudioSampleEntry {}

    /** The MPEG-4 descriptors of an esds box: a tag, a size and a payload that may hold more. */
    public static class Descriptor {
        public static class Node {
            @NonNull public final List<Node> children = new ArrayList<>();

            // Reads the payload up to end; a plain node skips it.
            void parse(ByteBufferChain src, int end) throws BoxParseException {
            }
        }

        static Node read(ByteBufferChain src, int end) throws BoxParseException {
            // A descriptor has at least a tag byte and one size byte.
            require(src, end, 2);
            int tag = src.readUnsignedByte();
            int size = 0;
            // The size is up to four bytes of 7 bits each, most significant first, where a set top
            // bit means another byte follows. So 0x80 0x80 0x80 0x22 gives 34, and a single 0x22
            // gives the same.
            for (int i = 0; i < 4; i++) {
                require(src, end, 1);
                int b = src.readUnsignedByte();
                size = (size << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            require(src, end, size);
            int nodeEnd = src.position + size;
            // Only tags 0x03, 0x04 and 0x05 get their own parsers; any other tag becomes a plain
            // Node, whose payload is skipped.
            Node node = tag == 0x03 ? new EsdsBox.EsDescriptor()
                    : tag == 0x04 ? new EsdsBox.DecoderConfigDescriptor()
                    : tag == 0x05 ? new EsdsBox.DecoderSpecificInfo() : new Node();
            node.parse(src, nodeEnd);
            // As with boxes, seeking to nodeEnd skips whatever the node left unread, so its
            // siblings stay aligned.
            src.seek(nodeEnd);
            return node;
        }

        static void readChildren(Node parent, ByteBufferChain src, int end) throws BoxParseException {
            // Two bytes are the least a descriptor can occupy, so a shorter tail is left for the
            // caller's seek.
            while (src.position + 2 <= end) {
                parent.children.add(read(src, end));
            }
        }
    }

    public static class EsdsBox extends Box {
        @Nullable public Descriptor.Node esDescriptor;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            // Only one descriptor is read after the version word. Its tag decides its class, so
            // esDescriptor may be a plain Node.
            esDescriptor = Descriptor.read(src, end);
        }

        /** Tag 0x03: the stream, with the decoder config among its children. */
        public static class EsDescriptor extends Descriptor.Node {
            @Override
            void parse(ByteBufferChain src, int end) throws BoxParseException {
                // The ES descriptor starts with ES_ID (2 bytes) and a flags byte. Flag 0x80 adds a
                // 2-byte dependsOn_ES_ID, 0x40 a length-prefixed URL and 0x20 a 2-byte OCR_ES_ID;
                // all are skipped to reach the child descriptors.
                require(src, end, 3);
                src.readUnsignedShort();
                int flags = src.readUnsignedByte();
                if ((flags & 0x80) != 0) {
                    require(src, end, 2);
                    src.readUnsignedShort();
                }
                if ((flags & 0x40) != 0) {
                    require(src, end, 1);
                    int urlLength = src.readUnsignedByte();
                    require(src, end, urlLength);
                    src.seek(src.position + urlLength);
                }
                if ((flags & 0x20) != 0) {
                    require(src, end, 2);
                    src.readUnsignedShort();
                }
                Descriptor.readChildren(this, src, end);
            }
        }

        /** Tag 0x04, with the decoder specific info among its children. */
        public static class DecoderConfigDescriptor extends Descriptor.Node {
            @Override
            void parse(ByteBufferChain src, int end) throws BoxParseException {
                // The 13 fixed bytes are the object type, stream type, buffer size and the maximum
                // and average bitrates; all are skipped to reach the children.
                require(src, end, 13);
                src.seek(src.position + 13);
                Descriptor.readChildren(this, src, end);
            }
        }

        /** Tag 0x05: for AAC, the AudioSpecificConfig. */
        public static class DecoderSpecificInfo extends Descriptor.Node {
            @NonNull public byte[] data = new byte[0];

            @Override
            void parse(ByteBufferChain src, int end) throws BoxParseException {
                // Takes every byte up to the node end, which Descriptor.read has already checked
                // with require.
                data = new byte[end - src.position];
                src.readBytes(data);
            }
        }
    }

    /** stts: runs of samples with the same duration. */
    public static class TimeToSampleTable extends Box {
        public static class Entry {
            public int sampleCount;
            public int sampleDelta;
        }

        @NonNull public final List<Entry> entries = new ArrayList<>();

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 4);
            // Counts are unsigned 32-bit, so count*8 stays within a long. One require on the whole
            // table lets the loop read without further checks.
            long count = toUnsigned(src.readInt());
            require(src, end, count * 8);
            for (long i = 0; i < count; i++) {
                Entry entry = new Entry();
                // ctts uses this same loop, so a negative composition offset stays negative as a
                // signed int.
                entry.sampleCount = src.readInt();
                entry.sampleDelta = src.readInt();
                entries.add(entry);
            }
        }
    }

    /** ctts: runs of samples with the same composition time offset. */
    public static class CompositionOffsetTable extends TimeToSampleTable {}

    /** stss: the 1-based numbers of the sync samples. */
    public static class SyncSampleTable extends Box {
        @NonNull public final List<Long> sampleNumbers = new ArrayList<>();

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 4);
            long count = toUnsigned(src.readInt());
            require(src, end, count * 4);
            for (long i = 0; i < count; i++) {
                // Sample numbers are 1-based, so SampleTable compares them with the sample index
                // plus one.
                sampleNumbers.add(toUnsigned(src.readInt()));
            }
        }
    }

    /** stsc: from firstChunk (1-based) on, each chunk holds samplesPerChunk samples. */
    public static class SampleToChunkTable extends Box {
        public static class Entry {
            public int firstChunk;
            public int samplesPerChunk;
        }

        @NonNull public final List<Entry> entries = new ArrayList<>();

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 4);
            long count = toUnsigned(src.readInt());
            require(src, end, count * 12);
            for (long i = 0; i < count; i++) {
                Entry entry = new Entry();
                // Each entry is 12 bytes; the third field, the sample description index, is read
                // and dropped.
                entry.firstChunk = src.readInt();
                entry.samplesPerChunk = src.readInt();
                src.readInt();
                entries.add(entry);
            }
        }
    }

    /** stsz: one size for every sample, or (sampleSize 0) a size per sample. */
    public static class SampleSizeTable extends Box {
        public int sampleSize;
        public int sampleCount;
        public int[] entrySizes;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 8);
            sampleSize = src.readInt();
            sampleCount = src.readInt();
            // With sampleSize 0 each sample has its own size. Otherwise entrySizes stays null and
            // every sample has sampleSize bytes. A negative sampleCount fails in require.
            if (sampleSize == 0) {
                require(src, end, 4L * sampleCount);
                entrySizes = new int[sampleCount];
                for (int i = 0; i < sampleCount; i++) {
                    entrySizes[i] = src.readInt();
                }
            }
        }
    }

    /** stz2: compact sample sizes of 4, 8 or 16 bits. */
    public static class CompactSampleSizeTable extends Box {
        public int[] entries;

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 8);
            // The field size is the low byte of a word whose upper 24 bits are reserved.
            int fieldSize = src.readInt() & 0xFF;
            int count = src.readInt();
            // The byte count rounds the bit count up, so 3 entries of 4 bits need (12+7)/8 = 2
            // bytes.
            require(src, end, ((long) count * fieldSize + 7) / 8);
            entries = new int[count];
            for (int i = 0; i < count; i++) {
                if (fieldSize == 16) {
                    entries[i] = src.readUnsignedShort();
                } else if (fieldSize == 8) {
                    entries[i] = src.readUnsignedByte();
                } else {
                    // Any field size other than 16 or 8 is read as 4 bits, two entries per byte
                    // with the high nibble first. With an odd count, the last low nibble is
                    // ignored.
                    int b = src.readUnsignedByte();
                    entries[i] = b >> 4;
                    if (++i < count) {
                        entries[i] = b & 0x0F;
                    }
                }
            }
        }
    }

    /** stco: the file offset of each chunk. */
    public static class ChunkOffsetTable extends Box {
        @NonNull public final List<Integer> offsets = new ArrayList<>();

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 4);
            long count = toUnsigned(src.readInt());
            require(src, end, count * 4);
            for (long i = 0; i < count; i++) {
                // There is one offset per chunk, and SampleTable indexes them by the 0-based chunk
                // index.
                offsets.add(src.readInt());
            }
        }
    }

    /** co64: the 64-bit file offset of each chunk, kept as int like the rest of the player. */
    public static class ChunkLargeOffsetTable extends Box {
        @NonNull public final List<Integer> offsets = new ArrayList<>();

        @Override
        void parse(ByteBufferChain src, int end) throws BoxParseException {
            readVersion(src, end);
            require(src, end, 4);
            long count = toUnsigned(src.readInt());
            require(src, end, count * 8);
            for (long i = 0; i < count; i++) {
                offsets.add((int) src.readLong());
            }
        }
    }
}
