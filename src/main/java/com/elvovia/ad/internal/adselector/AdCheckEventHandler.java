/*
 * Turns the answer of an ad-check request into either an ad load or an error for one LoadListener.
 * AdSelector creates one per ad-check run, giving it the selector, the AdLoadResult built at
 * request time, and the listener. Every handled outcome reaches the listener through a task posted
 * on selector.mainHandler: an AdLoadTask on success, or a LoadErrorTask via notifyError on
 * failure. As a result, the listener runs on the main thread whichever thread delivers the result.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.ReadinessLevel;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.util.Result;

import java.lang.ref.WeakReference;

public class AdCheckEventHandler implements AdCheckCallback {

    public final AdSelector selector;

    public final AdLoadResult contextInfo;

    public final LoadListener callback;


    public AdCheckEventHandler(AdSelector selector, final AdLoadResult contextInfo, final LoadListener callback) {
        this.selector = selector;
        this.contextInfo = contextInfo;
        this.callback = callback;
    }

    /**
     * Branches on the ordinal of the result type, so the case numbers depend on that enum's
     * declaration order; reordering its constants changes which branch runs.
     */
    @Override
    public void onAdCheckResult(@NonNull AdCheckResult adCheckResult) {
        switch (adCheckResult.type.ordinal()) {
            case 0: {
                // 配信指示された新規広告をロードする
                Ad ad = adCheckResult.ad;
                AdContext ctx = contextInfo.adContext;
                // A fresh ad must pass the full canShow check against the request's slot, format
                // and timestamp, with ReadinessLevel.NEVER passed as the readiness argument.
                if (!selector.validator.canShow(ad, ctx.slotId, ctx.format, ReadinessLevel.NEVER,
                        contextInfo.timestamp)) {
                    selector.notifyError(
                            new AdException(ErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED), callback);
                } else {
                    // acquireContext may return null, which is reported as a failure to obtain a
                    // token for the fresh ad instead of loading it.
                    ActiveSlot activeSlot = selector.contextPool.acquireContext(ad);
                    if (activeSlot != null) {
                        selector.mainHandler.post(new AdLoadTask(selector, activeSlot, contextInfo, callback));
                    } else {
                        selector.notifyError(
                                new AdException(ErrorCode.AD_CHECK_ERROR_FAIL_TO_GET_FRESH_AD_TOKEN), callback);
                    }
                }
                return;
            }
            case 1: {
                // 配信指示されたキャッシュ済広告をロードする
                Ad ad = selector.findCachedAd(adCheckResult.ccId, contextInfo);
                if (ad == null) {
                    selector.notifyError(
                            new AdException(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND), callback);
                    return;
                }
                AdContext ctx = contextInfo.adContext;
                // Cached ads are checked only for format availability in this slot, a lighter test
                // than the canShow used for fresh ads.
                if (!selector.validator.isFormatAvailable(ad, ctx.slotId, ctx.format)) {
                    selector.notifyError(
                            new AdException(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED), callback);
                    return;
                }
                ContextPool pool = selector.contextPool;
                ActiveSlot activeSlot;
                // Unlike the fresh path, this builds the ActiveSlot directly and adds a weak
                // reference to it to the pool's list while holding the pool's monitor, so
                // acquireContext is never consulted here.
                synchronized (pool) {
                    activeSlot = new ActiveSlot(ad);
                    pool.contextList.references.add(new WeakReference<>(activeSlot));
                }
                selector.mainHandler.post(new AdLoadTask(selector, activeSlot, contextInfo, callback));
                return;
            }
            case 2:
                // 広告の配信を行わない
                selector.notifyError(
                        new AdException(ErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD), callback);
                return;
            case 3:
                selector.notifyError(new AdException(ErrorCode.AD_CHECK_ERROR_SUPPRESSED), callback);
                return;
            case 4: {
                // 候補を順に試し、最初にロードできた広告を配信する
                AdException lastError = null;
                // Candidates are tried in list order; the first that passes its check and gets an
                // ActiveSlot is loaded, the method returns, and later candidates are never
                // examined.
                for (ShowInformation info : adCheckResult.showInformations) {
                    Result<Ad> candidate;
                    int ordinal = info.type.ordinal();
                    if (ordinal == 0) {
                        AdContext ctx = contextInfo.adContext;
                        if (selector.validator.canShow(info.ad, ctx.slotId, ctx.format, ReadinessLevel.NEVER,
                                contextInfo.timestamp)) {
                            candidate = Result.ofValue(info.ad);
                        } else {
                            candidate = Result.ofError(
                                    new AdException(ErrorCode.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE));
                        }
                    } else if (ordinal == 1) {
                        Ad ad = selector.findCachedAd(info.ccId, contextInfo);
                        if (ad != null) {
                            candidate = Result.ofValue(ad);
                        } else {
                            candidate = Result.ofError(
                                    new AdException(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND));
                        }
                    } else {
                        // A ShowInformation type beyond the first two ordinals aborts the whole
                        // loop with an unchecked exception instead of a listener callback.
                        throw new RuntimeException("Unknown ShowInformationType!");
                    }
                    // A failed candidate only records its error, so after the loop just the last
                    // failure is reported.
                    if (!candidate.success) {
                        lastError = candidate.error;
                        continue;
                    }
                    ActiveSlot activeSlot = selector.contextPool.acquireContext(candidate.value);
                    if (activeSlot != null) {
                        selector.mainHandler.post(new AdLoadTask(selector, activeSlot, contextInfo, callback));
                        return;
                    }
                    lastError = new AdException(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
                }
                // Every iteration that does not return either sets lastError or throws, so
                // lastError is null only when showInformations is empty.
                if (lastError != null) {
                    selector.notifyError(lastError, callback);
                } else {
                    selector.notifyError(
                            new AdException(ErrorCode.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY), callback);
                }
                return;
            }
            // Any other ordinal returns without posting anything, so the listener gets no callback
            // for it.
            default:
                return;
        }

    }

    /**
     * Errors raised by the check itself take the same posted error route as rejected results.
     */
    @Override
    public void reportError(AdException exception) {
        selector.notifyError(exception, callback);
    }
}
