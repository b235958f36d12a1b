/*
 * Two start points for tracking: Impression is ordinal 0 and OnLoad is 1.
 */
package com.elvovia.ad.internal.ad.third_party;

/**
 * When Moat tracking of an ad starts: at its impression, or as soon as its view is attached.
 */
public enum MoatTrackingStartTiming {
    Impression,
    OnLoad
}
