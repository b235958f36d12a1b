// Stand-in (tests and example only): why a view covering the ad is not counted against it.
package com.iab.omid.library.linecorp1.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
