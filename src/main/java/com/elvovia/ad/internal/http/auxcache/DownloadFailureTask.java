/*
 * Runnable that handles a failed resource download for each entry sharing the group. It moves the
 * resource from in-progress to failed and counts the failure. It records error messages per
 * resource until one report has been sent. It then parks the entry in the waiting list of its
 * priority's queue, and finally lets the manager drop the group and refill the free download
 * slots.
 */
package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.AdException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadFailureTask implements Runnable {
    public final DownloadGroup group;
    public final AdException error;
    public final AuxiliaryResourceCacheManager manager;

    public DownloadFailureTask(
            final AuxiliaryResourceCacheManager manager,
            final DownloadGroup group,
            final AdException error) {
        this.manager = manager;
        this.group = group;
        this.error = error;
    }

    @Override
    public void run() {
        for (final ResourceEntry entry : this.group.entries) {
            entry.inProgressResources.remove(this.group.resource);
            entry.failedResources.add(this.group.resource);
            entry.failureCount++;

            // Messages are collected only until the first report. After that, reported stays true,
            // and later failures are counted and queued but not recorded.
            if (!entry.reported) {
                if (null == entry.errorsByResource) {
                    entry.errorsByResource = new HashMap<>();
                }
                if (!entry.errorsByResource.containsKey(this.group.resource)) {
                    entry.errorsByResource.put(this.group.resource, new ArrayList<>());
                }
                final List<String> errs = entry.errorsByResource.get(this.group.resource);
                final String errMsg =
                        String.format(
                                "[Download %s failed with DetailedError: %s]",
                                this.group.resource.url, this.error.getDetailedMessage());
                errs.add(errMsg);
                // The report fires once ten messages build up for the same resource. Ten failures
                // of one resource trigger it, while failures spread across several resources each
                // need their own ten. The joined list keeps a trailing comma before the closing
                // ']'.
                if (errs.size() >= 10) {
                    final StringBuilder joined = new StringBuilder();
                    joined.append("[");
                    for (final String err : errs) {
                        joined.append(err);
                        joined.append(",");
                    }
                    joined.append("]");
                    final String message =
                            String.format(
                                    "auxiliary resource cache download error is occurred %d times for ad %s. errors: %s",
                                    entry.failureCount, entry.adId, joined.toString());
                    entry.errorReporter.reportMessage(message);
                    // clear the error after reporting to reduce memory usage.
                    entry.reported = true;
                    // Dropping the whole map also discards messages gathered for this entry's
                    // other resources.
                    entry.errorsByResource = null;
                }
            }

            // The queue comes from each entry's own request priority, so one group can send its
            // entries to different queues. Waiting entries are what pump uses to schedule a
            // delayed resume once it goes idle.
            final DownloadQueue q =
                    AuxiliaryResourceCacheManager.getQueue(this.manager, entry.request.priority);
            q.waiting.add(entry);
        }
        // Called after every entry is updated, so the group is removed and its slot refilled only
        // then.
        manager.pump(this.group);
    }
}
