/*
 * Holds the settings and read position of one reader of a named file in a FileStore; it performs
 * no I/O itself.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

/**
 * A reading session on a file, opened by LocalCacheFile.openFileReader. The index tasks posted on
 * its handler move the position the next read is expected at.
 */
public class FileReader {

    /**
     * Declares no methods, so any object can serve as the client.
     */
    public interface Callback {
    }

    /**
     * Kept as given; nothing here uses it to order readers.
     */
    public final int priority;
    @NonNull public final String fileName;
    @NonNull public final FileStore directory;
    @NonNull public final Handler handler;
    @NonNull public final Callback client;
    @NonNull public final ErrorReporter errorReporter;
    /**
     * Starts at 0 for every new reader.
     */
    public int expectedReadIndex;

    public FileReader(int priority,
                      @NonNull String fileName,
                      @NonNull FileStore directory,
                      @NonNull Handler handler,
                      @NonNull Callback client,
                      @NonNull ErrorReporter errorReporter) {
        this.priority = priority;
        this.fileName = fileName;
        this.directory = directory;
        this.handler = handler;
        this.client = client;
        this.errorReporter = errorReporter;
        this.expectedReadIndex = 0;
    }

    /**
     * Stores any int, negative ones included, with no check against the file.
     */
    public static void setExpectedReadIndex(@NonNull FileReader reader, int index) {
        reader.expectedReadIndex = index;
    }
}
