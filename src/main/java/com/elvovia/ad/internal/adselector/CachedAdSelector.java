/*
 * Picks one cached ad for a request by weighted random draw. selectCachedAd may first suppress the
 * request at the slot's rate. It then keeps only entries deliverable now in this slot and format,
 * draws among them in proportion to weight, and asks the pool for an ActiveSlot, retrying without
 * the drawn entry until one succeeds. When nothing is obtained, it returns a stored earlier error
 * once, or else NO_CACHED_AD.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorState;
import com.elvovia.ad.internal.ReadinessLevel;
import com.elvovia.ad.internal.ad.DeliveryPeriod;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * キャッシュ済みの広告から、表示する広告を選択する
 */
public class CachedAdSelector {

    @NonNull
    public final AdValidator validator;

    @NonNull
    public final ContextPool contextPool;

    /**
     * Injected, so the suppression roll and the weighted draws can be driven by a seeded Random.
     */
    @NonNull
    public final Random random;

    /**
     * Holds an earlier selection error under its lock; selectCachedAd takes it and clears it.
     */
    @NonNull
    public final ErrorState errorState;


    public CachedAdSelector(@NonNull AdValidator validator,
                            @NonNull ContextPool contextPool,
                            @NonNull Random random,
                            @NonNull ErrorState errorState) {
        this.validator = validator;
        this.contextPool = contextPool;
        this.random = random;
        this.errorState = errorState;
    }

    /**
     * 広告リクエスト時に生成したコンテキスト情報から、キャッシュ済み広告を選択する
     */
    public Result<ActiveSlot> selectCachedAd(@NonNull AdLoadResult contextInfo) {
        AdContext ctx = contextInfo.adContext;

        // 捕喰判定
        if (random.nextDouble() < contextInfo.slotConfig.suppressionRate) {
            // nextDouble is in [0, 1), so a rate of 0 never suppresses, a rate of 1 or more always
            // does, and 0.25 suppresses about a quarter of requests.
            return Result.ofErrorCode(ErrorCode.SUPPRESSED);
        }

        // キャッシュ済み広告リストの中から、
        // そのslotIdに対して配信可能な広告だけを選ぶ。
        ArrayList<AdEntry> candidates = new ArrayList<>();
        // Filter edge cases: null or empty deliveryPeriods mean no period limit, a null
        // excludedSlotIds excludes nothing, and a null allowedSlotIds allows every slot while an
        // empty one allows none. Expiry and start are both inclusive of the request timestamp.
        for (AdEntry ci : contextInfo.cachedAds) {
            // 配信条件を満たすかどうか
            boolean p = validator.isFormatAvailable(ci.ad, ctx.slotId, ctx.format) &&
                    ci.ad.expiresAtMs >= contextInfo.timestamp &&
                    // 配信期間チェック
                    (ci.ad.deliveryPeriods == null || ci.ad.deliveryPeriods.size() == 0 ||
                            isInDeliveryPeriod(contextInfo.timestamp, ci.ad.deliveryPeriods)) &&
                    validator.config.formats.contains(ctx.format) &&
                    // 配信除外slotのチェック
                    (ci.ad.excludedSlotIds == null || !ci.ad.excludedSlotIds.contains(ctx.slotId)) &&
                    // 配信許可slotのチェック
                    (ci.ad.allowedSlotIds == null || ci.ad.allowedSlotIds.contains(ctx.slotId)) &&
                    ci.weight > 0 &&
                    (ci.readinessLevel == ReadinessLevel.COMPLETE || ci.readinessLevel == ReadinessLevel.ENOUGH) &&
                    ci.startTime <= contextInfo.timestamp;
            if (p) {
                candidates.add(ci);
            }
        }
        // 候補がなくなるまで広告配信 (成功すれば途中で返る)
        while (candidates.size() > 0) {
            // 配信優先度の総和を求める。
            double sumWeight = 0.;
            for (AdEntry ci: candidates) {
                sumWeight += ci.weight;
            }
            // ticker lies in [0, sumWeight); each candidate owns the stretch from its starting
            // offset up to the next candidate's offset.
            double ticker = random.nextDouble() * sumWeight;

            // weightの累積和とtickerを比べながら、tickerが収まる領域を特定する
            double cumulativeWeight = 0.;

            // tickerが収まる領域の配列index
            int i = candidates.size() - 1;

            // 領域特定の準備、特定用配列を用意する
            double[] exclusive_range = new double[candidates.size()];
            int index = 0;
            for (AdEntry ci: candidates) {
                exclusive_range[index] = cumulativeWeight;
                cumulativeWeight += ci.weight;
                index++;
            }
            // 領域特定
            for (int xi = 0; xi < i; xi ++) {
                // Example: weights 1, 3 and 6 give starts 0, 1 and 4 with a sum of 10; a ticker of
                // 2.5 picks index 1, while 7 matches no stretch before the last, so i keeps the
                // last index 2.
                if (exclusive_range[xi] <= ticker && ticker < exclusive_range[xi + 1]) {
                    i = xi;
                    break;
                }
            }
            // 領域特定できた。候補リストからその広告をとりのぞく
            AdEntry chosen_candidate = candidates.remove(i);

            // 広告を選択できたので、キャッシュからそれを取得し、返す
            ActiveSlot c = contextPool.acquireContext(chosen_candidate.ad);
            // The drawn entry is already removed, so a null here redraws among the rest with a
            // smaller total weight.
            if (c != null) {
                return Result.ofValue(c);
            }
        }

        // 広告が選択出来なかった場合、以前の広告選択失敗エラー理由が遺されていれば
        // それを取り出して返す。
        AdException ae = null;
        // Taking and clearing under errorState.lock means a stored error is returned to one caller
        // only; the next failure falls back to NO_CACHED_AD.
        synchronized (errorState.lock) {
            if (errorState.error != null) {
                ae = errorState.error;
                errorState.error = null;
            }
        }
        if (ae == null) {
            ae = new AdException(ErrorCode.NO_CACHED_AD);
        }
        return Result.ofError(ae);
    }

    /**
     * nowがいずれかの配信期間に含まれているかチェックする。
     * 含まれていた場合はtrue
     * 含まれていなかった場合はfalse
     *
     * @param now 現在時刻
     * @param periods 配信期間リスト
     */
    private static boolean isInDeliveryPeriod(long now, @NonNull List<DeliveryPeriod> periods) {
        // Periods are half-open: with start 100 and end 200, now 100 matches and now 200 does not;
        // the first matching period ends the scan.
        for (DeliveryPeriod period:periods) {
            if (period.start <= now && now < period.end) {
                return true;
            }
        }
        return false;
    }
}
