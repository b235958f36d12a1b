/*
 * Pairs a slot name with a format id. id is a boxed Integer, so comparing it with another Integer
 * needs equals rather than ==.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

/**
 * One format the ad can be shown in: the slot name, and the id of its FormatConfig (matched
 * against FormatConfig.formatId).
 */
public class AdOption {
    @NonNull
    public final String name;
    @NonNull
    public final Integer id;

    public AdOption(@NonNull String name, @NonNull Integer id) {
        this.name = name;
        this.id = id;
    }
}
