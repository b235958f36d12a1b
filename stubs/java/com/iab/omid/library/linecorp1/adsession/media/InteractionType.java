// Stand-in (tests and example only): OMID user interaction types, found by their string value.
package com.iab.omid.library.linecorp1.adsession.media;

public enum InteractionType {
    CLICK("click");

    private final String value;

    InteractionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
