package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.RemoteLogger;

import java.io.IOException;

/**
 * The task for flushing and syncing the file of a FileWriter to the disk.
 */
public class FileSyncTask implements Runnable {

    @NonNull public final FileWriter writer;

    public FileSyncTask(@NonNull FileWriter writer) {
        this.writer = writer;
    }


    @Override
    public void run() {
        // Nothing to sync if the writer is closed or has never opened its stream.
        if (this.writer.closed || this.writer.outputStream == null) {
            return;
        }
        try {
            this.writer.outputStream.flush();
            // flush hands buffered bytes to the OS; sync then forces them to disk. Failures are
            // only logged.
            this.writer.outputStream.getFD().sync();
        } catch (IOException e) {
            RemoteLogger.logThrowable(e);
        }
    }

}
