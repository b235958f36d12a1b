/*
 * Five playback phases that an element's visibility can be tied to, in fixed declaration order.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Part of the playback a layout element is shown in; see CustomLayout.checkAdCondition.
 */
public enum TimeRangeType {
    IMPRESSION,
    PLAY_START,
    PLAY_END,
    PLAY_ONLY,
    PLAY_AFTER_START
}
