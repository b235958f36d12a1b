/*
 * Two modes that carry no data beyond their name and ordinal. OM_COMPATIBLE_MODE is ordinal 1.
 */
package com.elvovia.ad.internal.ad.format_config;

/**
 * In OM_COMPATIBLE_MODE the custom layout registers its overlay views with OMID as friendly
 * obstructions.
 */
public enum OmidMode {
    FIVE_DEFAULT_MODE,
    OM_COMPATIBLE_MODE
}
