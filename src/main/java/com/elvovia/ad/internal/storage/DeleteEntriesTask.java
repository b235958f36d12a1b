/*
 * Saves value as the file named key, then prunes OMID script entries in memory and on disk. How
 * much it prunes depends on whether the cache was reloaded since version was taken: with no reload
 * every other key in omidScripts is dropped, and after a reload only key itself is dropped. The
 * map changes under storage.lock, and the files are deleted after the lock is released.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.Collection;

public class DeleteEntriesTask implements Runnable {

    @NonNull public final CacheStorage storage;
    @NonNull public final String key;
    @NonNull public final String value;
    public final long version;
    public DeleteEntriesTask(@NonNull CacheStorage storage, @NonNull String key, @NonNull String value,
                      long version) {
        this.storage = storage;
        this.key = key;
        this.value = value;
        this.version = version;
    }

    @Override
    public void run() {
        final byte[] data = value.getBytes();
        final VoidResult writeResult = storage.store.fileStore.saveData(key, data);
        // A failed save deletes nothing, so the existing scripts stay.
        if (!writeResult.success) {
            storage.errorReporter.reportMessage(writeResult.error.getDetailedMessage());
        } else {

            Collection<String> entriesToDelete = new ArrayList<>();
            synchronized (storage.lock) {
                // version must be a lastLoadTime read earlier; equality means the script map is
                // still the one it was taken from.
                if (storage.lastLoadTime == version) {
                    // The cache hasn't been reloaded.
                    for (String k : storage.omidScripts.keySet()) {
                        if (k.equals(key)) {
                            continue;
                        }
                        entriesToDelete.add(k);
                    }
                } else {
                    // The cache was reloaded. We do not know which entries to delete. But we know
                    // this must be removed, since we're deleting this deliberately.
                    entriesToDelete.add(key);
                }
                for (String e : entriesToDelete) {
                    storage.omidScripts.remove(e);
                }
            }
            for (String e : entriesToDelete) {
                storage.removeFile(e);
            }
        }
    }

}
