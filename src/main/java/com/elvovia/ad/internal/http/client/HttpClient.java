/*
 * Runs one ranged GET on a new thread per start() call. run builds the Range header and opens the
 * connection through the factory. transfer checks the status and Content-Range and streams the
 * body to the listener in 16384-byte copies. finish maps the outcome onto the end callbacks.
 * cancel only sets a volatile flag, which transfer checks after the status and before each read,
 * so a cancelled request still ends through finish with onAbort.
 */
package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a resource by HTTP Range on its own thread and reports the response to the listener.
 * Accepts 206 with Content-Range, 200 with the whole body and 416; any other status is an error.
 */
public class HttpClient {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    public static final int TIMEOUT_MS = 10000;
    public static final int BUFFER_SIZE = 16384;
    /**
     * Matches a satisfied range such as bytes 0-16383/50000. The groups are first, last and total.
     */
    public static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");
    public static final Pattern UNSATISFIED_RANGE = Pattern.compile("bytes\\s+\\*/(\\d+)");

    @NonNull
    public final Resource resource;
    @NonNull
    public final HttpClientListener listener;
    @NonNull
    public final HttpConnectionFactory factory;
    // set by cancel(); the request thread stops at its next step and ends with onAbort.
    public volatile boolean cancelled;

    public HttpClient(@NonNull Resource resource, @NonNull HttpClientListener listener,
                      @NonNull HttpConnectionFactory factory) {
        this.resource = resource;
        this.listener = listener;
        this.factory = factory;
        this.cancelled = false;
    }

    /**
     * Requests the resource from offset on, at most length bytes (0: no limit), on a new thread.
     */
    public void start(final int offset, final int length) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient.this.run(offset, length);
            }
        }, "HttpClient").start();
    }

    /**
     * Does not block, so it may be called from a listener callback.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public void run(int offset, int length) {
        // Example: offset 1000 and length 500 give bytes=1000-1499. Length 0 gives the open-ended
        // bytes=1000-.
        final String range = "bytes=" + offset + "-" + (length > 0 ? String.valueOf(offset + length - 1) : "");
        // identity: the offsets must count the bytes as stored, not a compressed body.
        final Result<HttpConnection> connectionResult = this.factory.createConnection(
                this.resource.url, "GET", null, range, "identity", TIMEOUT_MS, TIMEOUT_MS);
        // A failed open never reaches transfer, so there is no connection to close, but finish
        // still reports the error.
        if (!connectionResult.success) {
            finish(connectionResult.error);
            return;
        }
        final HttpConnection connection = connectionResult.value;
        AdException error = null;
        try {
            error = transfer(connection);
        } finally {
            // The connection is closed whatever transfer returns, and before any end callback
            // runs.
            connection.close();
        }
        finish(error);
    }

    @Nullable
    public AdException transfer(@NonNull HttpConnection connection) {
        final VoidResult connectResult = connection.connect();
        if (!connectResult.success) {
            return connectResult.error;
        }
        final Result<Integer> statusResult = connection.getResponseCode();
        if (!statusResult.success) {
            return statusResult.error;
        }
        final int status = statusResult.value;
        // A cancel seen here returns no error, and finish turns it into onAbort without
        // onClientError.
        if (this.cancelled) {
            return null;
        }
        final String contentRange = connection.getHeaderField("Content-Range");
        if (status == 206) {
            // A 206 with no Content-Range header, or one not in the first-last/total form, is an
            // error before any body byte reaches the listener.
            final Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange);
            if (m == null || !m.matches()) {
                return new AdException(ErrorCode.HTTP_CLIENT_INVALID_CONTENT_RANGE, "Content-Range: " + contentRange);
            }
            this.listener.onRangeResponse(
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else if (status == 200) {
            this.listener.onRestart();
        } else if (status == 416) {
            final Matcher m = contentRange == null ? null : UNSATISFIED_RANGE.matcher(contentRange);
            if (m == null || !m.matches()) {
                return new AdException(ErrorCode.HTTP_CLIENT_INVALID_CONTENT_RANGE, "Content-Range: " + contentRange);
            }
            // a 416 body is not read: the connection throws on its input stream.
            this.listener.onSizeMismatch(Integer.parseInt(m.group(1)));
            return null;
        } else {
            return new AdException(ErrorCode.HTTP_CLIENT_UNEXPECTED_STATUS_CODE,
                    "status: " + status + ", url: " + this.resource.url);
        }
        final byte[] buffer = new byte[BUFFER_SIZE];
        // The flag is checked before each read, so a cancel stops the loop within one buffer. That
        // includes a cancel the listener makes inside onData.
        while (!this.cancelled) {
            final Result<Integer> readResult = connection.read(buffer);
            if (!readResult.success) {
                return readResult.error;
            }
            final int n = readResult.value;
            // A count of zero or less is the end of the body. It leads to onStop unless a cancel
            // arrived.
            if (n <= 0) {
                break;
            }
            // the listener keeps the array (file writer queue, partial cache), so each call gets its own.
            this.listener.onData(Arrays.copyOf(buffer, n), n);
        }
        return null;
    }

    public void finish(@Nullable AdException error) {
        // Example: a read error without a cancel gives onClientError, then onAbort. An error after
        // a cancel gives only onAbort, and no error with no cancel gives onStop. A listener that
        // cancels inside onClientError still gets onAbort, because any error leads there.
        if (error != null && !this.cancelled) {
            this.listener.onClientError(error);
        }
        if (error != null || this.cancelled) {
            this.listener.onAbort();
        } else {
            this.listener.onStop();
        }
    }
}
