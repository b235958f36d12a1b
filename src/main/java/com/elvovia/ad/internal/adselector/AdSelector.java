/*
 * Entry point for filling a slot with an ad. selectAd first builds an AdLoadResult through the
 * context factory. For cached requests it then either runs an AdCheckRunnable on a new thread or
 * picks locally through CachedAdSelector; for WebView requests it builds the LoadedAd
 * synchronously. Results on the asynchronous routes arrive through mainHandler as an AdLoadTask or
 * a LoadErrorTask, while the WebView path calls the listener on the caller's thread.
 * AdCheckEventHandler and AdLoadTask reach back into the public fields here for validation,
 * pooling, caching and posting.
 */
package com.elvovia.ad.internal.adselector;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdCheckRequester;
import com.elvovia.ad.internal.AdCheckRunnable;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdContextFactory;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.util.Result;

/**
 * 広告リクエストを解釈し、広告をを選択して、広告でslotを満たす
 */
public class AdSelector {

    // 広告のコンテキストを生成する
    @NonNull
    public final AdContextFactory contextFactory;
    // 広告が配信可能かを判定する
    @NonNull
    public final AdValidator validator;
    /**
     * Source of ActiveSlot objects; AdCheckEventHandler also synchronizes on it when it registers
     * slots itself.
     */
    @NonNull
    public final ContextPool contextPool;
    // AdCheckServerに広告選択を確認しにいく
    @NonNull
    public final AdCheckRequester adCheckRequester;
    // キャッシュから広告を選択する
    @NonNull
    public final CachedAdSelector cachedAdSelector;

    // AUX CACHE
    @NonNull
    public final AuxiliaryResourceCacheManager auxCache;
    // MOV CACHE
    @NonNull
    public final MovieResourceCacheManager movCache;

    // 実際のアプリのMainThreadでmain handlerが実行される。
    @NonNull
    public final Handler mainHandler;

    public AdSelector(@NonNull AdContextFactory contextFactory,
                      @NonNull AdValidator validator,
                      @NonNull ContextPool contextPool,
                      @NonNull AdCheckRequester adCheckRequester,
                      @NonNull CachedAdSelector cachedAdSelector,
                      @NonNull AuxiliaryResourceCacheManager auxCache,
                      @NonNull MovieResourceCacheManager movCache) {
        this.contextFactory = contextFactory;
        this.validator = validator;
        this.contextPool = contextPool;
        this.adCheckRequester = adCheckRequester;
        this.cachedAdSelector = cachedAdSelector;
        this.auxCache = auxCache;
        this.movCache = movCache;
        // Binding to the main Looper lets the constructor run on any thread while every posted
        // task still runs on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void selectAd(boolean isCachedAdRequest,
                         @NonNull AdContext ctx,
                         @NonNull LoadListener callback) {

        Result<AdLoadResult> cr = contextFactory.loadAdContext(ctx, validator);
        if (!cr.success) {
            // How a failure is delivered depends on the request kind: cached requests get a posted
            // LoadErrorTask, while WebView requests get onLoadFailed at once on the calling
            // thread.
            if (isCachedAdRequest) {
                notifyError(cr.error, callback);
            }
            else {
                callback.onLoadFailed(cr.error);
            }
            return;
        }

        if (isCachedAdRequest) {
            // キャッシュ済広告リクエストの場合

            // SlotConfigを取得
            MediaConfig mediaConfig = cr.value.mediaConfig;
            String slotId = cr.value.adContext.slotId;
            // The first SlotConfig whose slotId equals the request's wins; an empty
            // deliverableSlots list leaves sc null.
            SlotConfig sc = null;
            for (SlotConfig s : mediaConfig.deliverableSlots) {
                if (s.slotId.equals(slotId)) {
                    sc = s;
                    break;
                }
            }
            // slot configがない場合
            if (sc == null) {
                AdException ae = new AdException(ErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
                // Posts the same LoadErrorTask that notifyError would.
                mainHandler.post(new LoadErrorTask(this, callback, ae));
                return;
            }

            if (sc.useAdCheck) {
                // 明示的にAC APIに接続する場合
                Runnable adCheckTask = new AdCheckRunnable(adCheckRequester, cr.value,
                        new AdCheckEventHandler(this, cr.value, callback));
                // The check runs on a new thread per request so selectAd does not block; its
                // handler later posts the outcome to mainHandler.
                new Thread(adCheckTask).start();
            }
            else {
                // ローカルで広告選択をする場合
                Result<ActiveSlot> cachedAd = cachedAdSelector.selectCachedAd(cr.value);
                if (cachedAd.success) {
                    // A successful local selection loads through a posted AdLoadTask, the same
                    // route as a server-chosen ad.
                    postLoad(cachedAd.value, cr.value, callback);
                }
                else {
                    notifyError(cachedAd.error, callback);
                }
            }
        } else {
            // WebView広告リクエストの場合
            AdException error;
            Result<ActiveSlot> cachedAd = cachedAdSelector.selectCachedAd(cr.value);
            if (cachedAd.success) {
                // Passes false here, and no cache tasks are queued on this path; the listener
                // receives the LoadedAd or the first error before selectAd returns.
                Result<LoadedAd> rs = contextFactory.createAdContext(cachedAd.value, cr.value, false);
                if (rs.success) {
                    callback.onContextLoaded(rs.value);
                    return;
                } else {
                    error = rs.error;
                }
            }
            else {
                error = cachedAd.error;
            }

            callback.onLoadFailed(error);
        }
    }

    /**
     * 配信対象広告のCCIDとマッチングしたキャッシュ済広告を選択する
     *
     * @param ccid 広告配信が指示された広告のcacheableCreativeId
     * @param contextInfo 広告リクエスト時生成したコンテキスト情報
     * @return マッチングしたキャッシュ済み広告、マッチング広告が見つからない場合はnull
     */
    @Nullable
    public final Ad findCachedAd(@NonNull CcId ccid, @NonNull AdLoadResult contextInfo) {
        // Linear search over the cached ads captured when the request was built; the first entry
        // whose ccId equals ccid wins, so any later duplicate is never returned.
        for (AdEntry result : contextInfo.cachedAds) {
            Ad ad = result.ad;
            if (ccid.equals(ad.ccId)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Defers loading onto the main thread instead of running the AdLoadTask inline.
     */
    public final void postLoad(@NonNull ActiveSlot cachedAd,
                               @NonNull AdLoadResult contextInfo,
                               @NonNull LoadListener callback) {
        mainHandler.post(new AdLoadTask(this, cachedAd, contextInfo, callback));
    }

    /**
     * The asynchronous error paths in this package end here, so the listener sees those errors on
     * the main thread.
     */
    public final void notifyError(@NonNull AdException ae, @NonNull LoadListener callback) {
        mainHandler.post(new LoadErrorTask(this, callback, ae));
    }
}
