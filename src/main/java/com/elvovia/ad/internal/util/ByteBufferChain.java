package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The received part of a file, kept as a chain of byte arrays. Offsets are file offsets: position
 * is the read cursor and limit the end of the data appended so far. Reads are big-endian and
 * expect the caller to have checked limit.
 */
public class ByteBufferChain {

    /** One appended piece: length bytes of data from offsetInData, starting at fileOffset. */
    public static class Chunk {
        @NonNull public final byte[] data;
        public final int offsetInData;
        public final int length;
        public final int fileOffset;

        public Chunk(@NonNull byte[] data, int offsetInData, int length, int fileOffset) {
            this.data = data;
            this.offsetInData = offsetInData;
            this.length = length;
            this.fileOffset = fileOffset;
        }
    }

    /** A run of bytes read from the chain: data from offset on. */
    public static class Slice {
        @NonNull public final byte[] data;
        public final int offset;

        public Slice(@NonNull byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    @NonNull public final Deque<Chunk> chunks = new ArrayDeque<>();
    public int position;
    public int limit;

    public ByteBufferChain(int startOffset) {
        this.position = startOffset;
        this.limit = startOffset;
    }

    // The chunk holding the byte at fileOffset, or null when no chunk holds it.
    private Chunk chunkAt(int fileOffset) {
        for (Chunk chunk : chunks) {
            if (chunk.fileOffset <= fileOffset && fileOffset < chunk.fileOffset + chunk.length) {
                return chunk;
            }
        }
        return null;
    }

    public int readUnsignedByte() {
        Chunk chunk = chunkAt(position);
        int value = chunk.data[chunk.offsetInData + position - chunk.fileOffset] & 0xFF;
        position++;
        return value;
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public void readBytes(@NonNull byte[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = (byte) readUnsignedByte();
        }
    }

    public Result<Void> seek(int fileOffset) {
        if (fileOffset < 0 || fileOffset > limit) {
            return Result.ofError(new AdException(ErrorCode.BYTE_BUFFER_CHAIN_SEEK_OUT_OF_RANGE,
                    String.format("offset: %d, limit: %d", fileOffset, limit)));
        }
        position = fileOffset;
        return Result.ofValue(null);
    }

    /**
     * Reads size bytes at position. Bytes inside one chunk are not copied; bytes spread over
     * several chunks are.
     */
    public Result<Slice> readSlice(int size) {
        if (size < 0 || position + size > limit) {
            return Result.ofError(new AdException(ErrorCode.BYTE_BUFFER_CHAIN_READ_OUT_OF_RANGE,
                    String.format("position: %d, size: %d, limit: %d", position, size, limit)));
        }
        Chunk chunk = chunkAt(position);
        if (chunk != null && position + size <= chunk.fileOffset + chunk.length) {
            Slice slice = new Slice(chunk.data, chunk.offsetInData + position - chunk.fileOffset);
            position += size;
            return Result.ofValue(slice);
        }
        byte[] copy = new byte[size];
        readBytes(copy);
        return Result.ofValue(new Slice(copy, 0));
    }
}
