/*
 * Places an overlay over a movie ad. showDialog adds an optional image and a click area to the
 * movie container, sizing both from the overlay config's areas scaled from ad size to movie size.
 * It then creates the top-right, top-left and bottom buttons and adds to the root layout those
 * that the button display config allows. Taps on the click area go to the listener with the movie
 * position, and taps on the image are swallowed. clear detaches every view it created, and
 * buildDialog does nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ad.format_config.OverlayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.ad.legacy_config.ShowButtonType;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.ViewComponent;

public class AdOverlayView implements ViewComponent {

    public final Context context;
    public final LoadedAd adContext;
    public final AdSizeInfo screenInfo;
    public final OverlayMovieAdView container;
    public final FrameLayout rootLayout;
    public final LegacyAdController listener;
    public final OverlayConfig overlayConfig;
    public final ImageCache imageCache;

    @Nullable public FrameLayout bottomLayout;
    @Nullable public View topRightButton;
    @Nullable public View topLeftButton;

    // Ad image. The click from this image should be no-op.
    @Nullable public ImageView imageView;

    // Click area; its clicks are forwarded to the listener.
    @Nullable public View clickView;

    public AdOverlayView(final Context context, final LoadedAd loadedAd, final AdSizeInfo screenInfo, final OverlayMovieAdView container, final FrameLayout rootLayout, final LegacyAdController listener, final OverlayConfig overlayConfig, final ImageCache imageCache) {
        this.context = context;
        this.adContext = loadedAd;
        this.screenInfo = screenInfo;
        this.container = container;
        this.rootLayout = rootLayout;
        this.listener = listener;
        this.overlayConfig = overlayConfig;
        this.imageCache = imageCache;
    }

    @Override
    public void buildDialog() {
    }

    @Override
    public void showDialog() {
        // The image is only shown when the ad has a tertiary resource and the overlay config
        // defines an area for it.
        if (adContext.ad.tertiaryResource != null && overlayConfig.imageArea != null) {
            imageView = imageCache.createView(context, adContext.ad.tertiaryResource);
            // the overlay config's area is scaled from the ad's size to the movie size.
            final int imageW = overlayConfig.imageArea.width * screenInfo.movieSize.width / adContext.ad.adSize.width;
            // Example: an area 100 wide at x 20 on a 640-wide ad, shown on a 1000-wide movie,
            // gives width 100*1000/640 = 156 (156.25 truncated) and x 20*1000/640 = 31;
            // multiplying first keeps the fraction until the final division.
            final int imageH = overlayConfig.imageArea.height * screenInfo.movieSize.height / adContext.ad.adSize.height;
            final int imageX = overlayConfig.imageArea.x * screenInfo.movieSize.width / adContext.ad.adSize.width;
            final int imageY = overlayConfig.imageArea.y * screenInfo.movieSize.height / adContext.ad.adSize.height;
            final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    imageW, imageH);
            // With only top and left margins set, the view sits at that offset from the
            // container's top-left corner.
            imageParams.setMargins(imageX, imageY, 0, 0);
            container.addView(imageView, imageParams);

            // A listener makes the image clickable, so taps on it stop there instead of reaching
            // views behind it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No-op.
                }
            });
        }
        // The click area is built even without an image, so clickArea must be set, and the ad's
        // width and height must be non-zero for these integer divisions.
        clickView = new View(context);
        final int clickW = overlayConfig.clickArea.width * screenInfo.movieSize.width / adContext.ad.adSize.width;
        final int clickH = overlayConfig.clickArea.height * screenInfo.movieSize.height / adContext.ad.adSize.height;
        final int clickX = overlayConfig.clickArea.x * screenInfo.movieSize.width / adContext.ad.adSize.width;
        final int clickY = overlayConfig.clickArea.y * screenInfo.movieSize.height / adContext.ad.adSize.height;
        final FrameLayout.LayoutParams clickParams = new FrameLayout.LayoutParams(clickW, clickH);
        clickParams.setMargins(clickX, clickY, 0, 0);
        container.addView(clickView, clickParams);
        // Added after the image, the click view lies on top of it where they overlap and gets
        // those taps first.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The player position at the tap is passed along; any Throwable is logged
                    // remotely so it does not escape the view's click handling.
                    listener.handleClick(container.moviePlayer.getCurrentPosition());
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });

        // May be null; then all three flags below are false and no button is added, though the
        // buttons are still created.
        final ButtonDisplayConfig buttonDisplayConfig = OverlayFactory.findButtonConfig(adContext.request.format, listener.getAdFormatConfig());

        this.topRightButton = OverlayFactory.createTopRightButton(context, container, listener);
        this.topLeftButton = OverlayFactory.createTopLeftButton(context, container, listener);
        final FrameLayout l = new FrameLayout(context);
        OverlayFactory.fillSoundButton(context, l, listener);
        this.bottomLayout = l;

        // AFTER_VIEW_THROUGH and ALL_TIME both add the button now; any other type leaves it out of
        // the layout.
        final boolean showCloseButton =
                buttonDisplayConfig != null &&
                        (buttonDisplayConfig.closeButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                                buttonDisplayConfig.closeButtonType == ShowButtonType.ALL_TIME);

        final boolean showReplayButton =
                buttonDisplayConfig != null &&
                        (buttonDisplayConfig.replayButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                                buttonDisplayConfig.replayButtonType == ShowButtonType.ALL_TIME);

        final boolean showCtaButton =
                buttonDisplayConfig != null &&
                        (buttonDisplayConfig.ctaButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                                buttonDisplayConfig.ctaButtonType == ShowButtonType.ALL_TIME);

        // add button views.
        if (showCloseButton) {
            // Every button size is a fraction of the ad unit width, truncated to int: 1080 * 0.02 =
            // 21.6 becomes 21.
            final int buttonSize = (int) (screenInfo.adUnitSize.width * buttonDisplayConfig.topMargin);
            rootLayout.addView(topRightButton,
                    OverlayFactory.createButtonLayoutParams(ButtonPosition.TOP_RIGHT, buttonSize, 0, screenInfo.adUnitSize.width, screenInfo.adUnitSize.height));
        }
        if (showReplayButton) {
            final int buttonSize = (int) (screenInfo.adUnitSize.width * buttonDisplayConfig.sideMargin);
            rootLayout.addView(topLeftButton,
                    OverlayFactory.createButtonLayoutParams(ButtonPosition.TOP_LEFT, buttonSize, 0, screenInfo.adUnitSize.width, screenInfo.adUnitSize.height));
        }
        if (showCtaButton) {
            final int buttonSize = (int) (screenInfo.adUnitSize.width * buttonDisplayConfig.bottomMargin);
            // The last two arguments are the movie's bottom-right corner rather than the ad unit
            // size: a movie area at (0, 420) with a 1080x608 movie gives 1080 and 1028.
            rootLayout.addView(bottomLayout,
                    OverlayFactory.createButtonLayoutParams(
                            ButtonPosition.BOTTOM_RIGHT, buttonSize, 0, screenInfo.movieUnitArea.x + screenInfo.movieSize.width, screenInfo.movieUnitArea.y + screenInfo.movieSize.height));
        }
    }

    @Override
    public void clear() {
        // imageView is still null when no image was shown, and every field here is null if
        // showDialog never ran.
        ViewUtils.removeFromParent(imageView);
        ViewUtils.removeFromParent(clickView);
        ViewUtils.removeFromParent(topRightButton);
        ViewUtils.removeFromParent(topLeftButton);
        ViewUtils.removeFromParent(bottomLayout);
    }

    /**
     * Null until showDialog has run.
     */
    @Override
    public FrameLayout getView() {
        // This is the layout filled by fillSoundButton, whether or not it was added to the root
        // layout.
        return bottomLayout;
    }
}
