/*
 * Decides whether a loaded Ad may be shown. canShow runs three checks in order and stops at the
 * first failure: expiry plus format match through isNotExpired, cache readiness for fully cached
 * movies, then isFormatAvailable. isFormatAvailable first requires the Moat SDK to be enabled when
 * the ad carries a Moat config. It then looks up the format config for the ad tag and checks the
 * fields the requested format needs.
 */
package com.elvovia.ad.internal;

import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdOption;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;
import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.moat.MoatState;

public class AdValidator {
    private static final String TAG = AdValidator.class.toString();

    public final FiveAdConfig config;

    public AdValidator(FiveAdConfig config) {
        this.config = config;
    }

    /**
     * Besides the time check, this also requires a format match. It returns false when expiresAtMs
     * is below the current time (equal still passes). It also returns false when no
     * availableFormats entry has the id of a formatConfigs entry's formatId, including when
     * either list is empty.
     */
    public boolean isNotExpired(Ad ad, long currentTimeMillis) {
        // check: 広告の表示有効期限が来ていないかどうか
        if (ad.expiresAtMs < currentTimeMillis) {
            return false;
        }

        boolean isFormatAvailable = false;
        // Stops at the first match. With formatIds [5, 9] and availableFormats ids [9], the outer
        // loop finds 9 on its second pass and both loops break.
        for (FormatConfig fc: ad.formatConfigs) {
            for (AdOption af: ad.availableFormats) {
                // A null formatId throws NullPointerException here instead of counting as no
                // match.
                if (af.id == fc.formatId.intValue()) {
                    isFormatAvailable = true;
                    break;
                }
            }
            if (isFormatAvailable) {
                break;
            }
        }
        // check: ad にある format config リストと、availableFormats の中身のうち、一致するフォーマットがあるかどうか
        if (!isFormatAvailable) {
            return false;
        }
        return true;
    }

    public boolean canShow(Ad ad, String adTag, FiveAdFormat format, ReadinessLevel readinessLevel, long currentTimeMillis) {
        // 期限が過ぎていたら表示しない
        if (!this.isNotExpired(ad, currentTimeMillis)) {
            return false;
        }
        // 動画はキャッシュができていないと表示しない
        if (ad.creativeType == CreativeType.MOVIE && ad.playerType == PlayerType.FULL_CACHE_PLAYER) {
            if (readinessLevel != ReadinessLevel.COMPLETE) {
                return false;
            }
        }
        // 指定されたformatが存在しなければ表示しない
        if (!this.isFormatAvailable(ad, adTag, format)) {
            return false;
        }
        return true;
    }

    // 広告タグとフォーマットで参照できるフォーマット設定が存在するときにtrueを返す
    public boolean isFormatAvailable(Ad ad, String adTag, FiveAdFormat format) {
        @Nullable ThirdPartyAdFeature thirdPartyConfig = ad.thirdPartyConfig;
        boolean hasThirdPartyConfig;
        // With no third-party or Moat config the check passes. With a Moat config it passes only
        // when MoatSdk.status is EXISTS_AND_ENABLED.
        if (thirdPartyConfig == null) {
            hasThirdPartyConfig = true;
        } else if (thirdPartyConfig.moatAdConfig == null) {
            hasThirdPartyConfig = true;
        } else {
            hasThirdPartyConfig = MoatSdk.status == MoatState.EXISTS_AND_ENABLED;
        }
        if (!hasThirdPartyConfig) {
            // trackingツールに問題があるので広告表示しない
            return false;
        }

        // 指定された広告タグに対応するフォーマットがないときは表示しない
        if (Ad.findFormatConfig(ad, adTag) == null) {
            return false;
        }
        AdSize adSize = ad.adSize;
        FormatConfig formatConfig = Ad.findFormatConfig(ad, adTag);
        if (formatConfig == null) {
            return false;
        }
        // FiveAdFormat の序数ごとに必要なフォーマット設定を確認する
        boolean available;
        // Matches on ordinal, so reordering the FiveAdFormat constants silently changes which rule
        // applies. Ordinals other than 2, 4, 6 and 7 are never available.
        switch (format.ordinal()) {
            case 2:
                available = formatConfig.legacyCondition != null
                        && adSize.sizeType != AdSize.SizeType.FREE_SIZE;
                break;
            case 4:
                // Ordinal 4 needs both legacyObject and one of the two fixed sizes, so a FREE_SIZE
                // ad fails even with legacyObject set.
                available = formatConfig.legacyObject != null
                        && (adSize.sizeType == AdSize.SizeType.W320_H180
                        || adSize.sizeType == AdSize.SizeType.W640_H360);
                break;
            case 6:
                available = formatConfig.customLayout != null;
                break;
            case 7:
                available = formatConfig.fullScreen != null;
                break;
            default:
                available = false;
                break;
        }
        return available;
    }
}
