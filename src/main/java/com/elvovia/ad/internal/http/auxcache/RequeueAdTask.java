/*
 * Runnable that puts a group's resource back on each entry's pending list so it can be fetched
 * again, then frees the group's slot through pump.
 */
package com.elvovia.ad.internal.http.auxcache;

public class RequeueAdTask implements Runnable {
    public final DownloadGroup group;
    public final AuxiliaryResourceCacheManager manager;

    public RequeueAdTask(
            final AuxiliaryResourceCacheManager manager, final DownloadGroup group) {
        this.group = group;
        this.manager = manager;
    }

    @Override
    public void run() {
        for (final ResourceEntry entry : this.group.entries) {
            // re-insert the item to the head of the queue, unless it still has pending resources.
            if (entry.pendingResources.isEmpty()) {
                AuxiliaryResourceCacheManager.getQueue(this.manager, entry.request.priority)
                        .entries
                        .addFirst(entry);
            }
            entry.inProgressResources.remove(this.group.resource);
            // The resource goes to the tail, so the entry's other pending resources are tried
            // first.
            entry.pendingResources.addLast(this.group.resource);
        }
        this.manager.pump(this.group);
    }
}
