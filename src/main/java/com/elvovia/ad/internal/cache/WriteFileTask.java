/*
 * Finishes a cache write by saving an empty success file, then marking the entry readable and
 * waking readers. The readable flag and the listener check change together under the lock: a
 * reader added earlier is notified here, and a later one sees readable and posts its own
 * NotifyLoadersTask.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.storage.FileRecord;
import com.elvovia.ad.internal.util.Result;

public class WriteFileTask implements Runnable {

    public final LocalCacheFile.WriteCallback callback;
    public final LocalCacheFile entry;

    public WriteFileTask(LocalCacheFile entry, LocalCacheFile.WriteCallback callback) {
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public void run() {
        // step 1. make sure that we are still valid
        synchronized (entry.lock) {
            if (entry.deleted) {
                callback.onError(new AdException(ErrorCode.LOCAL_CACHE_FILE_REQUEST_TO_WRITE_SUCCESS_FILE_ALREADY_DELETED));
                return;
            }
        }
        // step 2. write an empty success file
        FileRecord successRecord = entry.successFile;
        Result<Void> saveResult = successRecord.store.saveData(successRecord.name, new byte[0]);
        // On a failed save the store's error is reported and the entry stays unreadable.
        if (!saveResult.success) {
            callback.onError(saveResult.error);
            return;
        }
        // step 3. mark the file readable and notify the waiting listeners
        boolean notifyLoaders;
        synchronized (entry.lock) {
            notifyLoaders = !entry.listeners.isEmpty();
            LocalCacheFile.setReadableFlag(entry, true);
        }
        // onComplete runs outside the lock and before the loaders are woken.
        callback.onComplete();
        if (notifyLoaders) {
            entry.handler.post(new NotifyLoadersTask(entry));
        }
    }
}
