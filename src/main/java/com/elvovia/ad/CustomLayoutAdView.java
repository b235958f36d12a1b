/*
 * Sets up a custom-layout ad for a slot. It takes the SDK context from the global holder and
 * creates the ad request, a CustomLayout container and the controller that drives it, then adds
 * the container to the app's root view. The sizing methods read the container's layout config, do
 * nothing until one is set, and keep its aspect ratio.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;

// カスタムレイアウトされた枠の中に広告動画が表示されるタイプのView
public class CustomLayoutAdView {

    // このAdViewの種類を表す
    public static final FiveAdFormat DEFAULT_FORMAT = FiveAdFormat.CUSTOM_LAYOUT;

    // SDK全体のコンテキスト
    @NonNull
    public final AdContext sdkContext;

    // このViewとAdControllerを表すConfig
    @NonNull
    public final com.elvovia.ad.internal.context.AdContext config;

    // 広告を表示するレイアウト
    public final CustomLayout container;

    // このViewに対応するController
    // FiveAdInterface経由でこのViewをユーザーが操作する
    public final FiveAdController adView;

    public CustomLayoutAdView(@NonNull Context applicationContext,
                       @NonNull String slotId,
                       @NonNull FiveAdInterface adInterface,
                       @NonNull FrameLayout rootView,
                       boolean soundEnabledDefault,
                       boolean autoPlay) {
        sdkContext = AdSdkHolder.getInstance().adContext;
        config = sdkContext.adContextFactory.createAdRequest(slotId, DEFAULT_FORMAT, false, autoPlay);
        container = new CustomLayout(applicationContext, sdkContext);
        adView = new FiveAdController(applicationContext, sdkContext, config, container, adInterface);
        adView.setSoundEnabled(soundEnabledDefault);
        try {
            rootView.addView(container);
        } catch (Exception e) {
            sdkContext.errorReporter.reportError(e);
            // A failure to attach is reported and then rethrown, so the caller still sees it.
            throw e;
        }
    }

    public void setListener(FiveAdListener listener) {
        // The listener goes into the controller's notifier reference, so it can be replaced after
        // creation.
        adView.listenerNotifier.listenerRef.set(listener);
    }

    public void updateLayout(int width, int height) {
        CustomLayoutConfig c = container.layout;
        if (null == c) return;
        // Aspect ratios are compared by cross-multiplying instead of dividing. Example: a 16x9
        // config in 1080x1920 gives 30720 < 9720, which is false, so width stays 1080 and height
        // is 9*1080/16 = 607.
        if (c.width * height < c.height * width) {
            container.setLayoutParams(new FrameLayout.LayoutParams(c.width * height / c.height, height, Gravity.CENTER));
        } else {
            container.setLayoutParams(new FrameLayout.LayoutParams(width, c.height * width / c.width, Gravity.CENTER));
        }
    }

    public int scaleHeight(int width) {
        CustomLayoutConfig c = container.layout;
        if (adView.getState() == FiveAdState.LOADED && c != null) {
            // Integer division truncates: a width of 320 with a 16x9 config gives 180. The result
            // is 0 before the ad has loaded or when there is no config.
            return width * c.height / c.width;
        }
        return 0;
    }
}
