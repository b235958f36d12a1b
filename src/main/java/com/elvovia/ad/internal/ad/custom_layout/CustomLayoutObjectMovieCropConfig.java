/*
 * Immutable integer rectangle (x, y, width, height) used as a movie crop, with value-based equals
 * and hashCode over all four fields.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectMovieCropConfig {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public CustomLayoutObjectMovieCropConfig(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomLayoutObjectMovieCropConfig{");
        sb.append("x=").append(this.x);
        sb.append(", y=").append(this.y);
        sb.append(", width=").append(this.width);
        sb.append(", height=").append(this.height);
        sb.append('}');
        return sb.toString();
    }
    @Override
    public int hashCode() {
        // Folds the fields with multipliers 23, 17 and 13; for x=1, y=2, width=3, height=4 the
        // running value goes 1, 25, 428 and ends at 5568.
        int hash = this.x;
        hash = hash * 23 + this.y;
        hash = hash * 17 + this.width;
        hash = hash * 13 + this.height;
        return hash;
    }
    @Override
    public boolean equals(Object o) {
        // Rejects null and other types through instanceof, then requires all four coordinates to
        // match exactly.
        if (!(o instanceof CustomLayoutObjectMovieCropConfig)) {
            return false;
        }
        CustomLayoutObjectMovieCropConfig other = (CustomLayoutObjectMovieCropConfig)o;
        return (
            other.x == this.x &&
            other.y == this.y &&
            other.width == this.width &&
            other.height == this.height);
    }
}
