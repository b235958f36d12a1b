/*
 * CustomLayout draws an ad overlay described by a CustomLayoutConfig on top of an ad view and
 * routes touches on it. setLayout stores the config and drops cached child views, and bind
 * supplies the ad view, the loaded ad and the callbacks, and installs the touch listener. On each
 * measure with new specs and on each playback progress tick, layoutChildren walks the config's
 * elements in z-order. It shows or detaches each one by its condition, builds missing views by
 * type, caches them in viewMap and places them by scaling config units to this view's pixel size.
 * findTouchedClick hit-tests touches against the config's click areas using the same scaling, and
 * both paths do nothing until setLayout and bind have both run.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdMarker;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutCondition;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovieCropConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectType;
import com.elvovia.ad.internal.ad.custom_layout.ObstructionPurpose;
import com.elvovia.ad.internal.ad.format_config.OmidMode;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.omid.OmidSession;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.CountdownView;
import com.elvovia.ad.internal.view.SplitImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * As a PlaybackProgressListener the layout is driven by playback ticks, which both forward
 * progress to child views and re-run the placement for the new position.
 */
public class CustomLayout extends FrameLayout implements PlaybackProgressListener, AdLayoutContent {

    public static final String TAG = CustomLayout.class.getName();
    @NonNull
    public final Context context;
    /**
     * Bound to the main looper; SlideshowAnimator posts its frame changes here, so they run on the
     * UI thread.
     */
    @NonNull
    public final Handler handler;
    @NonNull
    public final ErrorReporter reporter;
    /**
     * Set by setLayout; element and click coordinates are in layout.width by layout.height units
     * and are scaled to this view's size on every use.
     */
    @Nullable
    public CustomLayoutConfig layout;
    /**
     * Set by bind; its playback position, sound and play state feed every condition check.
     */
    @Nullable
    public AbstractAdView adView;
    /**
     * Views already built for each element, so a view is created once and then only moved,
     * detached or reattached; the movie element is never stored here, and setLayout empties the
     * map.
     */
    @NonNull
    public final HashMap<CustomLayoutElement, View> viewMap = new HashMap<>();

    /**
     * Required for HTML elements: building one while this is null throws from layoutChildren.
     */
    @Nullable
    public WebAdView.WebAdListener htmlClickCallback;
    /**
     * When set, onInterceptTouchEvent takes every touch away from the children so swipes reach the
     * touch listener.
     */
    @Nullable
    public TouchSwipeListener.DismissCallback dismissCallback;

    /**
     * The last measure specs for which children were laid out; both start at 0, so the first real
     * measure always triggers a layout.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;
    public AdMarker tapTarget;
    /**
     * Set by bind; layoutChildren reads cacheSession, resourceCache and ad from it when building
     * views, so bind must run before the first layout.
     */
    public LoadedAd loadedAd;

    /**
     * Only stores the context, a main-thread handler and the ad context's error reporter; nothing
     * is shown until setLayout and bind are called.
     */
    public CustomLayout(@NonNull Context context, @NonNull AdContext adContext) {
        super(context);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        reporter = adContext.errorReporter;
    }

    /**
     * Returns true when the touch hits a click area that is active at the current playback
     * position, otherwise true exactly when a dismiss callback is set. Before layout and ad view
     * are both set it returns false, and any exception is logged with false returned, so children
     * keep the touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        TouchSwipeListener.DismissCallback dismissCallback;
        try {
            if (layout == null) {
                return false;
            }
            if (adView == null) {
                return false;
            }
            // a touch on a clickable area is taken by this layout.
            if (findTouchedClick(adView.getPlaybackPosition(), layout.clicks, event.getX(), event.getY()) != null) {
                return true;
            }
            dismissCallback = this.dismissCallback;
        } catch (Exception e) {
            RemoteLogger.logThrowable(e);
            return false;
        }
        return dismissCallback != null;
    }

    /**
     * Stores the ad view, loaded ad and callbacks, then installs the touch listener that turns
     * taps and swipes into click or dismiss actions.
     */
    public void bind(@NonNull AbstractAdView abstractAdView, @NonNull LoadedAd loadedAd,
               @Nullable WebAdView.WebAdListener inHtmlClickCallback, @NonNull OnAdClickListener inAdclickListener,
               @Nullable TouchSwipeListener.DismissCallback dismissCallback) {
        if (getParent() != null) {
            // already attached to a parent; nothing else is done here.
        }
        adView = abstractAdView;
        this.loadedAd = loadedAd;

        htmlClickCallback = inHtmlClickCallback;
        this.dismissCallback = dismissCallback;

        // make sure that we get the touch events anyway.
        setClickable(true);

        // Taps on a click area go to the click listener; swipes have an effect only with the
        // dismiss callback.
        TouchSwipeListener.SwipeCallback swipeCallback = new CustomLayoutTouchCallback(this, inAdclickListener);
        // The listener receives the dismiss callback value as it is at this moment.
        OnTouchListener touchListener = new TouchSwipeListener(this, null, swipeCallback, this.dismissCallback);
        setOnTouchListener(touchListener);
        // Transparent, so only the child views paint over whatever lies beneath this layout.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Children get their scaled LayoutParams before super.onMeasure measures them, so the
     * framework measures them at the new size in the same pass. Only the spec sizes are used,
     * whatever the spec mode; for example, a 320-unit-wide config in a 640-pixel spec doubles
     * every x and width.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // only lay out the children again when the measure specs have changed.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                // Without an ad view, position 0 is passed, but layoutChildren returns at once in
                // that case anyway.
                final int playbackPosition = adView != null ? adView.getPlaybackPosition() : 0;
                layoutChildren(playbackPosition, width, height);
            }
        } catch (Exception e) {
            RemoteLogger.logThrowable(e);
        }
        // Runs even after a logged exception, so the view still gets a measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPlaybackProgress(int positionMs, int durationMs) {
        // Forwards the notification to any child that listens for it, then lays out again at the
        // current size for the new position.
        for(Map.Entry<CustomLayoutElement, View> it : viewMap.entrySet()) {
            View view = it.getValue();
            if (view instanceof PlaybackProgressListener) {
                ((PlaybackProgressListener)view).onPlaybackProgress(positionMs, durationMs);
            }
        }
        // Uses the current laid-out size; before the first layout pass the width is 0 and
        // layoutChildren returns without change.
        layoutChildren(positionMs, getWidth(), getHeight());
    }

    /**
     * find the clicked area on the rendered layout.
     *
     * @param touchX the touch point x in this view's pixels.
     * @param touchY the touch point y in this view's pixels.
     * @return the topmost clickable area at that point, or null if there is none.
     */
    @Nullable
    public CustomLayoutClick findTouchedClick(int playbackPosition, @NonNull List<CustomLayoutClick> clicks, float touchX, float touchY) {
        if (layout == null || adView == null)
            return null;

        // Converts config units to pixels in double precision; for example, a config 320 wide in a
        // 960-pixel view gives scaleX 3.0, so a click at x 10 with width 50 covers pixels 30 to
        // 180.
        final double scaleX = (double)this.getWidth() / layout.width;
        final double scaleY = (double)this.getHeight() / layout.height;

        CustomLayoutClick topmostClick = null;
        for (CustomLayoutClick click: clicks) {
            // Check the click condition first, to skip any potential overlaps if it's false.
            if (click.condition != null && !checkAdCondition(playbackPosition, click.condition)) {
                continue;
            }
            // (click.x * scaleX) <= touchX
            if ((click.x * scaleX) <= touchX) {
                // touchX <= (click.x + click.width) * scaleX
                if (touchX <= (click.x + click.width) * scaleX) {
                    // (click.y * scaleY) <= touchY
                    if ((click.y * scaleY) <= touchY) {
                        // touchY <= (click.y + click.height) * scaleY
                        if (touchY <= (click.y + click.height) * scaleY) {
                            // All four bounds are inclusive. With equal zIndex the click earlier
                            // in the list wins, since only a strictly higher zIndex replaces the
                            // current pick.
                            if (topmostClick == null || topmostClick.zIndex < click.zIndex) {
                                topmostClick = click;
                            }
                        }
                    }
                }
            }
        }

        return topmostClick;
    }

    /**
     * Replaces the config and detaches and forgets every cached element view, so the next pass
     * builds fresh views. The crop config reaches the ad view only if bind already ran, and the
     * saved measure specs are kept, so the new layout appears on the next progress tick or on a
     * measure with different specs.
     */
    public void setLayout(@NonNull CustomLayoutConfig layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !isInLayout()) {
            // not called during layout(); nothing else is done here.
        }
        this.layout = layout;
        if (adView != null) {
            adView.setCropConfig(findMovieCropConfig(layout));
        }
        // The movie view is not in the map, so it stays attached here.
        for(Map.Entry<CustomLayoutElement, View> it : viewMap.entrySet()) {
            View v = it.getValue();
            ViewUtils.removeFromParent(v);
        }
        viewMap.clear();
    }

    /**
     * Places the config's elements for a playback position and pixel size. Elements whose
     * condition fails are detached but stay cached, missing views are built by type, and each
     * shown view gets params scaled from config units and is kept in z-order among this layout's
     * children.
     */
    public final void layoutChildren(int playbackPosition, int width, int height) {
        if (adView == null || layout == null) {
            return;
        }
        if (width == 0 || height == 0) {
            // wait for a non-zero size.
            return;
        }

        // sort by z-index so that the front elements come last.
        Collections.sort(layout.objects, new Comparator<CustomLayoutElement>() {
            @Override
            public int compare(CustomLayoutElement a, CustomLayoutElement b) {
                // Sorts the config's own list in place, so the order persists across calls; the
                // sort is stable, so elements with equal zIndex keep their list order.
                return a.zIndex - b.zIndex;
            }
        });

        // lastViewIndex is the child index each shown view should have. Once one view sits at a
        // different index, changed stays true, and it and every later view are brought to the
        // front, rebuilding the order while the prefix that is already in place is left alone.
        boolean changed = false;
        int lastViewIndex = 0;
        for(CustomLayoutElement f: layout.objects) {
            View view = viewMap.get(f);
            // A failing condition detaches the cached view but keeps it in viewMap, so it comes
            // back later without being rebuilt; view is null for an element never built.
            if (f.condition != null && !checkAdCondition(playbackPosition, f.condition)) {
                ViewUtils.removeFromParent(view);
                continue;
            }
            View viewToAdd = view;
            // Only elements without a cached view are built. When the type's data is missing,
            // continue skips the element, and the same check repeats on every pass.
            if (view == null) {
                switch (f.object.type) {
                    case IMAGE: {
                        if (f.object.image == null)
                            continue;
                        // Images are stretched to the element's scaled box, ignoring their aspect
                        // ratio.
                        ImageView imageView = loadedAd.cacheSession.createView(context, f.object.image);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        viewToAdd = imageView;
                        break;
                    }
                    case MOVIE: {
                        // the movie view is only used when it is already a child of this layout.
                        if (adView.getParent() == this) {
                            // In every other case viewToAdd stays null and the movie element is
                            // not placed by this pass.
                            viewToAdd = adView;
                        }
                        break;
                    }
                    case TEXT: {
                        if (f.object.text == null)
                            continue;
                        String text = f.object.text.text;
                        // Line breaks in config text are written as <br> and become newlines here.
                        text = text.replace("<br>", "\n");
                        int gravity;
                        switch (f.object.text.gravity) {
                            case LEFT:
                                gravity = Gravity.START;
                                break;
                            case CENTER:
                                gravity = Gravity.CENTER;
                                break;
                            case RIGHT:
                                gravity = Gravity.END;
                                break;
                            default:
                                // Thrown from layoutChildren; onMeasure catches and logs it,
                                // onPlaybackProgress does not.
                                throw new RuntimeException("Unsupported gravity " + f.object.text.gravity);
                        }
                        String textColor = f.object.text.textColorArgb;
                        String backgroundColor = f.object.text.backgroundColorArgb;
                        boolean isRenderFrame = f.object.text.isRenderFrame;
                        boolean isBold = f.object.text.isBold;
                        // True exactly when no horizontal padding is configured; only then are the
                        // background corners rounded by 5 pixels.
                        boolean hasHorizontalSpace = f.object.text.horizontalPadding == null;

                        TextView textView = new TextView(context);
                        textView.setText(text);
                        textView.setTextColor(ViewUtils.parseColor(textColor));
                        if (isBold) {
                            textView.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setColor(ViewUtils.parseColor(backgroundColor));
                        if (hasHorizontalSpace) {
                            float radius = 5.0f;
                            drawable.setCornerRadius(radius);
                        }
                        if (isRenderFrame) {
                            // The frame is 1 pixel wide and uses the text color.
                            int strokeWidth = 1;
                            drawable.setStroke(strokeWidth, ViewUtils.parseColor(textColor));
                        }
                        ViewUtils.setBackgroundCompat(textView, drawable);
                        // In padded mode this gravity is replaced during placement below.
                        textView.setGravity(gravity);

                        viewToAdd = textView;
                        break;
                    }
                    case COUNTCIRCLE: {
                        if (f.object.countCircle == null)
                            continue;
                        final CountdownView countdownView =
                                new CountdownView(context, f.object.countCircle, loadedAd.ad.movieDurationMs, reporter);
                        viewToAdd = countdownView;
                        break;
                    }
                    case ANIMATED_IMAGE: {
                        if (f.object.animatedImage == null)
                            continue;
                        // An empty image list yields no view; since nothing is cached, the element
                        // is looked at again and skipped on every pass.
                        if (f.object.animatedImage.images.size() == 0) {
                            viewToAdd = null;
                            break;
                        }
                        FrameLayout container = new FrameLayout(context);
                        // The animator shows one image at a time in the container and reposts
                        // itself on this layout's handler every periodMs until the last image, or
                        // loops when repeated is set.
                        new SlideshowAnimator(this, f.object.animatedImage, container).run();
                        viewToAdd = container;
                        break;
                    }
                    case IMAGE_SPLIT: {
                        if (f.object.splitImage == null)
                            continue;
                        viewToAdd = new SplitImageView(context, loadedAd.cacheSession, f.object.splitImage);
                        break;
                    }
                    case HTML: {
                        if (f.object.html == null)
                            continue;
                        if (htmlClickCallback != null) {
                            WebView webView = new WebView(context);
                            WebAdView.setupWebView(webView, loadedAd.resourceCache, f.object.html,
                                    null,
                                    htmlClickCallback);
                            // Scroll bars are turned off so only the HTML content shows in the
                            // element's box.
                            webView.setVerticalScrollBarEnabled(false);
                            webView.setHorizontalScrollBarEnabled(false);
                            webView.setVisibility(View.VISIBLE);
                            viewToAdd = webView;
                        } else {
                            throw new RuntimeException("mHtmlClickCallback must not be null");
                        }
                        break;
                    }
                    case IMAGELIST: {
                        if (f.object.imageList == null)
                            continue;
                        HorizontalScrollView scroll = new HorizontalScrollView(context);
                        String backgroundColor = f.object.imageList.backgroundColor;
                        if (backgroundColor != null) {
                            scroll.setBackgroundColor(ViewUtils.parseColor(backgroundColor));
                        }

                        LinearLayout container = new LinearLayout(context);
                        container.setOrientation(LinearLayout.HORIZONTAL);
                        boolean isFirst = true;

                        // The row wraps its content in width, so it can be wider than the element
                        // and scroll sideways, while it fills the element's height.
                        scroll.addView(container, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        for (Resource image: f.object.imageList.images) {
                            final ImageView imageView = loadedAd.cacheSession.createView(context, image);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setAdjustViewBounds(true);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                // A 16-pixel gap comes before every image except the first.
                                final int marginPx = 16;
                                params.leftMargin = marginPx;
                            }
                            container.addView(imageView, params);
                        }
                        viewToAdd = scroll;
                        break;
                    }
                }
                // The movie is never cached, so setLayout never detaches the ad view, and it is
                // never registered as an obstruction of itself.
                if (viewToAdd != null && f.object.type != CustomLayoutObjectType.MOVIE) {
                    viewMap.put(f, viewToAdd);
                    addObstruction(viewToAdd, f.obstructionPurpose);
                }
            }
            if (viewToAdd != null) {
                // Integer math multiplies before dividing; for example, width 100 in a 320-unit
                // config on a 960-pixel view gives 100*960/320 = 300 pixels, and any remainder is
                // truncated.
                int w = f.width * width / layout.width;
                if (f.object.type == CustomLayoutObjectType.TEXT) {
                    // If specified, use horizontalPadding as a horizontal padding.
                    TextView textView = (TextView)viewToAdd;
                    if (f.object.text == null) {
                        continue;
                    }
                    Float horizontalPadding = null;
                    if (f.object.text.horizontalPadding != null) {
                        // Padding scales by the width ratio like everything else: 8 units at
                        // 960/320 gives 24.0 pixels, passed on as 24.
                        horizontalPadding = (float)f.object.text.horizontalPadding * width / layout.width;
                    }
                    if (horizontalPadding != null) {
                        textView.setPadding(horizontalPadding.intValue(), 0, horizontalPadding.intValue(), 0);
                        w = ViewGroup.LayoutParams.WRAP_CONTENT; // use the min-content instead of the specified size.
                        int gravity;
                        switch (f.object.text.gravity) {
                            case LEFT:
                                gravity = Gravity.START;
                                break;
                            case CENTER:
                                gravity = Gravity.CENTER;
                                break;
                            case RIGHT:
                                gravity = Gravity.END;
                                break;
                            default:
                                gravity = Gravity.CENTER;
                                break;
                        }
                        // Vertical centering is added only in padded mode, where the view wraps
                        // its text horizontally.
                        gravity |= Gravity.CENTER_VERTICAL;
                        textView.setGravity(gravity);
                    }
                    Float fontSize = null;
                    if (f.object.text.fontSize != null) {
                        // Font size is in config units, scaled by the width ratio and set in
                        // pixels, so text grows and shrinks with the layout.
                        fontSize = (float)f.object.text.fontSize * width / layout.width;
                    }
                    if (fontSize != null) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                }
                // Heights and y use the height ratio and x uses the width ratio; for example, y 90
                // in a 180-unit config on a 540-pixel view gives a top margin of 270.
                LayoutParams params = new LayoutParams(w, f.height * height / layout.height);
                params.leftMargin = f.x * width  / layout.width;
                params.topMargin  = f.y * height / layout.height;

                if (f.object.type == CustomLayoutObjectType.MOVIE || viewToAdd.getParent() == this) {
                    // the view is the movie or already attached: update it in place.
                    LayoutParams currentParams = (LayoutParams)viewToAdd.getLayoutParams();
                    if (params.width != currentParams.width
                            || params.height != currentParams.height
                            || params.leftMargin != currentParams.leftMargin
                            || params.topMargin != currentParams.topMargin) {
                        viewToAdd.setLayoutParams(params);
                    }
                    // the faster version of viewToAdd.bringToFront()
                    if (!changed && indexOfChild(viewToAdd) != lastViewIndex) {
                        changed = true;
                    }
                    if (changed) {
                        bringChildToFront(viewToAdd);
                    }
                } else {
                    // New views are appended after all earlier ones, which matches the ascending
                    // z-order.
                    addView(viewToAdd, params);
                }
                // Counts only views that are actually placed, so hidden or unbuilt elements leave
                // no gap in the expected indices.
                lastViewIndex++;
            }
        }
    }

    // registers the view as a friendly obstruction of the ad view.
    private void addObstruction(@NonNull View view, @Nullable ObstructionPurpose purpose) {
        // Under the ad view's lock, the live weak references are copied into a set for the
        // duplicate check. A view already listed, or a view without a purpose in OM-compatible
        // mode, is neither added nor reported.
        synchronized (adView.lock) {
            HashSet<View> registeredViews = new HashSet<>();
            adView.excludedViews.copyAliveInto(registeredViews);
            if (registeredViews.contains(view)
                    || adView.adContext.formatConfig.omidMode == OmidMode.OM_COMPATIBLE_MODE && purpose == null) {
                return;
            }
            // Held by weak reference, so the list does not keep detached views alive.
            adView.excludedViews.references.add(new WeakReference<>(view));
        }
        OmidSession omidTracker = adView.adContext.omidSession;
        // The measurement SDK is told only when a session exists and a purpose is given; in other
        // modes a view without a purpose is still listed above.
        if (omidTracker == null || purpose == null) {
            return;
        }
        Result<Void> result;
        // Chooses the reflected SDK purpose by ordinal, so the cases depend on the declaration
        // order of the ObstructionPurpose constants.
        switch (purpose.ordinal()) {
            case 0:
                result = OmidReflection.addFriendlyObstruction(omidTracker.omidSdk, view,
                        OmidReflection.videoControlsPurpose, null);
                break;
            case 1:
                result = OmidReflection.addFriendlyObstruction(omidTracker.omidSdk, view,
                        OmidReflection.closeAdPurpose, null);
                break;
            case 2:
                result = OmidReflection.addFriendlyObstruction(omidTracker.omidSdk, view,
                        OmidReflection.notVisiblePurpose, null);
                break;
            case 3:
                result = OmidReflection.addFriendlyObstruction(omidTracker.omidSdk, view,
                        OmidReflection.otherPurpose, null);
                break;
            default:
                // An ordinal outside 0 to 3 is reported as an unknown obstruction type and nothing
                // is registered.
                omidTracker.logger.reportMessage(String.format(
                        "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                        ErrorCode.ENUM_UNKNOWN_FRIENDLY_OBSTRUCTION_TYPE.name(), "null",
                        Log.getStackTraceString(null), "null"));
                return;
        }
        // A failed registration is only reported through the session's logger; the view stays in
        // the excluded list.
        if (!result.success) {
            omidTracker.logger.reportMessage(result.error.getDetailedMessage());
        }
    }

    /**
     * The time range (if present), the sound condition and the playback condition must all pass,
     * and any enum value not handled here fails. With no ad view every condition fails. For
     * example, PLAY_ONLY with start 1000 and end 3000 holds for positions 1000 through 2999.
     */
    public final boolean checkAdCondition(int playbackPosition, @NonNull CustomLayoutCondition condition) {
        if (adView == null) {
            return false;
        }
        if (condition.timeRange != null) {
            switch (condition.timeRange.timeRangeType) {
                // Passes at every position, including after playback completes.
                case IMPRESSION: {
                    break;
                }
                case PLAY_START: {
                    if (adView.isPlaybackCompleted()) {
                        return false;
                    }
                    break;
                }
                case PLAY_END: {
                    if (!adView.isPlaybackCompleted()) {
                        return false;
                    }
                    break;
                }
                case PLAY_ONLY: {
                    // PLAY_ONLY needs a start time; the end is exclusive, and a missing end leaves
                    // the range open.
                    if (condition.timeRange.startPlayTimeMs == null) {
                        return false;
                    }
                    if (playbackPosition < condition.timeRange.startPlayTimeMs) {
                        return false;
                    }
                    if (condition.timeRange.endPlayTimeMs != null
                            && condition.timeRange.endPlayTimeMs <= playbackPosition) {
                        return false;
                    }
                    break;
                }
                // Holds from the start time until playback completes, regardless of any end time.
                case PLAY_AFTER_START: {
                    if (condition.timeRange.startPlayTimeMs == null) {
                        return false;
                    }
                    if (playbackPosition < condition.timeRange.startPlayTimeMs) {
                        return false;
                    }
                    if (adView.isPlaybackCompleted()) {
                        return false;
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
        }
        // BOTH ignores the sound state; MUTED and SOUND require sound off or on.
        switch (condition.soundCondition) {
            case BOTH:
                break;
            case MUTED:
                if (adView.isSoundEnabled()) {
                    return false;
                }
                break;
            case SOUND:
                if (!adView.isSoundEnabled()) {
                    return false;
                }
                break;
            default:
                return false;
        }
        // BOTH ignores the play state; PAUSE and PLAY require the ad view to be paused or playing.
        switch (condition.playbackCondition) {
            case BOTH:
                break;
            case PAUSE:
                if (adView.isPlaying()) {
                    return false;
                }
                break;
            case PLAY:
                if (!adView.isPlaying()) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns the crop config of the first MOVIE element that carries movie data, in the list's
     * current order, and null when there is none; the crop config itself may also be null.
     */
    @Nullable
    public final CustomLayoutObjectMovieCropConfig findMovieCropConfig(@NonNull CustomLayoutConfig layout) {
        for (CustomLayoutElement f: layout.objects) {
            if (f.object.type == CustomLayoutObjectType.MOVIE && f.object.movie != null) {
                return f.object.movie.cropConfig;
            }
        }
        return null;
    }

    /**
     * Item click listener for ads
     */
    public interface OnAdClickListener {
        /**
         * Click callback for ads
         * @param click clicked area
         * @param playbackPosition  the movie position at the click
         */
        void onAdClick(@NonNull CustomLayoutClick click, int playbackPosition);
    }
}
