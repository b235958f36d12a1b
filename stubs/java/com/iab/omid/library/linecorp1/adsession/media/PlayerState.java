// Stand-in (tests and example only): OMID player states, found by their string value.
package com.iab.omid.library.linecorp1.adsession.media;

public enum PlayerState {
    COLLAPSED("collapsed"),
    EXPANDED("expanded");

    private final String value;

    PlayerState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
