/*
 * Binds a file name to its store and its error reporter as one set of final references; it neither
 * opens nor checks the file.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

/**
 * One named file of a store, with the reporter handed to the readers and writers opened on it.
 */
public class FileRecord {
    @NonNull public final FileStore store;
    @NonNull public final String name;
    @NonNull public final ErrorReporter errorReporter;

    public FileRecord(@NonNull FileStore store, @NonNull String name, @NonNull ErrorReporter errorReporter) {
        this.store = store;
        this.name = name;
        this.errorReporter = errorReporter;
    }
}
