/*
 * Holds the screen corner for the close and replay buttons; the constructor starts both at NONE,
 * the not-shown choice.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;

public class PositionConfig {
    // 閉じるボタンの(左上/右上/左下/右下/表示しない) の決定。表示する場合のボタンの位置。
    @NonNull
    public ButtonPosition closeButtonPosition;
    // リプレイボタンの(左上/右上/左下/右下/表示しない) の決定。表示する場合のボタンの位置。
    @NonNull
    public ButtonPosition replayButtonPosition;

    public PositionConfig() {
        closeButtonPosition = replayButtonPosition = ButtonPosition.NONE;
    }
}
