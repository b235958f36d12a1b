// Stand-in (tests and example only, never in the library): the OMID library's entry point, under the
// package name OmidReflection looks up. It measures nothing; it keeps the sessions it is given.
package com.iab.omid.library.linecorp1;

import android.content.Context;

import com.iab.omid.library.linecorp1.adsession.AdSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Omid {
    /** Every session created since the class was loaded, oldest first. */
    public static final List<AdSession> SESSIONS = Collections.synchronizedList(new ArrayList<>());

    private static volatile boolean active;

    private Omid() {}

    public static String getVersion() {
        return "1.0.0-standin";
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
