package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.util.Result;

/**
 * Runs when the ad view becomes visible. It applies the controller's sound state and attaches
 * adLayout to the controller's presenter when both exist. It then notifies this presenter and
 * reports a collapsed player state to OMID when a session with custom data exists. OMID failures
 * are only reported, never thrown.
 */
public class AdSessionTask extends SafeRunnable {

    @NonNull
    public final AbstractAdView presenter;
    @NonNull
    public final LoadedAd adContext;
    @NonNull
    public final FiveAdController ad;

    public AdSessionTask(
            @NonNull FiveAdController ad,
            @NonNull AbstractAdView presenter,
            @NonNull LoadedAd adContext) {
        this.ad = ad;
        this.presenter = presenter;
        this.adContext = adContext;
    }

    @Override
    public void execute() {
        // 音声設定を反映
        presenter.setSoundEnabled(ad.isSoundEnabled());

        // AbstractPresenterにviewをセット
        if (ad.presenter != null && ad.adLayout != null) {
            ad.presenter.setContent(ad.adLayout);
        }

        presenter.onViewVisible();

        // omid
        // OMIDにプレイヤー状態の変化を通知する
        if (adContext.omidSession != null && adContext.omidSession.customData != null) {
            Result<?> r = OmidReflection.invokeMethod(
                    OmidReflection.playerStateChangeMethod, void.class,
                    adContext.omidSession.customData, new Object[]{OmidReflection.collapsedPlayerState});
            if (!r.success) {
                adContext.omidSession.logger.reportMessage(r.error.getDetailedMessage());
            }
        }
    }
}
