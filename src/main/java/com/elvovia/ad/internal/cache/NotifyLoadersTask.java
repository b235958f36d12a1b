/*
 * Delivers a cached file's contents to readers waiting on it: run takes the pending listeners from
 * the LocalCacheFile under its lock and swaps in a fresh list. Then, outside the lock, it either
 * reports deletion to all of them or loads the storage file once and hands the same result to
 * each.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.FileRecord;
import com.elvovia.ad.internal.storage.LoadedData;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

public class NotifyLoadersTask implements Runnable {

    public final LocalCacheFile entry;

    public NotifyLoadersTask(LocalCacheFile entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        List<LocalCacheFile.ReadCallback> listeners;
        boolean deleted;
        synchronized (entry.lock) {
            listeners = entry.listeners;
            deleted = entry.deleted;
            // An empty list means an earlier run already took the listeners, so returning here
            // avoids a needless load.
            if (listeners.isEmpty()) {
                return;
            }
            // Listeners added after the swap go into the new list and are handled by a later
            // posted task instead of being lost or notified twice.
            entry.listeners = new ArrayList<>();
        }
        Result<LoadedData> result;
        if (deleted) {
            for (LocalCacheFile.ReadCallback callback : listeners) {
                callback.onError(new AdException(ErrorCode.LOCAL_CACHE_FILE_REQUEST_TO_LOAD_ALL_DATA_ALREADY_DELETED));
            }
            return;
        }
        FileRecord storageRecord = entry.storageFile;
        // The file is read once per batch outside the lock, so a slow load or callback does not
        // block code waiting on entry.lock.
        result = storageRecord.store.loadData(storageRecord.name);

        if (result.success) {
            for (LocalCacheFile.ReadCallback callback : listeners) {
                callback.onLoaded(result.value);
            }
        } else {
            for (LocalCacheFile.ReadCallback callback : listeners) {
                callback.onError(result.error);
            }
        }
    }
}
