package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.VoidResult;

/**
 * The runnable task for saving media user attribute to cache storage.
 */
public class UserAttributeWriteTask implements Runnable {

    @NonNull
    public final CacheStorage storage;
    @NonNull
    public final byte[] data;
    public final long timestamp;

    public UserAttributeWriteTask(@NonNull CacheStorage storage, @NonNull byte[] data, long timestamp) {
        this.storage = storage;
        this.data = data;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // The key carries the timestamp, e.g. timestamp 42 gives "mua-42", so the file for each
        // save is distinct.
        final String key = "mua-" + timestamp;
        final VoidResult writeResult = storage.store.fileStore.saveData(key, data);
        if (!writeResult.success) {
            storage.errorReporter.reportMessage(writeResult.error.getDetailedMessage());
        } else {
            final String removeKey;
            // Only the write whose timestamp is still the current muaTimestamp becomes
            // muaKey and deletes the file it replaces; a stale write deletes its own file
            // instead. Deletion runs after the lock is released.
            synchronized (storage.lock) {
                if (storage.muaTimestamp == timestamp) {
                    // This is the newest file, must keep in storage
                    removeKey = storage.muaKey;
                    storage.muaKey = key;
                } else {
                    removeKey = key;
                }
            }
            if (removeKey != null) {
                storage.removeFile(removeKey);
            }
        }
    }

}
