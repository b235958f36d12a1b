/*
 * Hosts ad content in a single AdContainerView child, sizes and crops that content whenever the
 * measure specs or crop config change, and measures what fraction of it is actually visible on
 * screen. setCropConfig marks the layout dirty so that the next onMeasure rebuilds the content
 * layout params through createLayoutParams. Window focus arrives through a tree-observer listener
 * and setWindowFocused, and updatePlayback is then called so subclasses can react. getVisibleRatio
 * reads the focus flag and the excluded views under the shared lock, then walks the view hierarchy
 * without holding it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;

import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovieCropConfig;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.WeakList;
import com.elvovia.ad.internal.view.AdContainerView;

/**
 * Base view for playing an ad
 */
public abstract class AbstractAdView extends FrameLayout {

    public static int instanceCount = 0;

    static {
        AbstractAdView.class.toString();
    }

    @NonNull
    public final Context context;
    @NonNull
    public final LoadedAd adContext;
    @NonNull
    public final AdContainerView contentView;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    @NonNull
    public final Handler handler;
    // Lock for properties that are accessed from several threads.
    @NonNull
    public final Object lock = new Object();
    /**
     * Null means the content fills the measured size; otherwise the crop, in ad-size units, is
     * stretched to fill the view.
     */
    @Nullable
    public CustomLayoutObjectMovieCropConfig cropConfig = null;
    /**
     * Set by setCropConfig to force onMeasure to rebuild the layout params even when the measure
     * specs are unchanged.
     */
    public boolean layoutDirty = false;
    /**
     * Measure specs from the last layout rebuild; both start at 0, so the first measure with a
     * nonzero spec rebuilds the layout.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;
    /**
     * Starts true, so visibility is computed normally before any focus event arrives.
     */
    public boolean windowFocused = true;
    /**
     * Null below API 18; attach and detach register it only on API 18 and above, so it is never
     * registered while null.
     */
    public final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    @NonNull
    public final WeakList<View> excludedViews;

    public AbstractAdView(@NonNull Context context, @NonNull LoadedAd adContext, @Nullable AdSizeInfo sizeInfo) {
        super(context);
        this.context = context;
        this.adContext = adContext;
        this.handler = new Handler(Looper.getMainLooper());
        excludedViews = new WeakList<>();
        // Without size info the content starts at 0x0 and the container fills this view; onMeasure
        // later sizes the content.
        if (sizeInfo == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0,0);
            contentView = new AdContainerView(context, params);
            addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            AdSizeInfo.SizePx movieSize = sizeInfo.movieSize;
            FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(movieSize.width,movieSize.height);
            AdSizeInfo.AreaPx crop = sizeInfo.cropArea;
            AdSizeInfo.SizePx size = sizeInfo.movieSize;
            // Negative margins move the movie so that the crop origin lands at the container's
            // top-left; a crop at (40,20) gives left -40 and top -20.
            contentLayoutParams.leftMargin = -crop.x;
            contentLayoutParams.topMargin = -crop.y;
            contentLayoutParams.rightMargin = size.width - crop.x;
            contentLayoutParams.bottomMargin = size.height - crop.y;
            contentView = new AdContainerView(context, contentLayoutParams);
            AdSizeInfo.AreaPx unit = sizeInfo.movieUnitArea;
            // The container is sized to the movie unit area, not to the whole movie.
            addView(contentView, new FrameLayout.LayoutParams(unit.width, unit.height));
        }
        // The window focus listener API exists only from API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setWindowFocused(hasFocus);
                }
            };
        } else {
            windowFocusListener = null;
        }
    }

    public abstract void onViewVisible();

    public abstract void stopPlayback();

    public abstract void updatePlayback();

    public abstract boolean isPlaying();

    public abstract int getPlaybackPosition();

    public abstract void setSoundEnabled(boolean soundEnabled);

    public abstract boolean isSoundEnabled();

    public abstract void resumeIfPaused();

    public abstract void togglePause();

    public abstract void replay();

    public abstract int getDuration();

    public abstract int getMovieDuration();

    public abstract void seekTo(int msec);

    public abstract boolean isPlaybackCompleted();

    public abstract boolean isActive();

    public double getVisibleRatio() {
        final HashSet<View> excludedViews;
        synchronized (lock) {
            if (!windowFocused) {
                return 0.0;
            }
            // The snapshot is taken under the lock so that the hierarchy walk below runs without
            // holding it.
            excludedViews = new HashSet<>();
            this.excludedViews.copyAliveInto(excludedViews);
        }
        // check if self is on screen
        if (!ViewUtils.isViewOnScreen(context, this)) {
            return 0.0;
        }

        View view = contentView;
        // With useAreaRatio the clipped global area is used directly, and siblings drawn on top
        // are not considered.
        boolean useAreaRatio = adContext.mediaConfig.useAreaRatio;
        int area = contentView.getWidth() * view.getHeight();
        double scale = 1.0;
        Rect visibleRect = new Rect();
        // A false result means the content is fully clipped, so the method falls through to 0.
        if (contentView.getGlobalVisibleRect(visibleRect)) {
            if (useAreaRatio) {
                return (double) ViewUtils.getArea(visibleRect) / area;
            }
            // Walk up the hierarchy; at each level keep the largest strip of the visible rect
            // that is not covered by a sibling drawn above the view.
            ViewParent parent;
            for (; view != null; view = (View) parent) {
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup && !excludedViews.contains(viewParent)) {
                    ViewGroup group = (ViewGroup) viewParent;
                    boolean viewSeen = false;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        // Siblings after the view in child order are drawn above it when their Z
                        // is equal; viewSeen marks that point.
                        if (child == view) {
                            viewSeen = true;
                            continue;
                        }
                        Rect childRect;
                        // A sibling occludes only if it is shown, not fully transparent, not an
                        // empty group, not below the view in Z (if Z is equal, only when it comes
                        // later), not excluded, and its global rect overlaps the current visible
                        // rect.
                        if (child.isShown() && !(child.getAlpha() <= 0.0)
                                && (!(child instanceof ViewGroup) || ((ViewGroup) child).getChildCount() != 0)
                                && !(ViewUtils.getZ(view) > ViewUtils.getZ(child))
                                && (ViewUtils.getZ(view) != ViewUtils.getZ(child) || viewSeen)
                                && !excludedViews.contains(child)
                                && child.getGlobalVisibleRect(childRect = new Rect())
                                && visibleRect.right > childRect.left && visibleRect.bottom > childRect.top
                                && childRect.right > visibleRect.left && childRect.bottom > visibleRect.top) {
                            // If the sibling covers the whole visible rect, no strip is found and
                            // the rect stays empty, which gives a ratio of 0. Example: visible
                            // (0,0,100,100) and child (60,0,200,100) leave only the left strip
                            // (0,0,60,100).
                            Rect largest = new Rect(0, 0, 0, 0);
                            if (visibleRect.left < childRect.left) {
                                largest = new Rect(visibleRect.left, visibleRect.top, childRect.left, visibleRect.bottom);
                            }
                            if (childRect.right < visibleRect.right) {
                                Rect right = new Rect(childRect.right, visibleRect.top, visibleRect.right, visibleRect.bottom);
                                if (ViewUtils.getArea(largest) < ViewUtils.getArea(right)) {
                                    largest = right;
                                }
                            }
                            if (childRect.bottom < visibleRect.bottom) {
                                Rect bottom = new Rect(visibleRect.left, childRect.bottom, visibleRect.right, visibleRect.bottom);
                                if (ViewUtils.getArea(largest) < ViewUtils.getArea(bottom)) {
                                    largest = bottom;
                                }
                            }
                            if (visibleRect.top < childRect.top) {
                                Rect top = new Rect(visibleRect.left, visibleRect.top, visibleRect.right, childRect.top);
                                if (ViewUtils.getArea(largest) < ViewUtils.getArea(top)) {
                                    largest = top;
                                }
                            }
                            visibleRect = largest;
                        }
                    }
                }
                // The area was taken in unscaled pixels, so the scales of the view and each
                // ancestor are multiplied in; a 200x100 view inside a parent scaled 0.5 gives
                // 20000 * 0.25 = 5000.
                scale *= (double) (view.getScaleX() * view.getScaleY());
                // The walk stops at the first parent that is not a View, such as the window root.
                if (!((parent = view.getParent()) instanceof View)) {
                    break;
                }
            }
            double scaledArea = area * scale;
            // A non-positive scaled area returns 0 instead of dividing.
            if (!(scaledArea <= 0.0)) {
                return ViewUtils.getArea(visibleRect) / scaledArea;
            }
        }
        return 0.0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The params are rebuilt only when a spec changes or setCropConfig has marked the
            // layout dirty.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec || layoutDirty) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;

                layoutDirty = false;

                // getSize ignores the spec mode, so the size is used even for UNSPECIFIED specs.
                int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

                // update contentView layout
                FrameLayout.LayoutParams contentLayoutParams = createLayoutParams(
                        measuredWidth, measuredHeight);
                contentView.contentLayoutParams = contentLayoutParams;
                // update children
                for (int i = 0; i < contentView.getChildCount(); i++) {
                    View child = contentView.getChildAt(i);
                    // Every child of the container shares the same params instance.
                    child.setLayoutParams(contentLayoutParams);
                }

            }
        } catch (Throwable e) {
            // Failures are logged, and super.onMeasure still runs so that measurement completes.
            // The specs were already recorded, so the rebuild is not retried until they change.
            RemoteLogger.logThrowable(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCropConfig(@Nullable CustomLayoutObjectMovieCropConfig payload) {
        synchronized (lock) {
            // Equality is checked with equals, so an equal config does not trigger a rebuild.
            if (payload == null && cropConfig == null) {
                // nothing to change
                return;
            }
            if (payload != null && payload.equals(cropConfig)) {
                // nothing to change
                return;
            }
            // Only a flag is set here; the new crop takes effect at the next onMeasure.
            layoutDirty = true;
            cropConfig = payload;
        }
    }

    public final FrameLayout.LayoutParams createLayoutParams(int measuredWidth, int measuredHeight) {
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(0, 0);
        // The field is read once, so the whole computation uses a single config.
        CustomLayoutObjectMovieCropConfig crop = cropConfig;
        if (crop == null) {
            contentLayoutParams.width = measuredWidth;
            contentLayoutParams.height = measuredHeight;
            contentLayoutParams.topMargin = 0;
            contentLayoutParams.leftMargin = 0;
        } else {
            AdSize adSize = adContext.ad.adSize;

            // 최초 광고 크기
            int width = adSize.width;
            int height = adSize.height;
            // 현재 광고 크기
            int viewWidth = measuredWidth;
            int viewHeight = measuredHeight;

            // Each value is multiplied before dividing, so integer truncation happens last.
            // Example: ad 320x180, crop 160x90 at (80,45), view 640x360 gives 1280x720 with left
            // -320 and top -180, so the crop area exactly fills the view. A crop width or height
            // of zero throws ArithmeticException, which onMeasure catches.
            contentLayoutParams.width = width * viewWidth / crop.width;
            contentLayoutParams.height = height * viewHeight / crop.height;
            contentLayoutParams.topMargin = - crop.y * contentLayoutParams.height / height;
            contentLayoutParams.leftMargin = - crop.x * contentLayoutParams.width/ width;
        }
        return contentLayoutParams;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This is paired with the removal in onDetachedFromWindow, so the listener is
            // registered only while the view is attached.
            getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    /**
     * The flag is written under the lock because getVisibleRatio reads it there; updatePlayback
     * runs after the lock is released and sees a ratio of 0 while the window is unfocused.
     */
    public void setWindowFocused(boolean windowFocused) {
        synchronized (lock) {
            this.windowFocused = windowFocused;
        }
        updatePlayback();
    }
}
