/*
 * Builds the full-screen ad screen over a player view. It holds a centred, aspect-fitted custom
 * layout, an optional background image chosen by orientation, and overlay controls (close,
 * redirect, sound toggle, progress bar) whose visibility follows each element's display type.
 * LayoutConfig turns four settings types into one shape that the view reads. initialize must run
 * first: it binds the custom layout and calls setupViews. Each later measure pass with new specs
 * swaps in the portrait or landscape layout, resizes it and calls setupViews again to rebuild the
 * controls. Taps on blank space, the controls and the seek bar go to the FullscreenAdController,
 * and the click listeners log failures through RemoteLogger instead of throwing.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdMarker;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObject;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovie;
import com.elvovia.ad.internal.ad.fullscreen.BlankSpaceClickType;
import com.elvovia.ad.internal.ad.fullscreen.ButtonPlacementConfig;
import com.elvovia.ad.internal.ad.fullscreen.ElementDisplayType;
import com.elvovia.ad.internal.ad.fullscreen.ElementPosition;
import com.elvovia.ad.internal.ad.fullscreen.ElementRect;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAd;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfigs;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenObjectConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenSettings;
import com.elvovia.ad.internal.ad.fullscreen.OrientationSettings;
import com.elvovia.ad.internal.ad.fullscreen.OrientationType;
import com.elvovia.ad.internal.ad.fullscreen.PlaybackFullScreenSettings;
import com.elvovia.ad.internal.ad.fullscreen.PlacementConfig;
import com.elvovia.ad.internal.ad.fullscreen.ProgressConfig;
import com.elvovia.ad.internal.ad.fullscreen.VideoClickType;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.context.LoadedAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseAdView extends FrameLayout implements PlaybackProgressListener, AdMarker {
    static {
        BaseAdView.class.toString();
    }

    public final Activity activity;
    public final AbstractAdView adPlayer;
    public final LoadedAd loadedAd;
    public final FullscreenAdController controller;

    public final DeviceInfoProvider deviceInfo;
    public final ContentHolder overlay;
    public final ImageCache imageCache;
    /**
     * Passed to customLayout.bind in initialize, so only the value held at that moment reaches the
     * custom layout.
     */
    public CustomLayout.OnAdClickListener clickListener;

    public final TouchSwipeListener.DismissCallback dismissCallback;

    /**
     * Holds every overlay element added through addViewWithTrigger, keyed by view, with its
     * display type. setupViews detaches all keys before rebuilding, and onTapAction scans it for
     * ON_TAP entries.
     */
    public final Map<View, ElementDisplayType> viewTriggers = new HashMap<>();
    public final LayoutConfig layoutConfig;
    public final CustomLayout customLayout;
    @Nullable
    public WebAdView.WebAdListener htmlClickCallback;
    /**
     * Replaced by a view built from the cache in initialize when a background resource exists;
     * otherwise this placeholder is never attached.
     */
    public ImageView backgroundImage;
    @Nullable
    public PlaybackControls playbackControls = null;

    @Nullable
    public View pauseIcon, playIcon;
    @Nullable
    public FrameLayout toggleContainer = null;

    /**
     * Shared params for whichever toggle icon is attached, so the icon fills its container.
     */
    public final FrameLayout.LayoutParams defaultLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

    public BaseAdView(Activity activity, AdContext context, AbstractAdView adView,
               LoadedAd loadedAd, FullscreenAdController controller,
               LayoutConfig layoutConfig, ContentHolder overlay,
               @Nullable WebAdView.WebAdListener htmlClickCallback, CustomLayout.OnAdClickListener clickListener,
               TouchSwipeListener.DismissCallback dismissCallback) {
        super(activity);
        this.activity = activity;
        this.adPlayer = adView;
        this.loadedAd = loadedAd;
        this.controller = controller;
        this.layoutConfig = layoutConfig;

        this.deviceInfo = context.deviceInfoProvider;
        this.overlay = overlay;
        this.htmlClickCallback = htmlClickCallback;
        this.clickListener = clickListener;
        this.customLayout = new CustomLayout(activity, context);
        this.backgroundImage = new ImageView(activity);
        this.dismissCallback = dismissCallback;

        // Images built later, such as the background and the buttons, come from the loaded ad's
        // cache session.
        this.imageCache = loadedAd.cacheSession;
    }

    // Maps the configured orientation type and the current display rotation to an ActivityInfo orientation.
    public int getScreenOrientation() {
        Activity activity = this.activity;
        OrientationType orientationType = this.layoutConfig.orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Ordinal 0 follows the current rotation into all four orientations. Ordinal 1 allows only
        // landscape, reversed only at 270 degrees. Ordinal 2 allows only portrait, reversed only
        // at 180 degrees. Any other value leaves the orientation unspecified. Example: ordinal 1
        // with the device at ROTATION_180 returns SCREEN_ORIENTATION_LANDSCAPE.
        switch (orientationType.ordinal()) {
            case 0:
                if (rotation == Surface.ROTATION_90)
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                if (rotation == Surface.ROTATION_180)
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                if (rotation == Surface.ROTATION_270)
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 1:
                if (rotation == Surface.ROTATION_270)
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 2:
                if (rotation == Surface.ROTATION_180)
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Should run once before the view is measured. It makes this view the layout's tap target,
     * binds the layout and hands it to the overlay holder, attaches the background and then the
     * layout, and finally builds the controls.
     */
    public void initialize() {
        this.customLayout.tapTarget = this;
        // The dismiss callback reaches the layout only when autoPlay is set; otherwise null is
        // bound.
        this.customLayout.bind(this.adPlayer, this.loadedAd, this.htmlClickCallback, this.clickListener,
                this.layoutConfig.autoPlay ? this.dismissCallback : null);
        this.overlay.setContent(this.customLayout);
        Resource imageResource;
        // The view is not laid out yet, so the screen's orientation picks the image: landscape
        // uses the landscape image, anything else the portrait one.
        if (this.deviceInfo.getOrientation() == Orientation.LANDSCAPE) {
            imageResource = this.layoutConfig.landscapeImage;
        } else {
            imageResource = this.layoutConfig.portraitImage;
        }
        if (imageResource != null) {
            backgroundImage = imageCache.createView(activity, imageResource);
            // Added before the custom layout, so FrameLayout draws the image underneath it.
            addView(backgroundImage,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Starts at 0x0; onMeasure replaces these params with the aspect-fitted size once the
        // canvas size is known.
        addView(this.customLayout, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        this.setupViews();
    }

    /**
     * Clears only the custom layout's children; the background and the overlay controls stay
     * attached.
     */
    public void clearLayout() {
        this.customLayout.removeAllViews();
    }

    /**
     * Last measure specs handled by onMeasure. Both start at 0, so the first real measure pass
     * always triggers a relayout.
     */
    public int lastWidthSpec, lastHeightSpec;

    /**
     * Rebuilds only when a spec changes, because setupViews tears down and recreates every
     * control. A canvas whose width is not above its height, squares included, takes the portrait
     * layout: 1080x1920 picks portraitLayout and 1920x1080 picks landscapeLayout. Failures are
     * logged, and super.onMeasure still runs so the measure pass completes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (this.lastWidthSpec != widthMeasureSpec || this.lastHeightSpec != heightMeasureSpec) {
                this.lastWidthSpec = widthMeasureSpec;
                this.lastHeightSpec = heightMeasureSpec;
                int canvasWidth = MeasureSpec.getSize(widthMeasureSpec);
                int canvasHeight = MeasureSpec.getSize(heightMeasureSpec);
                CustomLayout container = this.customLayout;
                CustomLayoutConfig oldLayout = container.layout;
                CustomLayoutConfig newLayout = canvasWidth <= canvasHeight ?
                        this.layoutConfig.portraitLayout : this.layoutConfig.landscapeLayout;
                // The layout must be set before computeLayoutParams, which reads container.layout
                // to get the aspect ratio.
                if (oldLayout != newLayout) {
                    container.setLayout(newLayout);
                }
                LayoutParams layout = this.computeLayoutParams(canvasWidth, canvasHeight);
                container.setLayoutParams(layout);
                this.setupViews();
            }
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes the current position in milliseconds and maps it linearly onto the seek bar: 15000 ms
     * of a 30000 ms ad on a bar with max 1000 gives 500. The bar is left alone while the user
     * drags so updates don't fight the thumb, but the time text still advances. Each icon is
     * reselected, and a null bitmap keeps the current image. The sound toggle is resynced last.
     */
    public void updateProgress(int timeMs) {
        PlaybackControls controls = this.playbackControls;
        if (controls != null) {
            if (!controls.seeking) {
                controls.seekBar.setProgress(timeMs * controls.seekBar.getMax() / controls.duration);
            }
            controls.timeText.setText(controls.formatTime(timeMs));
            for (Pair<Object, ImageView> viewPair : controls.iconViews) {
                Bitmap bitmap = controls.selectIcon(viewPair.first);
                if (bitmap != null) {
                    viewPair.second.setImageBitmap(bitmap);
                }
            }
        }
        this.updateToggleView();
    }

    /**
     * Records the element in viewTriggers first, so it is tracked even when it is not attached.
     * Display ordinal 0 attaches it at once. Ordinal 1 attaches it only when onTapTiming exists
     * and is enabled, then fades it out after startMs. Any other ordinal leaves it detached here.
     */
    public void addViewWithTrigger(View element, LayoutParams elementParams, ElementDisplayType viewType) {
        this.viewTriggers.put(element, viewType);
        element.setLayoutParams(elementParams);
        switch (viewType.ordinal()) {
            case 0:
                this.addView(element);
                break;
            case 1:
                ProgressConfig progress = this.layoutConfig.onTapTiming;
                if (progress != null && progress.enabled) {
                    this.addView(element);
                    Integer start = this.layoutConfig.onTapTiming.startMs;
                    if (start != null) {
                        ViewUtils.fadeOutView(element, start);
                    }
                }
                break;
        }
    }

    /**
     * Builds params from the device orientation and screen width, applies gravity for the
     * requested anchor, then registers and attaches the view according to its trigger type.
     */
    public void addPositionedView(View view, ElementRect adjustments, ElementPosition position,
                           ElementDisplayType triggerType) {
        Orientation orientation = this.deviceInfo.getOrientation();
        int contextWidth = this.deviceInfo.getScreenWidth();
        this.deviceInfo.getScreenHeight();
        LayoutParams params = ViewUtils.createLayoutParams(orientation, adjustments, contextWidth);
        ViewUtils.applyGravity(params, position);
        this.addViewWithTrigger(view, params, triggerType);
    }

    /**
     * Handles a tap on blank space. Ordinal 1 toggles pause, ordinal 2 asks the controller to
     * close while honouring forceFullScreen, and ordinal 3 shows or hides the on-tap elements.
     * Null or any other ordinal does nothing.
     */
    public void onTapAction() {
        BlankSpaceClickType action = this.layoutConfig.blankSpaceClick;
        if (action == null) return;
        switch (action.ordinal()) {
            case 1:
                this.controller.adEventTarget.togglePause();
                break;
            case 2:
                this.controller.scheduleClose(this.layoutConfig.forceFullScreen);
                break;
            case 3:
                Map<View, ElementDisplayType> views = this.viewTriggers;
                ProgressConfig progress = this.layoutConfig.onTapTiming;
                // Stays true only if no ON_TAP element is attached; the scan stops at the first
                // attached one.
                boolean allGone = true;
                for (Map.Entry<View, ElementDisplayType> config : views.entrySet()) {
                    View element = config.getKey();
                    if (config.getValue() != ElementDisplayType.ON_TAP) continue;
                    if (element.getParent() != null) {
                        allGone = false;
                        break;
                    }
                }
                // When all are hidden, every tracked view is passed to fadeInView with the on-tap
                // timing. Otherwise only the ON_TAP views fade out, with no delay, so successive
                // taps alternate between showing and hiding them.
                if (allGone) {
                    for (View element : views.keySet()) {
                        ViewUtils.fadeInView(views, element, this, progress);
                    }
                } else {
                    for (Map.Entry<View, ElementDisplayType> config : views.entrySet()) {
                        View element = config.getKey();
                        if (config.getValue() != ElementDisplayType.ON_TAP) continue;
                        ViewUtils.fadeOutView(element, 0);
                    }
                }
                break;
        }
    }

    /**
     * Called from initialize and from each onMeasure relayout. It first detaches every view it
     * added before, then reinstalls the blank-space tap listener and creates fresh controls.
     */
    public void setupViews() {
        ViewUtils.removeViews(this.viewTriggers.keySet());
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
        ButtonPlacementConfig closeConfig = this.layoutConfig.closeButton;
        if (closeConfig != null) {
            View closeView = ViewUtils.createFullscreenView(activity, this.imageCache,
                    closeConfig.clickType);
            if (closeView != null) {
                closeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Closes at once, unlike the redirect button, which goes through
                            // scheduleClose with forceFullScreen.
                            controller.closeFullscreen();
                        } catch (Throwable e) {
                            RemoteLogger.logThrowable(e);
                        }
                    }
                });
                this.addPositionedView(closeView, closeConfig.rect, closeConfig.position, closeConfig.displayType);
            }
        }
        FullScreenConfigs redirectConfig = this.layoutConfig.redirectButton;
        if (redirectConfig != null) {
            View redirectView = ViewUtils.createFullscreenView(activity, this.imageCache, redirectConfig.customLayoutConfig);
            if (redirectView != null) {
                redirectView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            controller.scheduleClose(layoutConfig.forceFullScreen);
                        } catch (Throwable e) {
                            RemoteLogger.logThrowable(e);
                        }
                    }
                });
                // The redirect config's exitButtonConfig, callToActionConfig and replayConfig fill
                // the rect, anchor and trigger slots.
                this.addPositionedView(redirectView, redirectConfig.exitButtonConfig, redirectConfig.callToActionConfig,
                        redirectConfig.replayConfig);
            }
        }
        PlacementConfig toggleConfig = this.layoutConfig.soundToggle;
        if (toggleConfig != null) {
            this.pauseIcon = ViewUtils.createFullscreenView(activity, this.imageCache, toggleConfig.clickType);
            this.playIcon = ViewUtils.createFullscreenView(activity, this.imageCache, toggleConfig.exitClickType);
            // A fresh container on each rebuild; updateToggleView fills it with the icon for the
            // current sound state before it is positioned.
            this.toggleContainer = new FrameLayout(activity);
            this.updateToggleView();
            this.toggleContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FullscreenAdController controller = BaseAdView.this.controller;
                        // Flips the sound state only; the icon swap happens on the next
                        // updateToggleView call, which updateProgress makes.
                        boolean newState = !controller.adEventTarget.isSoundEnabled();
                        controller.adEventTarget.setSoundEnabled(newState);
                    } catch (Throwable e) {
                        RemoteLogger.logThrowable(e);
                    }
                }
            });
            this.addPositionedView(this.toggleContainer, toggleConfig.rect, toggleConfig.position,
                    toggleConfig.displayType);
        }
        FullScreenAd playbackConfig = this.layoutConfig.progressBar;
        if (playbackConfig != null) {
            this.playbackControls = new PlaybackControls(this.activity, this.controller, this.deviceInfo,
                    playbackConfig, new PlaybackControls.SeekListener() {
                // On a user drag, it returns to the main view if a secondary view is showing,
                // resumes a paused player, then seeks in proportion: progress 250 on a max of 1000
                // with a 40000 ms movie seeks to 10000 ms. Every callback, drag or not, fades the
                // controls back in with the on-tap timing so they stay visible while in use.
                public void onSeek(SeekBar seekBar, int progress, boolean seeking) {
                    FullscreenAdController controller = BaseAdView.this.controller;
                    if (seeking) {
                        if (controller.hasSecondaryView()) {
                            controller.showFallback();
                        }
                        if (!controller.adPlayer.isPlaying()) {
                            AbstractAdView adView = controller.adEventTarget.adRenderer.get();
                            if (adView != null) {
                                adView.resumeIfPaused();
                            }
                        }
                        controller.seekTo(progress * controller.adPlayer.getMovieDuration() / seekBar.getMax());
                    }
                    ViewUtils.fadeInView(BaseAdView.this.viewTriggers, BaseAdView.this.playbackControls,
                            BaseAdView.this, BaseAdView.this.layoutConfig.onTapTiming);
                }
            });
            // Always anchored bottom-centre, sized by the controls' own ratios, with visibility
            // from the configured layout type.
            this.addPositionedView(this.playbackControls,
                    this.playbackControls.sizeRatios, ElementPosition.BOTTOM_CENTER, playbackConfig.layoutType);
        }
    }

    /**
     * Forwards player progress to the custom layout; the seek bar and icons are updated separately
     * through updateProgress.
     */
    @Override
    public void onPlaybackProgress(int positionMs, int durationMs) {
        this.customLayout.onPlaybackProgress(positionMs, durationMs);
    }

    /**
     * Fits the layout's aspect ratio inside the canvas, centred, and compares by cross-multiplying
     * instead of dividing. If the canvas is relatively taller, width is the limit: 1080x1920 with
     * a 320x180 layout gives 1080x607. Otherwise height is the limit: 1920x1080 with 320x180 ties
     * at 345600 on each side and gives 1920x1080. With no layout the result is 0x0.
     */
    @NonNull
    public final LayoutParams computeLayoutParams(int canvasWidth, int canvasHeight) {
        CustomLayoutConfig config = this.customLayout.layout;
        if (config == null) {
            return new LayoutParams(0, 0);
        }
        if (canvasWidth * config.height < canvasHeight * config.width) {
            return new LayoutParams(canvasWidth, canvasWidth * config.height / config.width,
                    Gravity.CENTER);
        }
        return new LayoutParams(canvasHeight * config.width / config.height, canvasHeight,
                Gravity.CENTER);
    }

    /**
     * Shows pauseIcon while sound is on and playIcon while it is off. The other icon is detached
     * first. The parent check avoids adding a view that already has a parent, which Android
     * rejects with an exception.
     */
    public final void updateToggleView() {
        FrameLayout container = this.toggleContainer;
        PlacementConfig config = this.layoutConfig.soundToggle;
        if (container == null || config == null) {
            return;
        }
        if (this.controller.adEventTarget.isSoundEnabled()) {
            ViewUtils.removeFromParent(this.playIcon);
            View icon = this.pauseIcon;
            if (icon != null && icon.getParent() == null) {
                container.addView(this.pauseIcon, defaultLayoutParams);
            }
        } else {
            ViewUtils.removeFromParent(this.pauseIcon);
            View icon = this.playIcon;
            if (icon != null && icon.getParent() == null) {
                container.addView(this.playIcon, defaultLayoutParams);
            }
        }
    }

    /**
     * Read-only view settings built from four settings types, one constructor each. A null
     * nullable field means the matching control or behaviour is absent.
     */
    public static class LayoutConfig {
        @NonNull
        public final OrientationType orientation;
        @NonNull
        public final Boolean autoPlay;
        @NonNull
        public final Boolean forceFullScreen;

        @Nullable
        public final BlankSpaceClickType blankSpaceClick;
        @Nullable
        public final ProgressConfig onTapTiming;
        @Nullable
        public final ButtonPlacementConfig closeButton;
        @Nullable
        public final FullScreenConfigs redirectButton;
        @Nullable
        public final PlacementConfig soundToggle;
        @Nullable
        public final FullScreenAd progressBar;

        @NonNull
        public final CustomLayoutConfig portraitLayout;
        @NonNull
        public final CustomLayoutConfig landscapeLayout;

        @Nullable
        public final Resource portraitImage;
        @Nullable
        public final Resource landscapeImage;

        /**
         * Playback settings get one synthesized movie layout for both orientations, no background
         * images and no sound toggle; the close button comes from buttonPlacement.
         */
        public LayoutConfig(PlaybackFullScreenSettings config, Ad ad) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.forceFullScreen = config.forceFullScreen;
            VideoClickType clickType = config.videoClickType;

            this.blankSpaceClick = config.blankSpaceClickType;
            this.onTapTiming = config.progressConfig;
            this.closeButton = config.buttonPlacement;
            this.redirectButton = config.movie;
            this.soundToggle = null;
            this.progressBar = config.objectConfig;
            CustomLayoutConfig simple = createCustomLayout(clickType, ad);
            this.portraitLayout = simple;
            this.landscapeLayout = simple;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        /**
         * Same shape as the playback constructor, but the close button comes from the settings'
         * text field.
         */
        public LayoutConfig(FullScreenSettings config, Ad ad) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.forceFullScreen = config.forceFullScreen;
            VideoClickType clickType = config.videoClickType;

            this.blankSpaceClick = config.blankSpaceClickType;
            this.onTapTiming = config.progressConfig;
            this.closeButton = config.text;
            this.redirectButton = config.movie;
            this.soundToggle = null;
            this.progressBar = config.objectConfig;
            CustomLayoutConfig simple = createCustomLayout(clickType, ad);
            this.portraitLayout = simple;
            this.landscapeLayout = simple;
            this.portraitImage = null;
            this.landscapeImage = null;
        }


        /**
         * Uses the settings' own layouts and image. The landscape layout and image fall back to
         * the portrait ones when missing, and there is no sound toggle.
         */
        public LayoutConfig(OrientationSettings settings) {
            this.orientation = settings.orientation;
            this.autoPlay = settings.enabled;
            this.forceFullScreen = settings.forceFullScreen;
            this.blankSpaceClick = settings.blankSpaceClickType;
            this.onTapTiming = settings.progressConfig;
            this.closeButton = settings.placementConfig;
            this.redirectButton = settings.movie;
            this.soundToggle = null;
            this.progressBar = settings.objectConfig;
            CustomLayoutConfig portrait = settings.customLayout;
            this.portraitLayout = portrait;
            this.landscapeLayout = settings.objectCustomLayout != null ?
                    settings.objectCustomLayout : portrait;
            Resource portraitImage = settings.textImage;
            this.portraitImage = portraitImage;
            this.landscapeImage = settings.textCustomLayout != null ?
                    settings.textCustomLayout : portraitImage;
        }

        /**
         * The only source that sets soundToggle, so only this configuration gets a sound toggle.
         * Landscape values fall back to portrait.
         */
        public LayoutConfig(@NonNull FullScreenObjectConfig config) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.forceFullScreen = config.forceFullScreen;
            this.blankSpaceClick = config.blankSpaceClickType;
            this.onTapTiming = config.progressConfig;
            this.closeButton = config.buttonPlacement;
            this.redirectButton = config.movie;
            this.soundToggle = config.placementConfig;
            this.progressBar = config.objectConfig;
            CustomLayoutConfig portrait = config.customLayout;
            this.portraitLayout = portrait;
            this.landscapeLayout = config.textCustomLayout != null ?
                    config.textCustomLayout : portrait;
            Resource portraitImage = config.image;
            this.portraitImage = portraitImage;
            this.landscapeImage = config.textImage != null ?
                    config.textImage : portraitImage;
        }

        // Builds a single-movie layout covering the whole ad, with a click action depending on the click type.
        public final CustomLayoutConfig createCustomLayout(VideoClickType clickType, Ad ad) {
            AdSize adSize = ad.adSize;
            int adWidth = adSize.width;
            int adHeight = adSize.height;
            List<CustomLayoutClick> actions = new ArrayList<>();
            // NONE and DISPLAY_ELEMENTS add no click region. Ordinal 1 maps to pause/resume and
            // ordinal 2 to redirect. The click region and the movie both use the ad's native width
            // and height, so the layout's aspect ratio equals the ad's: a 320x180 ad yields a
            // 320x180 layout.
            if (clickType != VideoClickType.NONE && clickType != VideoClickType.DISPLAY_ELEMENTS) {
                CustomLayoutObjectAction action = null;
                switch (clickType.ordinal()) {
                    case 1:
                        action = CustomLayoutObjectAction.PAUSE_RESUME;
                        break;
                    case 2:
                        action = CustomLayoutObjectAction.REDIRECT;
                        break;
                }
                actions.add(new CustomLayoutClick(action, 0, 0, 1, adWidth, adHeight,
                        null, null));
            }
            List<CustomLayoutElement> objects = new ArrayList<>();
            objects.add(new CustomLayoutElement(CustomLayoutObject.of(new CustomLayoutObjectMovie(null)),
                    0, 0, 1, adWidth, adHeight, null, null));
            return new CustomLayoutConfig(adWidth, adHeight, objects, actions);
        }
    }
}
