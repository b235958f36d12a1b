/*
 * Defines the host's callbacks for one ad and the public error codes. LegacyAdController posts
 * each callback as a Runnable on its dispatcher's handler; it sends onFiveAdImpressionImage only
 * for image creatives, and it sends onFiveAdClick before or after the link opens depending on the
 * notifyClickFirst flag.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

/**
 * Callbacks of one ad to the host app. They are posted to the main thread in the order the events
 * happen; ad is the object the host app created.
 */
public interface FiveAdListener {
    /**
     * Public error code. toInt is the number the host app and the servers see.
     */
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        NO_FILL(3),
        STORAGE_ERROR(4),
        INTERNAL_ERROR(5),
        INVALID_STATE(6),
        BAD_SLOT_ID(7),
        SUPPRESSED(8),
        CONTENT_UNAVAILABLE(9),
        PLAYER_ERROR(10);

        /**
         * Private, so toInt is the only way to read the number; the codes run from 1 to 10 in
         * declaration order.
         */
        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    void onFiveAdLoad(@NonNull FiveAdInterface ad);

    void onFiveAdError(@NonNull FiveAdInterface ad, @NonNull ErrorCode errorCode);

    void onFiveAdClick(@NonNull FiveAdInterface ad);

    void onFiveAdClose(@NonNull FiveAdInterface ad);

    void onFiveAdStart(@NonNull FiveAdInterface ad);

    void onFiveAdPause(@NonNull FiveAdInterface ad);

    void onFiveAdResume(@NonNull FiveAdInterface ad);

    void onFiveAdViewThrough(@NonNull FiveAdInterface ad);

    void onFiveAdReplay(@NonNull FiveAdInterface ad);

    void onFiveAdImpressionImage(@NonNull FiveAdInterface ad);

    void onFiveAdStall(@NonNull FiveAdInterface ad);

    void onFiveAdRecover(@NonNull FiveAdInterface ad);
}
