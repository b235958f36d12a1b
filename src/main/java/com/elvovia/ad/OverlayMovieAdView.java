/*
 * Shows a movie ad with overlay controls: a close button and a countdown placed by the format's
 * legacy video PositionConfig, and at playback end an optional dialog, web view or overlay view.
 * addOverlayViews builds the controls, notifyResume removes and rebuilds them, and
 * notifyViewThrough removes them and may show the end overlay. updatePlayback refreshes the
 * countdown text each time it runs, before the base update. onClick looks up the format's
 * ClickConfig and, once its delay has passed, pauses, forwards a click or toggles sound through
 * the LegacyAdController.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.OverlayConfig;
import com.elvovia.ad.internal.ad.format_config.ReplayType;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.ad.legacy_config.ClickConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyAdConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyObjectConfig;
import com.elvovia.ad.internal.ad.legacy_config.PositionConfig;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.ControlIcons;
import com.elvovia.ad.internal.view.ViewComponent;

// オーバーレイ付きの動画広告を表示するクラス
public class OverlayMovieAdView extends MovieAdView implements View.OnClickListener {
    // 自分のクラスの名前を表す文字列
    public static final String TAG = OverlayMovieAdView.class.getName();
    // ViewをAttachするレイアウトのコンテナ
    public final FrameLayout frameLayout;
    // ViewとControllerのやりとりインタフェース
    @NonNull
    public final LegacyAdController adController;
    // Viewのサイズ, 再生アスペクト比などの情報を含む
    public final AdSizeInfo viewConfig;
    // イメージキャッシュ
    @NonNull
    public final ImageCache cache;
    // クローズボタン
    @Nullable
    public ImageView closeButton;
    // カウントダウン数字
    @Nullable
    public TextView countdownView;

    /**
     * Passes true as the last argument to MovieAdView. The image cache comes from the loaded ad's
     * cache session and is handed on to AdOverlayView overlays.
     */
    public OverlayMovieAdView(@NonNull final Context applicationContext,
                   @NonNull final AdContext sdkContext,
                   @NonNull final LoadedAd ad,
                   @NonNull final AdSizeInfo viewConfig,
                   @NonNull final FrameLayout frameLayout,
                   @NonNull final LegacyAdController controller) {
        // The same controller and size info given to super are also kept in adController and
        // this.viewConfig, which the overlays built in notifyViewThrough receive.
        super(applicationContext, sdkContext, ad, controller, viewConfig, true);
        this.frameLayout = frameLayout;
        this.adController = controller;
        this.viewConfig = viewConfig;
        this.cache = ad.cacheSession;
    }

    // 動画広告上のいずれかのボタンがタップされた際に呼ばれる
    @Override
    public void onClick(View v) {
        // Any failure in the click path is reported through RemoteLogger and is not thrown into
        // the view's click dispatch.
        try {
            // The format config is fetched on every tap; without one, the tap is ignored.
            final FormatConfig adFormatConfig = adController.getAdFormatConfig();
            if (null == adFormatConfig) return;
            // The position is read once and used both for the delay check and for the reported
            // click.
            final int elapsedMs = moviePlayer.getCurrentPosition();
            final ClickConfig clickConfig;
            // 広告フォーマットごとのクリック設定を取得する
            switch (adContext.request.format.ordinal()) {
                // Only format ordinals 2 and 4 carry a click config. Taps on every other format
                // are ignored.
                case 4: {
                    // Ordinal 4 reads its click config from the legacy object; a missing legacy
                    // object ends the tap.
                    LegacyObjectConfig legacyObjectConfig = adFormatConfig.legacyObject;
                    if (null == legacyObjectConfig) return;
                    clickConfig = legacyObjectConfig.clickConfig;
                    break;
                }
                case 2: {
                    // Ordinal 2 reads its click config from the legacy condition; a missing legacy
                    // condition ends the tap.
                    LegacyAdConfig legacyAdConfig = adFormatConfig.legacyCondition;
                    if (null == legacyAdConfig) return;
                    clickConfig = legacyAdConfig.clickConfig;
                    break;
                }
                default:
                    return;
            }
            // A format config whose holder has no click config also ignores the tap.
            if (null == clickConfig) return;
            // Taps before delayMs of playback are dropped. For example, with delayMs 3000, a tap
            // at 2500 ms does nothing.
            if (elapsedMs < clickConfig.delayMs) return;
            // クリック時の動作
            switch (clickConfig.action.ordinal()) {
                // Action ordinals other than 1, 2 and 4 have no effect.
                case 1:
                    togglePause();
                    break;
                case 2:
                    adController.handleClick(elapsedMs);
                    break;
                case 4:
                    // ミュートのオンオフを切替える
                    adController.setSoundEnabled(!adController.soundEnabled.get());
                    break;
            }
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }

    // 再生再開の通知が来た場合の処理
    @Override
    public void notifyResume(int positionMs) {
        // Viewを再生位置更新中の状態に戻す
        ViewUtils.removeFromParent(closeButton);
        // Both views are removed and nulled first. addOverlayViews then finds them absent and
        // builds fresh ones.
        closeButton = null;
        // Clearing the field as well as detaching the view is what makes addOverlayViews treat the
        // countdown as absent and create a new one.
        ViewUtils.removeFromParent(countdownView);
        countdownView = null;
        // addOverlayViews reads the format config again, so a config without legacyVideo leaves no
        // controls after the resume.
        addOverlayViews();
        // 再生再開を通知する
        eventListener.onPlaybackResume(positionMs);
    }

    /**
     * Updates the countdown text before running the base class update.
     */
    @Override
    public void updatePlayback() {
        // 残り秒数のTextViewがある場合は値を更新する
        final int elapsed = moviePlayer.getCurrentPosition();
        // 動画の長さが取れない場合は何もしない
        try {
            // getLength may throw IllegalStateException. The countdown is then left as it was, but
            // the base update still runs.
            final int remainingTime = moviePlayer.getDuration() - elapsed;
            // The field is read once, so the null check and setText act on the same view.
            final TextView countdown = countdownView;
            // Without a countdown view the text update is skipped, but the duration is still read
            // and super.updatePlayback still runs.
            if (null != countdown) {
                // The countdown stays blank while more than 5000 ms remain.
                if (remainingTime > 5000) {
                    // Exactly 5000 ms is not above the limit, so it takes the other branch and
                    // shows 6.
                    countdown.setText("");
                } else {
                    // Whole seconds plus one. For example, 4200 ms gives 5, 800 ms gives 1 and
                    // exactly 3000 ms gives 4.
                    final int sec = remainingTime / 1000 + 1;
                    // Concatenation with the empty string gives the decimal text. Integer division
                    // rounds toward zero, so -500 ms still shows 1 and -1500 ms shows 0.
                    countdown.setText("" + sec);
                }
            }
        } catch (IllegalStateException ignored) {
        }
        super.updatePlayback();
    }

    // 再生完了のイベントを処理する
    @Override
    public void notifyViewThrough(int positionMs) {
        // Viewを再生終了後の状態にする
        ViewUtils.removeFromParent(closeButton);
        // The close button and countdown are cleared so that only the end-of-playback overlay, if
        // any, is shown.
        closeButton = null;
        ViewUtils.removeFromParent(countdownView);
        countdownView = null;
        // Stays null unless the config, playbackEnd, a non-replay type, a listed format, a listed
        // button type and its sub-config are all present.
        ViewComponent overlay = null;
        // リプレイ設定でなく、ボタンの設定がある場合はオーバーレイを出す
        final FormatConfig adFormatConfig = adController.getAdFormatConfig();
        // Both replay types skip the overlay. Otherwise it is chosen by buttonType, and only for
        // format ordinals 2, 3 and 4.
        if (null != adFormatConfig && null != adFormatConfig.playbackEnd &&
                adFormatConfig.playbackEnd.replayType != ReplayType.REPLAY_WITH_BEACON &&
                adFormatConfig.playbackEnd.replayType != ReplayType.REPLAY_WITHOUT_BEACON) {
            switch (adContext.request.format.ordinal()) {
                case 2:
                case 3:
                case 4: {
                    // Button type 1 builds a dialog, 2 a web view and 3 an overlay view. A missing
                    // sub-config leaves overlay null.
                    switch (adFormatConfig.playbackEnd.buttonType.ordinal()) {
                        case 1:
                            if (null == adFormatConfig.playbackEnd.dialogConfig) {
                                break;
                            }
                            // Unlike the web view and overlay view, the dialog gets neither
                            // frameLayout nor the size info.
                            overlay = new InstallConfirmDialog(context, this, adController, adFormatConfig.playbackEnd.dialogConfig);
                            break;
                        case 2:
                            if (null == adFormatConfig.playbackEnd.html) {
                                break;
                            }
                            overlay = new WebAdView(context, adContext, viewConfig, this, frameLayout, adController, adFormatConfig.playbackEnd.html);
                            break;
                        case 3: {
                            OverlayConfig overlayConfig = adFormatConfig.playbackEnd.overlayConfig;
                            if (null == overlayConfig) break;
                            // Case 3 has no break, but it is the last case, so control leaves the
                            // inner switch here. A case added after it would be reached by
                            // fall-through.
                            overlay = new AdOverlayView(context, adContext, viewConfig, this, frameLayout, adController, overlayConfig, cache);
                        }
                    }
                    // This break leaves the outer format switch once the button type has been
                    // handled.
                    break;
                }
            }
        }
        // The controller is given the overlay before it is built and shown. With no overlay, only
        // the duration is reported.
        if (null != overlay) {
            adController.overlayView = overlay;
            overlay.buildDialog();
            overlay.showDialog();
        }
        // 再生完了を通知する
        eventListener.onViewThrough(positionMs);
    }

    // 動画オーバーレイをviewに追加する
    public final void addOverlayViews() {
        // One slot counter per ButtonPosition value, so buttons sharing a position get successive
        // slots. ButtonPosition.value must be 0 to 4.
        final int[] idx = new int[]{0, 0, 0, 0, 0};
        // With no format config or no legacyVideo layout, no controls are added at all.
        final FormatConfig adFormatConfig = adController.getAdFormatConfig();
        if (null == adFormatConfig) return;
        if (null == adFormatConfig.legacyVideo) return;
        final PositionConfig layout = adFormatConfig.legacyVideo;
        // One tenth of the shorter side of the movie unit area. For example, 640x360 gives 36.
        final int unitSize = Math.min(viewConfig.movieUnitArea.width, viewConfig.movieUnitArea.height) / 10;
        // Buttons are placed against movieSize, while their size comes from movieUnitArea. For
        // example, a 640x360 unit area with a 1280x720 movie gives 36 px buttons placed within
        // 1280x720.
        final int videoWidth = viewConfig.movieSize.width;
        final int videoHeight = viewConfig.movieSize.height;
        // A view is created only when none exists or the old one is detached, so repeated calls
        // don't stack duplicates.
        if (layout.closeButtonPosition != ButtonPosition.NONE &&
                (null == closeButton || closeButton.getParent() == null)) {
            // The local shadows the field. The field is assigned before the view is added, so
            // later calls see it.
            ImageView closeButton = new ImageView(context);
            closeButton.setImageBitmap(ControlIcons.closeIcon);
            this.closeButton = closeButton;
            ButtonPosition closeButtonPosition = layout.closeButtonPosition;
            // idx[...]++ passes the current slot and then advances it. If the countdown shares
            // this position, it takes the next slot: at TOP_RIGHT with width 640 and unit 36, the
            // close button starts at 604 and the countdown at 568.
            addView(closeButton, OverlayFactory.createButtonLayoutParams(closeButtonPosition, unitSize, idx[closeButtonPosition.value]++, videoWidth, videoHeight));
        }
        // The countdown takes the replay button position.
        if (layout.replayButtonPosition != ButtonPosition.NONE &&
                (null == countdownView || countdownView.getParent() == null)) {
            // The text size is 90% of a tenth of the shorter movie side. For example, 1280x720
            // gives 72, then 64 px.
            int fontsize = Math.min(videoWidth, videoHeight) / 10;
            TextView countdownView = new TextView(context);
            countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize * 9 / 10);
            countdownView.setTextColor(Color.WHITE);
            countdownView.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);
            countdownView.setGravity(Gravity.CENTER);
            // Dropping the font's extra top and bottom padding lets the centred digits sit in the
            // middle of the square.
            countdownView.setIncludeFontPadding(false);
            this.countdownView = countdownView;
            ButtonPosition replayButtonPosition = layout.replayButtonPosition;
            // This uses the same counter as the close button, so both controls can share one
            // corner without overlapping.
            addView(countdownView, OverlayFactory.createButtonLayoutParams(replayButtonPosition, unitSize, idx[replayButtonPosition.value]++, videoWidth, videoHeight));
        }
    }
}
