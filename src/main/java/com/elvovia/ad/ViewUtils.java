/*
 * Static helpers for the ad views: they build full-screen element views with their layout params
 * and gravity, fade element views in and out, detach views, judge whether a view is on screen, and
 * find an unpaused activity by reflection. A fade-out ends by posting RemoveViewTask through
 * ViewRemovingAnimationListener, so the view leaves its parent only after its animation ends.
 * cancelAnimation and the matching inline steps drop that listener first, so a cancelled fade
 * cannot detach a view that is being shown again. Colors come from hex strings through parseColor,
 * which falls back to black.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.fullscreen.ElementContent;
import com.elvovia.ad.internal.ad.fullscreen.ElementDisplayType;
import com.elvovia.ad.internal.ad.fullscreen.ElementPosition;
import com.elvovia.ad.internal.ad.fullscreen.ElementRect;
import com.elvovia.ad.internal.ad.fullscreen.ButtonColors;
import com.elvovia.ad.internal.ad.fullscreen.ProgressConfig;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

public class ViewUtils {

    /**
     * Solid fill with a 5-pixel corner radius: the same shape createFullscreenView builds for text
     * buttons, but without the border.
     */
    public static GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(5.f);
        return gradientDrawable;
    }

    @Nullable
    public static View createFullscreenView(Context context, ImageCache imageCache, ElementContent elementContent) {
        // Chooses the view by the kind ordinal. 0 builds a centered TextView button from the text
        // and ButtonColors, and 1 asks the image cache for a view of the resource. Other kinds, or
        // a missing style or resource, return null, so callers must handle a null view.
        switch (elementContent.kind.ordinal()) {
            case 0: {
                ButtonColors style = elementContent.style;
                if (style == null) {
                    return null;
                }
                TextView textView = new TextView(context);
                textView.setText(elementContent.text);
                // Colors that fail to parse come out black, so a bad style string still gives a
                // drawn button rather than an error.
                textView.setTextColor(parseColor(style.textColor));
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(parseColor(style.backgroundColor));
                gradientDrawable.setCornerRadius(5.f);
                // Draws a one-pixel border in the border color around the rounded background.
                gradientDrawable.setStroke(1, parseColor(style.borderColor));
                ViewUtils.setBackgroundCompat(textView, gradientDrawable);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
            case 1: {
                Resource image = elementContent.resource;
                if (image == null) {
                    return null;
                }
                return imageCache.createView(context, image);
            }
            default:
                return null;
        }
    }

    /**
     * Sizes are fractions of settingWidth, truncated toward zero. In landscape, settingWidth 1000
     * with rect.width 0.5 and rect.height 0.4 gives 500 by 200, so the height field acts as a
     * height-to-width ratio.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Orientation orientation, ElementRect rect, int settingWidth) {
        int w, h;
        if (orientation == Orientation.PORTRAIT) {
            // 縦表示の場合、widthは分母となるsettingの幅から、heightはwidthと縦横比から計算する
            w = (int)(settingWidth * rect.left);
            h = (int)(w * rect.top);
        } else {
            w = (int)(settingWidth * rect.width);
            h = (int)(w * rect.height);
        }
        return new FrameLayout.LayoutParams(w, h);
    }

    public static void applyGravity(FrameLayout.LayoutParams lp, ElementPosition position) {
        // Ordinals 1 to 9 map to the four corners, the centers of the four edges and the middle.
        // Ordinal 0, or any other value, leaves lp.gravity as it was.
        switch (position.ordinal()) {
            case 1:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 2:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case 3:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case 6:
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 7:
                lp.gravity = Gravity.CENTER;
                break;
            case 8:
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case 9:
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            default:
                break;
        }
    }

    /**
     * durationMs is the delay before the fade starts, not its length. The fade itself always lasts
     * 100 ms, and 0 starts it at once. When the fade ends, the view is detached from its parent
     * through a posted RemoveViewTask.
     */
    public static void fadeOutView(View view, int durationMs) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // 前のアニメーションがまだ走っていれば途中停止させる
        Animation animation = view.getAnimation();
        // The old listener is dropped before cancel so that a previous fade cannot still detach
        // the view when it is cancelled.
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        view.clearAnimation();

        // フェードアウト処理を行う
        final AlphaAnimation alpha = new AlphaAnimation(1, 0);
        // アニメーション時間(ms)
        alpha.setDuration(100);
        // アニメーション終了後に View を親から外す
        alpha.setAnimationListener(new ViewRemovingAnimationListener(handler, view));

        if (durationMs == 0) {
            view.startAnimation(alpha);
        } else {
            // The delayed start runs on the main looper. The zero-delay branch starts the
            // animation on the calling thread.
            handler.postDelayed(new SafeRunnable() {
                @Override
                public void execute() throws Exception {
                    view.startAnimation(alpha);
                }
            }, durationMs);
        }
    }

    /**
     * Cancels each view's animation before detaching it, so the current animation's listener
     * cannot fire after removal. Then it empties the collection the caller passed in.
     */
    public static void removeViews(Collection<View> views) {
        for (View view : views) {
            cancelAnimation(view);
            removeFromParent(view);
        }
        views.clear();
    }

    /**
     * A null view returns at once. A view with no entry in displayTypes, or with a display type
     * other than ordinal 1, only has its running animation cancelled.
     */
    public static void fadeInView(Map<View, ElementDisplayType> displayTypes, View inView, FrameLayout container, @Nullable ProgressConfig progressConfig) {
        if (inView == null) {
            return;
        }
        // 前のアニメーションがまだ走っていれば途中停止させる
        Animation animation = inView.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        inView.clearAnimation();
        ElementDisplayType displayType = displayTypes.get(inView);
        if (displayType == null) {
            return;
        }
        if (displayType.ordinal() == 1) {
            // Only a parentless view is added and faded in over 100 ms. A view that is already
            // attached keeps its place and gets no new fade-in, although its earlier animation was
            // cancelled above.
            if (inView.getParent() == null) {
                container.addView(inView);
                // フェードイン処理を行う
                final AlphaAnimation alpha = new AlphaAnimation(0, 1);
                // アニメーション時間(ms)
                alpha.setDuration(100);
                // アニメーション終了後もその状態にする。
                alpha.setFillAfter(true);
                inView.startAnimation(alpha);
            }
            // With a progress end time, the view starts fading out endMs after this call. For
            // example, endMs 3000 starts a 100 ms fade 3 s later and then detaches the view. This
            // applies to views that were already attached too.
            if (progressConfig != null) {
                Integer endMs = progressConfig.endMs;
                if (endMs != null) {
                    fadeOutView(inView, endMs);
                }
            }
        }
    }

    /**
     * Reads the framework's private activity table by reflection and returns the first record, in
     * map iteration order, whose paused flag is false. If no record is unpaused, it returns a
     * failure with no cause. Any reflection or cast exception returns a failure that wraps that
     * exception.
     */
    @NonNull
    public static Result<Activity> getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (pausedField.getBoolean(activityRecord)) {
                    continue;
                }
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                return Result.ofValue(activity);
            }
            return Result.ofError(
                    new AdException(ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITHOUT_EXCEPTION));
        } catch (Exception e) {
            return Result.ofError(new AdException(
                    ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITH_EXCEPTION, e));
        }
    }

    /**
     * A threshold of 0 or below accepts any positive rate. Otherwise the threshold is capped at
     * 0.99, so threshold 1.0 with rate 0.995 still passes, while threshold 0.5 needs a rate of at
     * least 0.5.
     */
    public static boolean isVisibleEnough(double visibilityRate, double visibleRateThreshold) {
        // 閾値は0.99を上限とする
        if (visibleRateThreshold <= 0) {
            return visibilityRate > 0;
        } else {
            return visibilityRate >= Math.min(visibleRateThreshold, 0.99);
        }
    }

    /**
     * viewを親のViewGroupから外す。
     */
    public static void removeFromParent(@Nullable View view) {
        if (view == null) {
            return;
        }
        final ViewParent parent = view.getParent();
        // 親がviewgroupの場合
        if (parent != null && parent instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) parent;
            vg.removeView(view);
        }
    }

    /**
     * Adds a leading '#' when it is missing, so "FF0000" and "#FF0000" both parse to red. Null or
     * unparseable input returns opaque black instead of throwing.
     */
    public static int parseColor(String colorHexString) {
        try {
            if (!colorHexString.startsWith("#")) {
                colorHexString = "#" + colorHexString;
            }
            return Color.parseColor(colorHexString);
        } catch (Throwable t) {
            return Color.BLACK;
        }
    }

    /**
     * setBackgroundのバージョン対応版
     */
    public static void setBackgroundCompat(View view, Drawable drawable) {
        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16, only the deprecated setBackgroundDrawable is available.
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * 画面に表示されているかチェックする
     */
    public static boolean isViewOnScreen(Context context, View view) {
        // The checks run in a fixed order: the view is shown, the screen is on, no keyguard is up,
        // the window is visible, and then alpha along the parent chain. The first check that fails
        // returns false.
        Object curView = view;

        // 表示されていなければfalse
        if (!((View) curView).isShown()) {
            return false;
        }

        // 画面がオフになっているならfalse
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            return false;
        }

        // キーガードが表示されているならfalse
        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // Catches a view whose window is hidden even though the view itself reports being shown.
        if (((View) curView).getWindowVisibility() != View.VISIBLE) {
            return false;
        }

        // 親Viewを遡って、alphaが0であればfalseを返す
        while (curView != null && curView instanceof View) {
            float alpha = ((View) curView).getAlpha();
            if (alpha <= 0) {
                return false;
            }
            curView = ((View) curView).getParent();
        }

        // ここまで来ればfalseじゃないので表示されてる
        return true;
    }

    /**
     * Elevation exists from API 21 on. Older devices report 0 for every view.
     */
    public static float getZ(@NonNull View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0.f;
        } else {
            return view.getZ();
        }
    }

    /**
     * Multiplies width by height without ordering the edges. A 10 by 20 rect gives 200 and an
     * empty rect gives 0; a rect flipped on one axis gives a negative area.
     */
    public static int getArea(@NonNull Rect rect) {
        return (rect.right - rect.left) * (rect.bottom - rect.top);
    }

    /**
     * Stops a running animation without running its end callback, as fadeOutView does.
     */
    public static void cancelAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        // Clearing after cancel detaches the animation, so getAnimation() returns null and a later
        // fade starts fresh.
        view.clearAnimation();
    }
}
