package com.elvovia.ad.internal.movie.partialcache;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.ErrorReporter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PartialCacheWithFormats extends PartialCacheState
        implements
                Parser {
    // Current MediaFormat
    public MediaFormat audioFormat;
    public MediaFormat videoFormat;

    public PartialCacheWithFormats(ErrorReporter errorInfo) {
        super(errorInfo);
    }
}
