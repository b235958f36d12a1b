/*
 * Builds a java.net.HttpURLConnection from the arguments and wraps it in HttpUrlConnectionWrapper.
 * Every exception on the way, from a malformed URL to a failed body write, becomes a failed Result
 * carrying HTTP_URL_CONNECTION_OPEN_FAIL and the cause.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.Encodings;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// creates HttpUrlConnectionWrapper connections. The body, if any, is written here, because
// HttpConnection has no method for it.
public class HttpUrlConnectionFactory implements HttpConnectionFactory {
    @Override
    public Result<HttpConnection> createConnection(
            @NonNull final String url,
            @NonNull final String method,
            @Nullable final String body,
            @Nullable final String range,
            @Nullable final String acceptEncoding,
            final int connectTimeoutMs,
            final int readTimeoutMs) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Headers are set before the body is written, because HttpURLConnection rejects new
            // request properties once getOutputStream has connected it.
            if (acceptEncoding != null) {
                connection.setRequestProperty("Accept-Encoding", acceptEncoding);
            }
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream for the stream to be given out. The
                // body is encoded as UTF-8, and the stream is closed even when the write throws.
                connection.setDoOutput(true);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(Encodings.UTF8));
                } finally {
                    out.close();
                }
            }
            return Result.ofValue(new HttpUrlConnectionWrapper(connection));
        } catch (Exception e) {
            return Result.ofError(new AdException(ErrorCode.HTTP_URL_CONNECTION_OPEN_FAIL, e));
        }
    }
}
