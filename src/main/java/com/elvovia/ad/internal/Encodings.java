/*
 * One shared UTF-8 Charset, looked up by name once when the class loads.
 */
package com.elvovia.ad.internal;

import java.nio.charset.Charset;

public class Encodings {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
