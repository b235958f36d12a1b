package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.FileRecord;
import com.elvovia.ad.internal.storage.FileWriter;

import java.util.ArrayList;
import java.util.List;

public class DeleteFilesTask implements Runnable {

    public final LocalCacheFile entry;

    public DeleteFilesTask(LocalCacheFile entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        List<LocalCacheFile.ReadCallback> listeners;
        FileWriter openWriter;
        // Listeners are taken and replaced under the lock, so none is notified twice.
        synchronized (entry.lock) {
            listeners = entry.listeners;
            entry.listeners = new ArrayList<>();
            openWriter = null;
            // The writer is held weakly; one already collected is skipped.
            if (entry.openFileRef != null) {
                openWriter = entry.openFileRef.get();
            }
        }
        // close the open writer before deleting the files
        if (openWriter != null) {
            openWriter.close();
        }
        // Both the storage file and the success file are deleted; the delete results are not checked.
        FileRecord storageRecord = entry.storageFile;
        storageRecord.store.deleteFile(storageRecord.name);
        FileRecord successRecord = entry.successFile;
        successRecord.store.deleteFile(successRecord.name);
        // pending readers are told that the files were deleted
        for (LocalCacheFile.ReadCallback listener : listeners) {
            listener.onError(new AdException(ErrorCode.LOCAL_CACHE_FILE_REQUEST_TO_LOAD_ALL_DATA_DELETED_FIRST));
        }
    }
}
