// Stand-in (tests and example only): OMID impression types, found by their string value.
package com.iab.omid.library.linecorp1.adsession;

public enum ImpressionType {
    ONE_PIXEL("onePixel"),
    VIEWABLE("viewable"),
    OTHER("other");

    private final String value;

    ImpressionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
