/*
 * The kind of an ad's main creative, where each value equals its ordinal; LegacyAdController posts
 * the image impression callback only for IMAGE.
 */
package com.elvovia.ad;

/**
 * Kind of the ad's main creative. The renderer and the OMID creative type are chosen by ordinal:
 * 1 is a movie, 2 an image.
 */
public enum CreativeType {
    UNKNOWN(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
