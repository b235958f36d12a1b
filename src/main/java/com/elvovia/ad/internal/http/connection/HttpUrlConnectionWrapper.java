/*
 * adapts an HttpURLConnection to the HttpConnection interface, turning thrown exceptions into
 * Result or VoidResult errors whose ErrorCode separates timeouts, I/O failures and other
 * exceptions. the expected order is connect, then getResponseCode or header reads, then repeated
 * read calls until -1, then close. the response stream is opened lazily on the first read and kept
 * in inputStream for later reads. close clears connection, so it is the last call on a wrapper.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

// wraps HttpURLConnection
public class HttpUrlConnectionWrapper implements HttpConnection {
    // may become null in close()
    public @Nullable HttpURLConnection connection;
    // may become null in close()
    public @Nullable InputStream inputStream;

    public HttpUrlConnectionWrapper(HttpURLConnection connection) {
        this.connection = connection;
        this.inputStream = null;
    }

    // opens the response body, decompressing it when the content encoding is gzip.
    public static InputStream openInputStream(final HttpURLConnection connection)
            throws IOException {
        // contains() rather than equals() means any encoding value mentioning gzip is
        // decompressed, and a null encoding returns the raw stream; the GZIPInputStream
        // constructor reads the gzip header, so it can already throw IOException here.
        final @Nullable String contentEncoding = connection.getContentEncoding();
        if (contentEncoding != null && contentEncoding.contains("gzip"))
            return new GZIPInputStream(connection.getInputStream());
        else
            return connection.getInputStream();
    }

    // closes the input stream and the error stream, ignoring failures, and releases the connection.
    @Override
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (final Exception ignored) {}
            // clearing the field marks the stream as released, so it is never closed twice.
            inputStream = null;
        }
        // also close the error stream, if there is one.
        final @Nullable InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try {
                errorStream.close();
            }
            catch (final Exception ignored) {}
        }

        // after this both fields are null, so the other methods, and a second close, are not meant
        // to follow.
        connection = null;
    }

    @Override
    public VoidResult connect() {
        // SocketTimeoutException is a subclass of IOException, so its catch must come first or
        // timeouts would be reported as CONNECT_FAIL.
        try {
            connection.connect();
        } catch (SocketTimeoutException e) {
            return VoidResult.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_CONNECT_TIMEOUT, null, e, null));
        } catch (IOException e) {
            return VoidResult.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL, null, e, null));
        } catch (Exception e) {
            return VoidResult.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL_OTHER_EXCEPTION, null, e, null));
        }
        return VoidResult.ofSuccess();
    }

    @Override
    public Result<Integer> getResponseCode() {
        try {
            // HttpURLConnection connects here if connect was not called, and returns -1 when no
            // valid HTTP status line can be read.
            return Result.ofValue(connection.getResponseCode());
        } catch (IOException e) {
            return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_GET_RESPONSE_CODE, e));
        }
    }

    @Override
    public @Nullable String getHeaderField(String key) { return connection.getHeaderField(key); }

    @Override
    public @Nullable String getContentType() { return connection.getContentType(); }

    // returns the number of bytes read, or -1 if the stream is exhausted.
    @Override
    // opens the input stream on first use.
    // after this call succeeded, inputStream is not null.
    public Result<Integer> read(byte[] buffer) {
        // a failed open leaves inputStream null, so the next read tries to open the stream again.
        if (inputStream == null) {
            try {
                // for a 4xx or 5xx status HttpURLConnection throws an IOException here, reported
                // as GET_INPUT_STREAM_IO_EXCEPTION.
                inputStream = openInputStream(connection);
            } catch (SocketTimeoutException e) {
                return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_TIMEOUT, e));
            } catch (IOException e) {
                return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_IO_EXCEPTION, e));
            } catch (Exception e) {
                return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_OTHER_EXCEPTION, e));
            }
        }
        try {
            // returns up to buffer.length bytes per call, so callers loop until the value is -1.
            return Result.ofValue(inputStream.read(buffer));
        } catch (IOException e) {
            return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM_IO_EXCEPTION, e));
        } catch (Exception e) {
            return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM_OTHER_EXCEPTION, e));
        }
    }
}
