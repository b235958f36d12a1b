/*
 * Full-screen layout driven by FullScreenSettings. On top of the base controls, it adds a
 * background image placed inside the player view and a centred vertical column of buttons. The
 * base constructor builds its LayoutConfig from the same settings. Each base relayout ends in this
 * setupViews, which rebuilds the column and the background. A button's click goes to the
 * controller according to its element type.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.fullscreen.ElementDisplayType;
import com.elvovia.ad.internal.ad.fullscreen.ElementPosition;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenElement;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenSettings;
import com.elvovia.ad.internal.context.LoadedAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullscreenAdView extends BaseAdView {
    static {
        FullscreenAdView.class.toString();
    }

    public final FullScreenSettings adConfig;

    public final Map<View, ElementDisplayType> triggerByView = new HashMap<>();

    /**
     * Lives inside adPlayer rather than this view, so clearLayout and setupViews detach it
     * explicitly.
     */
    @Nullable
    public ImageView containerBackground;

    public FullscreenAdView(Activity activity, AdContext context, AbstractAdView container,
                     LoadedAd loadedAd, FullscreenAdController controller, FullScreenSettings config,
                     ContentHolder content, CustomLayout.OnAdClickListener clickListener,
                     TouchSwipeListener.DismissCallback dismissCallback) {
        // No HTML click callback is passed, so the base layout is bound without one.
        super(activity, context, container, loadedAd, controller, new LayoutConfig(config, loadedAd.ad), content,
                null, clickListener, dismissCallback);

        this.containerBackground = null;
        this.adConfig = config;
    }

    /**
     * Also detaches the player background, which the base version leaves in place.
     */
    @Override
    public void clearLayout() {
        this.customLayout.removeAllViews();
        ViewUtils.removeFromParent(this.containerBackground);
        this.containerBackground = null;
    }

    @Override
    public void setupViews() {
        // The base pass rebuilds the standard controls and, through viewTriggers, detaches the
        // previous button column, which was registered there.
        super.setupViews();
        ViewUtils.removeViews(this.triggerByView.keySet());
        ViewUtils.removeFromParent(this.containerBackground);
        this.containerBackground = null;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onTapAction();
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });
        Resource adImage = this.adConfig.image;
        if (adImage != null && this.containerBackground == null) {
            // A fresh image on each rebuild, filling the player.
            this.containerBackground = this.imageCache.createView(this.activity, adImage);
            this.adPlayer.addView(this.containerBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        List<FullScreenElement> elements = this.adConfig.elements;
        if (elements != null && elements.size() > 0) {
            Orientation orientation = deviceInfo.getOrientation();
            int contextWidth = this.deviceInfo.getScreenWidth();
            this.deviceInfo.getScreenHeight();
            // Buttons stack top to bottom in config order. Only each element's computed width and
            // height carry over, not its gravity, and elements that produce no view are skipped.
            LinearLayout elementContainer = new LinearLayout(this.activity);
            elementContainer.setOrientation(LinearLayout.VERTICAL);
            for (final FullScreenElement element : this.adConfig.elements) {
                View elementView = ViewUtils.createFullscreenView(this.activity, this.imageCache,
                        element.elementContent);
                if (elementView == null) continue;
                FrameLayout.LayoutParams params = ViewUtils.createLayoutParams(orientation,
                        element.elementPlacement, contextWidth);
                elementView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Dispatched by the element type's declaration order.
                            switch (element.elementType.ordinal()) {
                                // Ordinal 0 closes at once, 1 closes through scheduleClose
                                // honouring forceFullScreen, and 2 shows the fallback; any other
                                // ordinal does nothing.
                                case 0:
                                    controller.closeFullscreen();
                                    break;
                                case 1:
                                    controller.scheduleClose(adConfig.forceFullScreen);
                                    break;
                                case 2:
                                    controller.showFallback();
                                    break;
                            }
                        } catch (Throwable e) {
                            RemoteLogger.logThrowable(e);
                        }
                    }
                });
                elementContainer.addView(elementView, new LinearLayout.LayoutParams(params.width, params.height));
            }
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            ViewUtils.applyGravity(containerParams, ElementPosition.MIDDLE_CENTER);
            // Registered through addViewWithTrigger, so the next base setupViews detaches this
            // column before a new one is built.
            this.addViewWithTrigger(elementContainer, containerParams, ElementDisplayType.ALWAYS);
        }
    }
}
