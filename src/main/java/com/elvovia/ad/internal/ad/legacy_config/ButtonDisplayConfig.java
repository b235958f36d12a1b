/*
 * Holds when the close, replay and call-to-action buttons appear, plus the ad's margins as
 * fractions of screen size.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;

public class ButtonDisplayConfig {
    // 閉じるボタンのタイプ
    @NonNull
    public ShowButtonType closeButtonType;

    // リプレイボタンの表示タイミング
    @NonNull
    public ShowButtonType replayButtonType;

    // CTAボタンの表示タイミング
    @NonNull
    public ShowButtonType ctaButtonType;

    // FullScreenAdViewの上端と広告の上端間のマージンの画面の縦サイズに対する割合を指定する
    @NonNull
    public Double topMargin;
    // FullScreenAdViewの横端と広告の横端間のマージンの画面の横サイズに対する割合を指定する
    @NonNull
    public Double sideMargin;
    // FullScreenAdViewの下端と広告の下端間のマージンの画面の縦サイズに対する割合を指定する
    @NonNull
    public Double bottomMargin;

    /**
     * Defaults hide all three buttons and give every margin the same ratio; on a screen 1280 tall,
     * the top and bottom margins come to 120 each.
     */
    public ButtonDisplayConfig() {
        closeButtonType = ShowButtonType.NONE;
        replayButtonType = ShowButtonType.NONE;
        ctaButtonType = ShowButtonType.NONE;
        topMargin = sideMargin = bottomMargin = .09375;
    }
}
