/*
 * Key and value string pair compared by value. equals matches two attributes when their keys are
 * equal or both null, and their values are equal or both null. hashCode computes key hash times 31
 * plus value hash, counting null as 0, so equal pairs always hash alike; two nulls give 0.
 */
package com.elvovia.ad.internal.media_user_attribute;

public class MediaUserAttribute {
    public final String key;
    public final String value;

    public MediaUserAttribute(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof MediaUserAttribute)) return false;
        MediaUserAttribute other = (MediaUserAttribute) o;
        if (key == null && other.key != null) return false;
        if (key != null && !key.equals(other.key)) return false;
        if (value == null && other.value != null) return false;
        if (value != null && !value.equals(other.value)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (key != null ? key.hashCode() : 0) * 31
                + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MediaUserAttribute{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
