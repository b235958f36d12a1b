package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.util.Result;

/**
 * Runs when the ad view becomes visible. It applies the controller's sound state and attaches
 * adLayout to the controller's presenter when both exist. It then notifies the ad view and
 * reports a collapsed player state to OMID when a session with custom data exists. OMID failures
 * are only reported, never thrown.
 */
public class AdSessionTask extends SafeRunnable {

    @NonNull
    public final AbstractAdView adView;
    @NonNull
    public final LoadedAd loadedAd;
    @NonNull
    public final FiveAdController controller;

    public AdSessionTask(
            @NonNull FiveAdController controller,
            @NonNull AbstractAdView adView,
            @NonNull LoadedAd loadedAd) {
        this.controller = controller;
        this.adView = adView;
        this.loadedAd = loadedAd;
    }

    @Override
    public void execute() {
        // 音声設定を反映
        adView.setSoundEnabled(controller.isSoundEnabled());

        // AbstractPresenterにviewをセット
        if (controller.presenter != null && controller.adLayout != null) {
            controller.presenter.setContent(controller.adLayout);
        }

        adView.onViewVisible();

        // omid
        // OMIDにプレイヤー状態の変化を通知する
        if (loadedAd.omidSession != null && loadedAd.omidSession.customData != null) {
            Result<?> r = OmidReflection.invokeMethod(
                    OmidReflection.playerStateChangeMethod, void.class,
                    loadedAd.omidSession.customData, new Object[]{OmidReflection.collapsedPlayerState});
            if (!r.success) {
                loadedAd.omidSession.logger.reportMessage(r.error.getDetailedMessage());
            }
        }
    }
}
