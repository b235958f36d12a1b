/*
 * Immutable wrapper holding an optional crop configuration for a movie element.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.Nullable;

public class CustomLayoutObjectMovie {
    /**
     * Null means no crop config was supplied; toString then prints cropConfig=null.
     */
    @Nullable
    public final CustomLayoutObjectMovieCropConfig cropConfig;
    public CustomLayoutObjectMovie(@Nullable CustomLayoutObjectMovieCropConfig cropConfig) {
        this.cropConfig = cropConfig;
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomLayoutObjectMovie{");
        sb.append("cropConfig=").append(this.cropConfig);
        sb.append('}');
        return sb.toString();
    }
}
