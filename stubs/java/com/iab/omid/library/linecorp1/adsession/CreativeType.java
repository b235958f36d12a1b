// Stand-in (tests and example only): OMID creative types, found by their string value.
package com.iab.omid.library.linecorp1.adsession;

public enum CreativeType {
    NATIVE_DISPLAY("nativeDisplay"),
    VIDEO("video");

    private final String value;

    CreativeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
