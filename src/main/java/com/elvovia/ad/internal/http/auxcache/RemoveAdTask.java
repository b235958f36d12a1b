/*
 * Runnable that detaches a finished group: it clears the group's resource from each entry's
 * in-progress set, then lets the manager remove the group and start more downloads.
 */
package com.elvovia.ad.internal.http.auxcache;

public class RemoveAdTask implements Runnable {
    public final DownloadGroup group;
    public final AuxiliaryResourceCacheManager manager;

    public RemoveAdTask(
            final AuxiliaryResourceCacheManager manager, final DownloadGroup group) {
        this.manager = manager;
        this.group = group;
    }

    @Override
    public void run() {
        // Entries are not requeued here; pump drops an entry once it has no pending resource left.
        for (final ResourceEntry entry : this.group.entries) {
            entry.inProgressResources.remove(this.group.resource);
        }
        manager.pump(this.group);
    }
}
