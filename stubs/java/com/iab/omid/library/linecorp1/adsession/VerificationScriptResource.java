// Stand-in (tests and example only): one verification script of an ad session.
package com.iab.omid.library.linecorp1.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public final String vendorKey;
    public final URL url;
    public final String parameters;

    private VerificationScriptResource(String vendorKey, URL url, String parameters) {
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        }
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL url, String parameters) {
        if (vendorKey == null || vendorKey.isEmpty() || parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Vendor key and parameters must not be empty");
        }
        return new VerificationScriptResource(vendorKey, url, parameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL url) {
        return new VerificationScriptResource(null, url, null);
    }

    @Override
    public String toString() {
        return url + (vendorKey == null ? "" : " (" + vendorKey + ")");
    }
}
