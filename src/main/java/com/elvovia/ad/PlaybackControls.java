/*
 * Builds a horizontal video control bar for a full-screen ad, containing optional action buttons,
 * the elapsed time, a 0–100 seek bar, the total time and optional option buttons, all on a rounded
 * background. Button and bar sizes come from the screen width and orientation, with a minimum size
 * reserved when the ad is skippable. Seek gestures are buffered in the shared seeking flag and in
 * pendingProgress, then reported once to the SeekListener when the touch ends. Button clicks and
 * icon choice read state from the FullscreenAdController, and each created button is recorded in
 * iconViews together with its type.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.ad.fullscreen.ControlType;
import com.elvovia.ad.internal.ad.fullscreen.ElementRect;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAd;
import com.elvovia.ad.internal.ad.fullscreen.VideoControlType;
import com.elvovia.ad.internal.view.ControlIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * 動画再生コントロールの UI。
 * 再生ボタン、シーク機能、音声ボタンを含む。
 */
public class PlaybackControls extends FrameLayout {
    public final FullscreenAdController player;
    public final SeekBar seekBar;
    public final TextView timeText;
    public final Context context;
    public final Bitmap pauseBitmap;
    public final Bitmap playBitmap;
    public final Bitmap replayBitmap;
    public final Bitmap soundOnBitmap;
    public final Bitmap soundOffBitmap;
    /**
     * Read once at construction; it is final, so the seek bar scale and the total-time label keep
     * this value.
     */
    public final int duration;
    /**
     * Screen-fraction box for the bar. After construction, top (in portrait) or height (in
     * landscape) holds the ratio that is actually applied.
     */
    public final ElementRect sizeRatios;
    /**
     * True between a user-driven progress change and the end of that touch; the seek listener
     * writes it.
     */
    public boolean seeking;
    // 作成したボタンの種別とビューの組を保持する。
    public final List<Pair<Object, ImageView>> iconViews = new ArrayList<>();

    /**
     * シーク機能のリスナー。
     */
    public interface SeekListener {
        /**
         * byUser is true only when the touch changed progress through user input while
         * config.isEnabled was set.
         */
        void onSeek(SeekBar seekBar, int progress, boolean byUser);
    }

    /**
     * コンストラクタ。
     * @param context Context
     * @param player シーク対象のプレイヤー
     * @param deviceInfo デバイス情報
     * @param config コントロールの設定
     * @param listener シークイベントを受け取る SeekListener
     */
    public PlaybackControls(Context context, final FullscreenAdController player,
                            DeviceInfoProvider deviceInfo,
                            final FullScreenAd config,
                            final SeekListener listener) {
        super(context);
        this.context = context;
        this.player = player;
        this.duration = player.getDuration();
        int position = player.getPosition();
        // Skippable ads use the alternate icon set. Other ads take pause and play from the
        // platform drawables and take the remaining icons from ControlIcons.
        if (config.isSkippable) {
            this.pauseBitmap = ControlIcons.altPauseIcon;
            this.playBitmap = ControlIcons.altPlayIcon;
            this.replayBitmap = ControlIcons.altReplayIcon;
            this.soundOnBitmap = ControlIcons.altSoundOnIcon;
            this.soundOffBitmap = ControlIcons.altSoundOffIcon;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
            this.replayBitmap = ControlIcons.replayIcon;
            this.soundOnBitmap = ControlIcons.soundOnIcon;
            this.soundOffBitmap = ControlIcons.soundOffIcon;
        }
        SeekBar seekBar = new SeekBar(context);
        this.seekBar = seekBar;
        // Progress is a percentage of duration, not milliseconds, and the listener receives this
        // 0–100 value.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ユーザー操作中のシーク位置
            public int pendingProgress;

            /**
             * シークバーの位置が変更された場合に呼び出される。
             * @param seekBar シークバー
             * @param progress シークバーの位置
             * @param fromUser ユーザーの操作による変更かどうか
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Changes made while config.isEnabled is false, or made programmatically, are
                    // ignored and leave seeking unchanged.
                    if (config.isEnabled && fromUser) {
                        seeking = true;
                        pendingProgress = progress;
                    }
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                }
            }

            /**
             * 早送り・巻き戻しのタッチイベントが取得された時に呼ばれる。
             * @param seekBar シークバー
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // 既存のアニメーションを強制キャンセル
                    Animation animation = PlaybackControls.this.getAnimation();
                    if (animation != null) {
                        animation.setAnimationListener(null);
                        animation.cancel();
                    }
                    PlaybackControls.this.clearAnimation();
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                }
            }

            /**
             * 早送り・巻き戻し中のタッチイベントが完了した場合に呼ばれ、シーク位置が確定する。
             * @param seekBar シークバー
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // シーク中であれば保持しておいた位置を使う
                    int progress = seeking ? pendingProgress : seekBar.getProgress();
                    boolean byUser = seeking;
                    // Reset before the callback, so the next touch starts clean even if onSeek
                    // throws.
                    seeking = false;

                    listener.onSeek(seekBar, progress, byUser);
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                }
            }
        });

        // Example: a position of 15000 ms with a duration of 60000 ms gives 100 * 15000 / 60000 =
        // 25. Multiplying first keeps integer precision, and duration must be non-zero here.
        int progress = seekBar.getMax() * position / duration;
        seekBar.setProgress(progress);

        // 再生時間
        final TextView timeText = new TextView(context);
        this.timeText = timeText;
        // The elapsed label starts at the position read at construction, formatted as mm:ss.
        timeText.setText(formatTime(position));
        timeText.setTextColor(Color.WHITE);
        timeText.setGravity(Gravity.CENTER);
        timeText.setSingleLine(true);

        // 総再生時間
        final TextView durationText = new TextView(context);
        durationText.setText(formatTime(duration));
        durationText.setTextColor(Color.WHITE);
        durationText.setGravity(Gravity.CENTER);
        durationText.setSingleLine(true);

        // Initial fractions: left and width (0.9) act as the bar-width ratio, while top and height
        // act as height-to-width ratios for portrait and landscape respectively.
        sizeRatios = new ElementRect();
        sizeRatios.left = 0.9;
        sizeRatios.top = 0.111;
        sizeRatios.width = 0.9;
        sizeRatios.height = 0.0625;
        Orientation orientation = deviceInfo.getOrientation();
        int screenWidth = deviceInfo.getScreenWidth();
        deviceInfo.getScreenHeight();
        // isSkippable のときは 48dp の 10/9 を最小サイズとして確保する
        int minButtonSize = config.isSkippable ? deviceInfo.dpToPx(48) : 0;
        // Example: if dpToPx(48) returns 144, reserved is 144 * 10 / 9 = 160. When the ad is not
        // skippable, reserved is 0 and sets no minimum.
        int reserved = minButtonSize * 10 / 9;
        int shorterEdge;
        int buttonEdge;

        // Portrait example with screenWidth 1080 and reserved 0: shorterEdge = max(drawable
        // minimum height, (int)(1080 * 0.9 * 0.111) = 107), and buttonEdge = 972 / 10 = 97. top is
        // then recomputed as shorterEdge / 972, so it matches the clamped size.
        if (orientation == Orientation.PORTRAIT) {
            shorterEdge = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(), (int) (screenWidth * sizeRatios.left * sizeRatios.top)), reserved);
            buttonEdge = Math.max((int) (screenWidth * sizeRatios.left) / 10, reserved);
            sizeRatios.top = shorterEdge / (sizeRatios.left * screenWidth);
        } else {
            // Landscape uses width and height instead. With screenWidth 1920, the bar height is
            // (int)(1920 * 0.9 * 0.0625) = 108 and buttonEdge is 1728 / 10 = 172; height is then
            // rewritten from the clamped shorterEdge.
            shorterEdge = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(), (int) (screenWidth * sizeRatios.width * sizeRatios.height)), reserved);
            buttonEdge = Math.max((int) (screenWidth * sizeRatios.width) / 10, reserved);
            sizeRatios.height = shorterEdge / (sizeRatios.width * screenWidth);
        }

        // action系の要素群
        LinearLayout actions = null;
        // 各要素のビューを生成、コンテナに追加
        if (config.actions != null && config.actions.size() > 0) {
            actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < config.actions.size(); i++) {
                VideoControlType a = config.actions.get(i);
                ImageView v = createItemView(a);
                // Types with no view (an unknown ordinal or no icon) are skipped and not added to
                // iconViews.
                if (v == null) continue;
                iconViews.add(Pair.<Object, ImageView>create(a, v));
                // Each button is 9/10 of buttonEdge with a 1/20 margin on each side, so it fills
                // about one buttonEdge. For example, a buttonEdge of 97 gives 87 px plus 4 px
                // margins, 95 in total after truncation.
                int w = buttonEdge * 9 / 10;
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(w, w);
                int margin = buttonEdge / 20;
                buttonLayoutParams.setMargins(margin, margin, margin, margin);
                actions.addView(v, buttonLayoutParams);
            }
        }

        // シークバーなどとの高さ調整
        int toolbarHeight = shorterEdge;

        int seekHeight = shorterEdge;
        // getThumb exists only from API 16, so older versions keep shorterEdge as the seek bar
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // シークバーの高さをつまみの高さに合わせる
            seekHeight = seekBar.getThumb().getIntrinsicHeight();
        }

        // オプション系の要素群
        LinearLayout options = null;
        // 各要素のビューを生成、コンテナに追加
        if (config.buttons != null && config.buttons.size() > 0) {
            options = new LinearLayout(this.context);
            options.setOrientation(LinearLayout.HORIZONTAL);
            options.setGravity(Gravity.CENTER_VERTICAL);
            // The loop runs from last to first, so the options appear left to right in the reverse
            // of config.buttons order.
            for (int i = config.buttons.size() - 1; i >= 0; i--) {
                ControlType a = config.buttons.get(i);
                ImageView v = createItemView(a);
                if (v == null) continue;
                iconViews.add(Pair.<Object, ImageView>create(a, v));
                int w = buttonEdge * 9 / 10;
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(w, w);
                int margin = buttonEdge / 20;
                buttonLayoutParams.setMargins(margin, margin, margin, margin);
                options.addView(v, buttonLayoutParams);
            }
        }

        // 最外部のビュー
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);

        if (actions != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            content.addView(actions, lp);
        }
        {
            // 再生時間表示部分
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    toolbarHeight);
            content.addView(timeText, lp);
        }
        {
            // シークバー
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    seekHeight,
                    1.0f);
            content.addView(seekBar, lp);
        }
        {
            // 総再生時間表示部分
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    toolbarHeight);
            content.addView(durationText, lp);
        }
        if (options != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            content.addView(options, lp);
        }
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            this.addView(content, lp);
        }

        // The rounded drawable in config.backgroundColorArgb is applied to this frame rather than
        // to content.
        ViewUtils.setBackgroundCompat(this, ViewUtils.createRoundedDrawable(ViewUtils.parseColor(config.backgroundColorArgb)));
    }

    // 左側のボタン種別に対応するビューを作成して返す。
    @Nullable
    public final ImageView createItemView(VideoControlType a) {
        // Ordinal 0 builds the pause/resume button and ordinal 1 the sound toggle. Any other
        // ordinal returns null, and the caller skips it.
        switch (a.ordinal()) {
            case 0:
                return createPauseResumeView();
            case 1:
                return createSoundToggleView();
        }
        return null;
    }

    // 右側のボタン種別に対応するビューを作成して返す。
    @Nullable
    public final ImageView createItemView(ControlType a) {
        // Uses the same ordinal mapping as the VideoControlType overload, applied to the
        // right-hand option types.
        switch (a.ordinal()) {
            case 0:
                return createPauseResumeView();
            case 1:
                return createSoundToggleView();
        }
        return null;
    }

    @Nullable
    public final ImageView createPauseResumeView() {
        // The icon is chosen from the player state at creation time; if no bitmap applies, no view
        // is made.
        Bitmap bitmap = selectIcon(VideoControlType.PAUSE_RESUME);
        if (bitmap == null) {
            return null;
        }
        final ImageView view = new ImageView(this.context);
        view.setImageBitmap(bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While a secondary view is shown, the click shows the fallback; otherwise it
                    // toggles the pause.
                    if (player.hasSecondaryView()) {
                        player.showFallback();
                    } else {
                        player.adEventTarget.togglePause();
                    }
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                }
            }
        });
        return view;
    }

    @Nullable
    public final ImageView createSoundToggleView() {
        // The view starts with the on or off icon that matches the current sound setting.
        Bitmap bitmap = selectIcon(VideoControlType.TOGGLE_SOUND);
        if (bitmap == null) {
            return null;
        }
        final ImageView view = new ImageView(this.context);
        view.setImageBitmap(bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the current setting and writes its inverse, so each click flips the
                    // sound once.
                    boolean shouldEnableSound = !player.adEventTarget.isSoundEnabled();
                    player.adEventTarget.setSoundEnabled(shouldEnableSound);
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                }
            }
        });
        return view;
    }

    // ミリ秒を分と秒に分けて表示する
    public final String formatTime(int milliseconds) {
        // Example: 125000 ms gives minute 2 and second (125000 - 120000) / 1000 = 5, shown as
        // 02:05. Any remainder under a second is dropped, and 100 or more minutes print three
        // digits.
        int minute = milliseconds / 1000 / 60;
        int second = (milliseconds - minute * 1000 * 60) / 1000;
        return String.format("%02d:%02d", minute, second);
    }

    // 引数のkeyに合わせて適切な画像を返す。見つからなければnullを返す。
    @Nullable
    public final Bitmap selectIcon(Object key) {
        // The replay icon wins over pause when a secondary view is shown, even if the player
        // reports playing; play is the fallback.
        Bitmap playPauseIcon = this.playBitmap;
        if (player.hasSecondaryView()) {
            playPauseIcon = this.replayBitmap;
        } else if (player.adPlayer.isPlaying()) {
            playPauseIcon = this.pauseBitmap;
        }
        Bitmap soundOnOffIcon = this.soundOnBitmap;
        if (!player.adEventTarget.isSoundEnabled()) {
            soundOnOffIcon = this.soundOffBitmap;
        }
        // Both type families map ordinal 0 to the play/pause icon and ordinal 1 to the sound icon.
        // Any other key, including null, returns null.
        if (key instanceof VideoControlType) {
            switch (((VideoControlType) key).ordinal()) {
                case 0:
                    return playPauseIcon;
                case 1:
                    return soundOnOffIcon;
            }
        }
        if (key instanceof ControlType) {
            switch (((ControlType) key).ordinal()) {
                case 0:
                    return playPauseIcon;
                case 1:
                    return soundOnOffIcon;
            }
        }
        return null;
    }
}
