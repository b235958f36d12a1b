// Stand-in (tests and example only): who sends a session's events, found by its string value.
package com.iab.omid.library.linecorp1.adsession;

public enum Owner {
    NATIVE("native"),
    NONE("none");

    private final String value;

    Owner(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
