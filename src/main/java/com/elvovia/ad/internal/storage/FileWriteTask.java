/*
 * Appends one chunk of bytes to the file a FileWriter manages, opening the stream lazily on the
 * first chunk. The stream and the closed flag live on the writer and are read and set here without
 * a lock. Each run ends either with onSuccess for its chunk or with onWriteError followed by
 * closing the writer.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This is the implementation of the task for writing the given byte array to the file.
 */
public class FileWriteTask implements Runnable {

    @NonNull public final FileWriter writer;
    @NonNull public final byte[] data;
    public final int offset;
    public final int length;

    public FileWriteTask(@NonNull FileWriter writer, @NonNull byte[] buf, int offset, int length) {
        this.writer = writer;
        this.data = buf;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void run() {
        final Result<FileOutputStream> outRes;
        if (this.writer.outputStream != null) {
            outRes = Result.ofValue(this.writer.outputStream);
        } else if (this.writer.closed) {
            outRes = Result.ofError(
                    new AdException(ErrorCode.FILE_WRITER_ALREADY_CLOSED));
        } else {
            Result<FileOutputStream> outputStreamResult;
            try {
                // Append mode makes each chunk land after the previous ones.
                outputStreamResult = Result.ofValue(new FileOutputStream(
                        ((DirectoryStorage) this.writer.directory).getFile(this.writer.fileName), true));
            } catch (FileNotFoundException e) {
                outputStreamResult = Result.ofError(
                        new AdException(ErrorCode.FIVE_DIRECTORY_OPEN_OUTPUT_STREAM_FILE_NOT_FOUND, e));
            }
            if (!outputStreamResult.success) {
                outRes = Result.ofError(outputStreamResult.error);
            } else {
                this.writer.outputStream = outputStreamResult.value;
                try {
                    // Before the first chunk the file is cut to writer.length, and truncate never
                    // grows a file. With length 600, a leftover 1000-byte file becomes 600 bytes
                    // and the chunk is appended at byte 600, while a 400-byte file keeps its size.
                    this.writer.outputStream.getChannel().truncate(this.writer.length);
                } catch (IOException e) {
                    // Every failure path reports onWriteError once and closes the writer, so later
                    // queued writes fail as already closed.
                    this.writer.listener.onWriteError(
                            new AdException(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR, e));
                    this.writer.close();
                    return;
                }
                outRes = Result.ofValue(this.writer.outputStream);
            }
        }
        if (!outRes.success) {
            this.writer.listener.onWriteError(outRes.error);
            this.writer.close();
            return;
        }
        try {
            outRes.value.write(this.data, this.offset, this.length);
        } catch (IOException e) {
            this.writer.listener.onWriteError(
                    new AdException(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR, e));
            this.writer.close();
            return;
        }
        this.writer.listener.onSuccess();
    }

}
