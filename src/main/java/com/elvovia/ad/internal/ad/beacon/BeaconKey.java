/*
 * Immutable name/value pair whose equality and hash depend on both strings, so it can serve as a
 * map or set key.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

public class BeaconKey {
    @NonNull
    public final String name;

    @NonNull
    public final String value;

    public BeaconKey(@NonNull String name, @NonNull String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconKey)) {
            return false;
        }
        BeaconKey other = (BeaconKey)o;
        return this.name.equals(other.name) && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Same 31-multiplier scheme String uses; overflow simply wraps.
        return  this.name.hashCode() * 31 + this.value.hashCode();
    }
}
