/*
 * Immutable key/value pair naming one ad identifier, set once in the constructor and printed with
 * both parts quoted by toString.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class MoatAdId {

    @NonNull
    public final String key;

    @NonNull
    public final String value;

    public MoatAdId(@NonNull String key, @NonNull String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    @NonNull
    public String toString() {
        return "MoatAdId{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
