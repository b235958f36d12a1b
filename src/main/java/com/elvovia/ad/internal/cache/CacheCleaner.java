/*
 * Deletes cached files that no caller or in-use entry still needs. removeUnused builds the set of
 * resources to keep from the caller's set plus every file of each entry marked in use, and turns
 * them into storage keys. Under the storage lock it then walks both storage maps. Each file not
 * kept is marked deleted under its own lock, gets a DeleteFilesTask posted on its handler unless
 * it was already marked, and is dropped from the map. Locks are always taken storage first, then
 * file.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.util.WeakList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheCleaner {

    @NonNull
    public CacheStorage storage;
    @NonNull
    public WeakList<CacheEntry> entries;

    public CacheCleaner(@NonNull CacheStorage storage) {
        this.storage = storage;
        entries = new WeakList<>();
    }

    // cleanup or purge.
    // delete all files except for the currently used ones
    public synchronized void removeUnused(@NonNull Set<Resource> keepEntries) {
        // The caller's set is copied so that adding the in-use entries' resources never changes
        // the argument.
        Set<Resource> keeps = new HashSet<>();
        keeps.addAll(keepEntries);
        ArrayList<CacheEntry> savedEntries = entries.snapshot();
        for (CacheEntry entry : savedEntries) {
            // Only in-use entries widen the keep set; an idle entry's files survive only if the
            // caller listed them.
            if (entry.inUse) {
                keeps.addAll(entry.files.keySet());
            }
        }
        // A map entry survives only when its String key equals the toSafeKey result of some kept
        // resource.
        Set<Object> keepKeys = new HashSet<>();
        for (Resource resource : keeps) {
            keepKeys.add(ResourceKeys.toSafeKey(resource));
        }
        synchronized (storage.lock) {
            // Both the permanent and the temporary resource files are cleaned.
            for (Map<String, LocalCacheFile> files : Arrays.asList(storage.entries, storage.pendingEntries)) {
                Iterator<Map.Entry<String, LocalCacheFile>> iterator = files.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, LocalCacheFile> fileEntry = iterator.next();
                    if (!keepKeys.contains(fileEntry.getKey())) {
                        LocalCacheFile file = fileEntry.getValue();
                        boolean alreadyDeleted;
                        // The check and the set happen together under the file lock, so a file
                        // reached twice (for example once in each map) or already marked elsewhere
                        // gets exactly one DeleteFilesTask.
                        synchronized (file.lock) {
                            alreadyDeleted = file.deleted;
                            file.deleted = true;
                        }
                        if (!alreadyDeleted) {
                            file.handler.post(new DeleteFilesTask(file));
                        }
                        // Removal happens even for an already deleted file, and goes through the
                        // iterator so the walk over the map stays valid.
                        iterator.remove();
                    }
                }
            }
        }
    }
}
