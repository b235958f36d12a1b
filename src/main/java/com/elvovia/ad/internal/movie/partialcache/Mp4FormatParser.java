/*
 * Adds fields for the current audio and video MediaFormat to Mp4Parser; construction only hands
 * the error reporter to the base class.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.ErrorReporter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Mp4FormatParser extends Mp4Parser
        implements
                Parser {
    // Current MediaFormat
    public MediaFormat audioFormat;
    public MediaFormat videoFormat;

    public Mp4FormatParser(ErrorReporter errorInfo) {
        super(errorInfo);
    }
}
