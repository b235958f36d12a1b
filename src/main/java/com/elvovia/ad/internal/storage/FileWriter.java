package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.RemoteLogger;
import com.elvovia.ad.internal.AdException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The FileWriter class manages a writing session for a file.
 */
public class FileWriter {

    /**
     * onSuccess fires once per chunk written. onWriteError is always followed by close.
     */
    public interface Listener {
        void onSuccess();
        void onWriteError(@NonNull AdException e);
    }

    /**
     * When the stream first opens, the file is truncated to this many bytes before appending.
     */
    public final int length;
    @NonNull public final String fileName;
    @NonNull public final FileStore directory;
    @NonNull public final Handler handler;
    @NonNull public final Listener listener;
    @NonNull public final ErrorReporter errorReporter;

    /**
     * These fields have no locking; tasks run through the handler reach them.
     */
    public boolean closed;     // indicates if the file has been closed
    @Nullable public FileOutputStream outputStream;    // reference to the stream. null if not initialized.

    public FileWriter(int length,
                      @NonNull String fileName,
                      @NonNull FileStore directory,
                      @NonNull Handler handler,
                      @NonNull Listener listener,
                      @NonNull ErrorReporter errorReporter) {
        this.length = length;
        this.fileName = fileName;
        this.directory = directory;
        this.handler = handler;
        this.listener = listener;
        this.errorReporter = errorReporter;
        this.closed = false;
        this.outputStream = null;
    }

    public void closeAsync() {
        // Posted so the close runs after writes already queued on the same handler.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * close the file and release the resources
     */
    public void close() {
        // Repeated calls do nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                RemoteLogger.logThrowable(e);
            }
            // Cleared even if close threw, so the stream is never reused after close.
            this.outputStream = null;
        }
    }
 }
