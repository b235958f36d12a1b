/*
 * Holds the settings of one HTML view in public mutable fields: its size, its template text and an
 * optional list of resources.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

import java.util.List;

/**
 * An HTML view: its size in layout units, the HTML template, and the resources the template
 * refers to (cached with the ad).
 */
public class FormatConfigBeacons {
    public int width;
    public int height;
    @NonNull
    public String template;
    /**
     * Nullable, unlike template, so code that walks the list must check for null first.
     */
    @Nullable
    public List<Resource> resources;

    public FormatConfigBeacons(int width, int height, @NonNull String template,
                               @Nullable List<Resource> resources) {
        this.width = width;
        this.height = height;
        this.template = template;
        this.resources = resources;
    }
}
