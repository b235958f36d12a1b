package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

import java.util.ArrayList;
import java.util.List;

public class LegacyAdConfig {

    // 広告のタイプを表す文字列。
    @NonNull
    public String adType;

    @NonNull
    public Integer durationSeconds;

    @NonNull
    public Integer skipAfterSeconds;

    @Nullable
    public String videoUrl;

    // サムネイル画像URL
    @Nullable
    public String thumbnailUrl;

    /**
     * Starts as an empty list but is nullable, so readers must handle both.
     */
    @Nullable
    public List<Resource> trackers = new ArrayList<>();

    /**
     * Both layout and button configs may be absent, so callers null-check before use.
     */
    @Nullable
    public ClickConfig layoutConfig;
    // 各ボタンの表示と表示形式の設定
    @Nullable
    public ButtonDisplayConfig buttonConfig;

    @NonNull
    public Integer width;

    @NonNull
    public Integer height;
}
