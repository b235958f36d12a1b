/*
 * Four purposes. A constant added after OTHER would get ordinal 4, outside the mapped range of 0
 * to 3.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Why a layout element covers the ad. CustomLayout maps the ordinals 0-3 to OMID's friendly
 * obstruction purposes, so the order is fixed.
 */
public enum ObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
