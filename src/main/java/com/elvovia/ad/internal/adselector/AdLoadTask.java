/*
 * Runnable, posted on the selector's main handler, that turns an acquired ActiveSlot into a
 * LoadedAd and reports it to the listener.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.auxcache.EnqueueContextTask;
import com.elvovia.ad.internal.http.movcache.ContextLoadTask;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.util.Result;

public class AdLoadTask implements Runnable {

    public final ActiveSlot activeSlot;

    public final AdLoadResult loadResult;

    public final LoadListener listener;

    public final AdSelector adSelector;


    public AdLoadTask(AdSelector adSelector, ActiveSlot activeSlot, AdLoadResult loadResult, LoadListener listener) {
        this.adSelector = adSelector;
        this.activeSlot = activeSlot;
        this.loadResult = loadResult;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Passes true for the final flag, unlike AdSelector's synchronous WebView path, which
        // passes false.
        Result<LoadedAd> rs = adSelector.contextFactory.createAdContext(activeSlot, loadResult, true);
        if (!rs.success) {
            // On failure the task stops here, before any cache work is queued, and the listener is
            // called directly rather than re-posted.
            listener.onLoadFailed(rs.error);
            return;
        }
        // キャッシュ処理キューに登録した時点で、ロード完了と考える。
        LoadedAd loadedAd = rs.value;
        AuxiliaryResourceCacheManager auxCache = adSelector.auxCache;
        // Both cache managers only receive posted tasks on their own handlers here, so their work
        // runs later and in no fixed order relative to the listener call below.
        auxCache.handler.post(new EnqueueContextTask(auxCache, loadedAd));
        MovieResourceCacheManager movCache = adSelector.movCache;
        movCache.handler.post(new ContextLoadTask(movCache, loadedAd));

        listener.onContextLoaded(loadedAd);
    }
}
