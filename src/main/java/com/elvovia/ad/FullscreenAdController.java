/*
 * Drives a fullscreen ad inside a translucent fullscreen Dialog. It keeps a root FrameLayout that
 * holds at most one of two views: a primary view built from the custom layout config, or a
 * secondary view chosen by the orientation spec, and it swaps between them. Click actions from the
 * views arrive in onAdClick, and playback progress is forwarded to whichever views exist.
 * closeFullscreen runs its work once, guarded by the dismissed flag; it restores the requested
 * orientation, sets sound by mode and reports the close to the FiveAdController. View attachment
 * and the close retry task are posted to a main-looper handler.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenObjectConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenSettings;
import com.elvovia.ad.internal.ad.fullscreen.OrientationSettings;
import com.elvovia.ad.internal.ad.fullscreen.PlaybackFullScreenSettings;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.moat.MoatSdk;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FullscreenAdController implements PlaybackProgressListener, CustomLayout.OnAdClickListener {
    /**
     * Sound state read from the player at construction; closeFullscreen restores it when the
     * button placement mode has ordinal 3.
     */
    public final boolean soundEnabledAtStart;
    public final ContentHolder contentHolder;
    public final FiveAdController adEventTarget;
    public final AbstractAdView adPlayer;
    public final AdContext sdkContext;
    public final FrameLayout rootLayout;
    @Nullable public final WebAdView.WebAdListener trackingListener;
    public final FullScreenConfig adConfig;
    public final TouchSwipeListener.DismissCallback dismissCallback;
    public final Activity activity;
    public final LoadedAd adContext;
    public final Handler handler;
    public final Dialog dialog;
    public final DeviceInfoProvider screenState;
    /**
     * Requested orientation of the host activity before the ad changes it; closeFullscreen sets it
     * back.
     */
    public final int originalOrientation;
    /**
     * System UI visibility flags of the activity decor view, captured at construction.
     */
    public final int originalUiVisibility;
    /**
     * Set to true by the first closeFullscreen call. Later calls and several click actions check
     * it, so the close work runs only once.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * Screen size recorded by FullscreenShowTask when the dialog is shown; zero until then.
     */
    public int savedWidth;
    public int savedHeight;

    /**
     * After a show method finishes, at most one of primaryView and secondaryView is non-null,
     * because each show method clears both first.
     */
    @Nullable public BaseAdView primaryView;
    @Nullable public BaseAdView secondaryView;

    /**
     * Returns true only when a running process named exactly like the app package has foreground
     * importance. A null process list counts as not foreground, and processes with any other name
     * are ignored.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Captures the activity state needed on close and builds the dialog and root layout. No view
     * is added to rootLayout here.
     */
    public FullscreenAdController(
            final Activity activity,
            final AbstractAdView adPlayer,
            final FiveAdController fiveAdController,
            final LoadedAd adContext,
            final FullScreenConfig adConfig,
            final ContentHolder contentHolder,
            @Nullable WebAdView.WebAdListener trackingListener,
            final AdContext sdkContext) {
        this.activity = activity;
        this.adPlayer = adPlayer;
        this.adEventTarget = fiveAdController;
        this.adContext = adContext;
        this.adConfig = adConfig;
        this.contentHolder = contentHolder;
        this.trackingListener = trackingListener;
        this.sdkContext = sdkContext;
        this.screenState = sdkContext.deviceInfoProvider;
        this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                try {
                    // On a rewarded video, back closes only after playback has completed; every
                    // other format closes on back. Exceptions are reported rather than thrown out
                    // of the dialog callback.
                    if (adContext.request.format == FiveAdFormat.VIDEO_REWARD) {
                        // リワード動画では再生完了後のみ閉じる
                        if (adPlayer.isPlaybackCompleted()) {
                            closeFullscreen();
                        }
                    } else {
                        closeFullscreen();
                    }
                } catch (Exception e) {
                    sdkContext.errorReporter.reportError(e);
                }
            }
        };

        // Sets hardware acceleration on the dialog window itself, separate from the activity
        // window's setting.
        this.dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(ViewUtils.parseColor(adConfig.backgroundColorArgb));

        // Read before any setRequestedOrientation call in this class, so the value restored on
        // close is the activity's own.
        originalOrientation = activity.getRequestedOrientation();
        originalUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        handler = new Handler(Looper.getMainLooper());
        soundEnabledAtStart = adPlayer.isSoundEnabled();

        dismissCallback = new BaseAdDismissCallback(this);
    }

    /**
     * Tears down both views and rootLayout's children before building the primary view. The switch
     * depends on the enum's ordinal order: 1 uses the object ad config, 0 the playback config, and
     * any other value returns with both views null and rootLayout empty.
     */
    public final void showPrimaryView() {
        rootLayout.removeAllViews();
        if (this.secondaryView != null) {
            this.secondaryView.clearLayout();
            this.secondaryView.removeAllViews();
            this.secondaryView = null;
        }
        if (this.primaryView != null) {
            this.primaryView.removeAllViews();
        }
        this.primaryView = null;

        final BaseAdView.LayoutConfig config;
        switch (adConfig.customLayoutConfig.contentType.ordinal()) {
            case 1:
                // オブジェクト広告のコンフィグ
                if (adConfig.customLayoutConfig.objectConfig != null) {
                    config = new BaseAdView.LayoutConfig(adConfig.customLayoutConfig.objectConfig);
                } else {
                    // With no object config, null is passed on to BaseAdView as the layout config.
                    config = null;
                }
                break;
            case 0:
                // fullscreenプレイバック用のコンフィグをcustomLayout用のコンフィグに型変換
                config = new BaseAdView.LayoutConfig(adConfig.customLayoutConfig.playback, adContext.ad);
                break;
            default:
                // その他の値の場合は処理を抜ける
                return;
        }

        this.primaryView = new BaseAdView(this.activity, this.sdkContext, this.adPlayer, this.adContext, this, config, this.contentHolder, trackingListener, this, this.dismissCallback);
        // Orientation is requested right away, while initialize and addView are posted to the main
        // looper and run on a later message.
        this.activity.setRequestedOrientation(primaryView.getScreenOrientation());
        this.handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                primaryView.initialize();
                rootLayout.addView(primaryView);
            }
        });
    }

    /**
     * Replaces whatever is shown according to orientationSpec.buttonType. 0 builds a
     * FullscreenAdView, 1 closes, 2 falls back to the primary view with a replay, and 3 builds a
     * layout from orientationSettings.
     */
    public final void showSecondaryView() {
        // Clears both views first, as showPrimaryView does, so the old primary view is detached
        // before the secondary one is chosen.
        rootLayout.removeAllViews();
        if (this.primaryView != null) {
            this.primaryView.clearLayout();
            this.primaryView.removeAllViews();
            this.primaryView = null;
        }
        if (this.secondaryView != null) {
            this.secondaryView.removeAllViews();
        }
        this.secondaryView = null;

        switch (adConfig.orientationSpec.buttonType.ordinal()) {
            case 0:
                final FullScreenSettings fullScreenSettings = adConfig.orientationSpec.settings;
                this.secondaryView = new FullscreenAdView(this.activity, this.sdkContext, this.adPlayer, this.adContext, this,
                        fullScreenSettings, this.contentHolder, this, this.dismissCallback);
                break;
            case 1:
                this.closeFullscreen();
                break;
            // Case 2 ends with the primary view set and secondaryView still null, so the attach
            // block below does not run.
            case 2:
                showFallback();
                break;
            case 3:
                final OrientationSettings orientationSettings = adConfig.orientationSpec.orientation;
                // Without orientation settings, secondaryView stays null and rootLayout stays
                // empty.
                if (orientationSettings == null) {
                    break;
                }
                final BaseAdView.LayoutConfig config = new BaseAdView.LayoutConfig(orientationSettings);
                secondaryView = new BaseAdView(this.activity, this.sdkContext, this.adPlayer, this.adContext, this,
                        config, this.contentHolder, this.trackingListener, this, this.dismissCallback);
                break;
            default:
                break;
        }
        // Only a view built in case 0 or 3 is attached here; cases 1 and 2 have already done their
        // own work.
        if (this.secondaryView != null) {
            this.activity.setRequestedOrientation(this.secondaryView.getScreenOrientation());
            this.handler.post(new SafeRunnable() {
                @Override
                public void execute() {
                    secondaryView.initialize();
                    rootLayout.addView(secondaryView);
                }
            });
        }
    }

    /**
     * Ordinals 0 and 3 both go through showSecondaryView, which switches on the same value again
     * to pick the view.
     */
    public void startFormatPlayback() {
        // 設定に応じて次の view の表示、クローズ、またはフォールバックを行う
        switch (adConfig.orientationSpec.buttonType.ordinal()) {
            case 0:
            case 3:
                showSecondaryView();
                break;
            case 1:
                this.closeFullscreen();
                break;
            case 2:
                showFallback();
                break;
            default:
                break;
        }
    }

    /**
     * Steps run in a fixed order: clear the layouts, apply the sound mode, dismiss the dialog,
     * read the position, resume the player, restore orientation, then report the close.
     */
    public void closeFullscreen() {
        // getAndSet makes the check and the flag change one atomic step, so of two callers, such
        // as back press and the dismiss listener, only the first gets past it.
        if (dismissed.getAndSet(true) == true) {
            // すでに close が呼ばれている。この場合は何もしない。
            return;
        }

        if (this.primaryView != null) {
            this.primaryView.clearLayout();
        }
        if (this.secondaryView != null) {
            this.secondaryView.clearLayout();
        }

        // Sound after closing follows the button placement mode ordinal: 1 turns it on, 2 turns it
        // off, 3 restores the state at construction, and any other value leaves it unchanged.
        switch (adConfig.buttonPlacementConfig.mode.ordinal()) {
            case 1:
                this.adEventTarget.setSoundEnabled(true);
                break;
            case 2:
                this.adEventTarget.setSoundEnabled(false);
                break;
            case 3:
                this.adEventTarget.setSoundEnabled(this.soundEnabledAtStart);
                break;
            default:
                break;
        }

        // If a dismiss listener calls closeFullscreen again, the flag set above makes that call
        // return at once.
        dialog.dismiss();

        // Read before resumeIfPaused so that the close callback, the beacon and the Moat event all
        // carry the position at the moment of closing.
        final int playbackPosition = this.adPlayer.getPlaybackPosition();
        adPlayer.resumeIfPaused();

        activity.setRequestedOrientation(originalOrientation);
        // Rewarded video hands the close to closeAd with the position. Other formats post an
        // AdSessionTask and send the exit-fullscreen beacon and Moat event, but only while both
        // the renderer and the loaded ad are still available; otherwise nothing is reported.
        if (this.adContext.request.format == FiveAdFormat.VIDEO_REWARD) {
            this.adEventTarget.closeAd(playbackPosition);
        } else {
            final AbstractAdView player = adEventTarget.adRenderer.get();
            final LoadedAd loadedAd = adEventTarget.loadedAdContext.get();
            if (loadedAd != null && player != null) {
                adEventTarget.mainHandler.post(new AdSessionTask(adEventTarget, player, loadedAd));
                // Cleared so that onAdClick case 3 sees no open dialog and can expand to
                // fullscreen again.
                adEventTarget.fullScreenDialog = null;
                adEventTarget.sendBeacon(adEventTarget.createBeacon(BeaconType.EXIT_FULL_SCREEN, playbackPosition));
                adEventTarget.sendMoatEvent(MoatSdk.AdEventType.AD_EVT_EXIT_FULLSCREEN, Integer.valueOf(playbackPosition));
            }
        }
    }

    /**
     * Reports the click to the controller first. When forceFullScreen is set, it then starts
     * FullscreenCloseRetryTask, which closes the fullscreen once the app is no longer in the
     * foreground.
     */
    public void scheduleClose(boolean forceFullScreen) {

        adEventTarget.onClick(false);
        if (forceFullScreen) {
            handler.post(new FullscreenCloseRetryTask(this));
        }
    }

    /**
     * Rebuilds the primary view, then calls replay on the controller.
     */
    public void showFallback() {
        showPrimaryView();
        adEventTarget.replay();
    }

    public boolean hasSecondaryView() {
        return this.secondaryView != null;
    }

    public int getPosition() {
        return adPlayer.getPlaybackPosition();
    }

    public int getDuration() {
        return adPlayer.getMovieDuration();
    }

    /**
     * Seeks only while the renderer and loaded ad are available. The beacon carries the position
     * before the seek, and the st parameter carries the target: at 5000 ms, seeking to 12000 gives
     * a position of 5000 and st of "12000".
     */
    public void seekTo(int msec) {
        final AbstractAdView player = adEventTarget.adRenderer.get();
        if (adEventTarget.loadedAdContext.get() != null && player != null) {
            final int position = player.getPlaybackPosition();
            player.seekTo(msec);
            final HashMap<String, String> extraBeaconParams = new HashMap<>();
            extraBeaconParams.put("st", "" + msec);
            final BeaconParams beacon = adEventTarget.createBeacon(BeaconType.SEEK, position);
            beacon.params = extraBeaconParams;
            adEventTarget.sendBeacon(beacon);
        }
    }

    /**
     * Forwards the playback position to whichever views currently exist.
     */
    @Override
    public void onPlaybackProgress(int positionMs, int durationMs) {
        if (this.primaryView != null) {
            this.primaryView.customLayout.onPlaybackProgress(positionMs, durationMs);
        }
        if (this.secondaryView != null) {
            this.secondaryView.customLayout.onPlaybackProgress(positionMs, durationMs);
        }
    }

    @Override
    public void onAdClick(CustomLayoutClick action, int movieCurrentPosition) {
        // Dispatch depends on the ordinal order of the click type enum: 1 toggles pause, 2 closes
        // after a click, 3 expands to fullscreen, 4 toggles mute, 5 falls back, 6 closes and 7
        // opens a URL. Other values do nothing.
        switch (action.type.ordinal()) {
            case 1:
                this.adEventTarget.togglePause();
                break;
            case 2:

                if (dismissed.get()) {
                    // すでに dismiss が呼ばれていたので何もしない
                    return;
                }

                // forceFullScreen comes from the settings of the view now shown. The secondary
                // view uses orientation settings, then fullscreen settings; the primary view uses
                // the object config, then playback settings. It is false when neither exists.
                final boolean forceFullScreen;
                if (hasSecondaryView()) {
                    OrientationSettings os = adConfig.orientationSpec.orientation;
                    if (os != null) {
                        forceFullScreen = os.forceFullScreen;
                    } else {
                        FullScreenSettings fullScreenSettings = adConfig.orientationSpec.settings;
                        if (fullScreenSettings != null) {
                            forceFullScreen = fullScreenSettings.forceFullScreen;
                        } else {
                            forceFullScreen = false;
                        }
                    }
                } else {
                    // オブジェクト広告の設定があればそれを、なければ全画面再生の設定を使う
                    FullScreenObjectConfig os = adConfig.customLayoutConfig.objectConfig;
                    if (os != null) {
                        forceFullScreen = os.forceFullScreen;
                    } else {
                        PlaybackFullScreenSettings fullScreenSettings = adConfig.customLayoutConfig.playback;
                        if (fullScreenSettings != null) {
                            forceFullScreen = fullScreenSettings.forceFullScreen;
                        } else {
                            forceFullScreen = false;
                        }
                    }
                }

                scheduleClose(forceFullScreen);
                break;
            case 3:
                // ダイアログが開いていない場合、全画面へ遷移する
                if (this.adEventTarget.fullScreenDialog == null) {
                    this.adEventTarget.showFullScreen(null, movieCurrentPosition);
                }
                break;
            case 4:
                // ユーザー操作（タップ）で音量のミュート設定を切り替える。押すたびmuteとunmuteが切り替わる
                adEventTarget.setSoundEnabledByUser(!adEventTarget.isSoundEnabled());
                break;
            case 5:
                // Ignored after dismissal, because the views have been cleared and the dialog
                // closed.
                if (!this.dismissed.get()) {
                    showFallback();
                }
                break;
            case 6:
                // Before dismissal this closes the fullscreen, which reports the close itself;
                // after dismissal only closeAd is called with the click position.
                if (!this.dismissed.get()) {
                    closeFullscreen();
                } else {
                    adEventTarget.closeAd(movieCurrentPosition);
                }
                break;
            case 7:
                // A click with no URL does nothing.
                if (action.url != null) {
                    adEventTarget.openUrl(action.url);
                }
                break;
            default:
                break;
        }

    }

}
