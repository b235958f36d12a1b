/*
 * Three end-of-movie behaviors. NONE is ordinal 0 and is the default in FormatConfigLayout.
 */
package com.elvovia.ad.internal.ad.format_config;

/**
 * What happens when the movie ends: nothing, or a replay with or without the replay beacon. The
 * controllers switch on the ordinal, so the order is fixed.
 */
public enum ReplayType {
    NONE,
    REPLAY_WITH_BEACON,
    REPLAY_WITHOUT_BEACON
}
