/*
 * Mutable description of a legacy ad: an HTML template, movie coordinates, width and height,
 * optional texts, tracker resources, and optional click and button settings.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

import java.util.ArrayList;
import java.util.List;

public class LegacyAdConfig {

    // 広告のHTMLテンプレート。
    @NonNull
    public String htmlTemplate;

    @NonNull
    public Integer movieX;

    @NonNull
    public Integer movieY;

    @Nullable
    public String descriptionText;

    // ボタンの文言
    @Nullable
    public String buttonText;

    /**
     * Starts as an empty list rather than null, so an object that never sets it still iterates as
     * zero trackers.
     */
    @Nullable
    public List<Resource> trackers = new ArrayList<>();

    /**
     * Both click and button configs may be absent, so callers null-check before use.
     */
    @Nullable
    public ClickConfig clickConfig;
    // 各ボタンの表示と表示形式の設定
    @Nullable
    public ButtonDisplayConfig buttonConfig;

    @NonNull
    public Integer width;

    @NonNull
    public Integer height;
}
