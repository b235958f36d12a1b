/*
 * Immutable holder of a single SoundSetting, with a shared DEFAULT instance set to UNSPECIFIED.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.SoundSetting;

/**
 * 動画再生時の音声設定を表す。
 */
public class SoundState {
    @NonNull
    public static final SoundState DEFAULT = new SoundState(SoundSetting.UNSPECIFIED);

    @NonNull
    public final SoundSetting soundSetting;

    public SoundState(@NonNull SoundSetting soundSetting) {
        this.soundSetting = soundSetting;
    }

    @Override
    @NonNull
    public String toString() {
        // The output is the label soundEnabled, the setting's toString and a trailing newline.
        return "soundEnabled:" +
                this.soundSetting.toString() +
                "\n";
    }
}
