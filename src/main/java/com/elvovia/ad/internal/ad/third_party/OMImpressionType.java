/*
 * Eight impression types whose ordinals must not shift. Inserting a constant before other would
 * move ordinal 7 onto a different type.
 */
package com.elvovia.ad.internal.ad.third_party;

/**
 * The OMID impression types, in OMID's own order: AdContextFactory maps ordinals 4, 5 and 7 to
 * onePixel, viewable and other, and reports the rest as unsupported.
 */
public enum OMImpressionType {
    definedByJavaScript,
    unspecified,
    loaded,
    beginToRender,
    onePixel,
    viewable,
    audible,
    other
}
