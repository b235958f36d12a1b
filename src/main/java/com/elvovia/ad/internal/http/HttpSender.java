package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.Encodings;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.client.HttpClient;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpSender {
    private static final int MAX_REDIRECTS = 20;

    @NonNull
    public final HttpConnectionFactory connector;

    public HttpSender(@NonNull final HttpConnectionFactory connector) {
        this.connector = connector;
    }

    public Result<HttpResponse> get(@NonNull final String url) {
        return this.send(url, "GET", null);
    }

    /**
     * Performs one request. Once the status read has been attempted, the connection is closed on
     * every return path. 2xx results carry the body. 3xx with a Location header is followed with a
     * GET, which drops the request body, up to MAX_REDIRECTS times; past that the 3xx response
     * is returned with no body. All other codes return a response with no body.
     */
    public final Result<HttpResponse> send(
            @NonNull final String url, @NonNull final String method, @Nullable final String body) {
        return this.send(url, method, body, 0);
    }

    private Result<HttpResponse> send(@NonNull final String url, @NonNull final String method,
            @Nullable final String body, final int redirects) {
        // Ask the server for a gzipped response body, the one encoding the connection decodes.
        final Result<HttpConnection> connectionResult =
                this.connector.createConnection(
                        url,
                        method,
                        body,
                        null,
                        "gzip",
                        HttpClient.TIMEOUT_MS,
                        HttpClient.TIMEOUT_MS);
        if (!connectionResult.success) {
            return Result.ofError(connectionResult.error);
        }
        final HttpConnection connection = connectionResult.value;

        final Result<Void> connectResult = connection.connect();
        if (!connectResult.success) {
            return Result.ofError(connectResult.error);
        }

        final Result<Integer> statusResult = connection.getResponseCode();
        if (!statusResult.success) {
            final Result<HttpResponse> ret = Result.ofError(statusResult.error);
            connection.close();
            return ret;
        }
        final int responseCode = statusResult.value;

        // Handle 2xx Success response.

        if (200 <= responseCode && responseCode < 300) {

            // Read the entire response body.

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // 16 KiB chunks are read until the connection reports zero or fewer bytes.
            final byte[] buffer = new byte[HttpClient.BUFFER_SIZE];
            while (true) {
                final Result<Integer> readResult = connection.read(buffer);
                if (!readResult.success) {
                    final Result<HttpResponse> ret = Result.ofError(readResult.error);
                    connection.close();
                    return ret;
                }
                final int bytesRead = readResult.value;
                if (bytesRead <= 0) {
                    break;
                }
                bos.write(buffer, 0, bytesRead); // 2nd param: offset, 3rd param: length
            }

            // ByteArrayOutputStream.flush does nothing, but its signature declares IOException, so
            // the catch is required.
            try {
                bos.flush();
            } catch (IOException e) {
                final Result<HttpResponse> ret =
                        Result.ofError(
                                new AdException(
                                        ErrorCode.NET_UTIL_BYTE_ARRAY_OUTPUT_STREAM_FLUSH_EXCEPTION, e));
                connection.close();
                return ret;
            }

            // Create the HttpResponse

            final byte[] responseBytes = bos.toByteArray();

            // See if the content type if text or not. If not, then leave text null.

            final String contentType = connection.getContentType();
            // Substring matches, so "text/html; charset=..." and "application/javascript" count as
            // text. Such bodies are always decoded as UTF-8, whatever charset is declared, and
            // bytes is left null.
            if (contentType != null
                    && (contentType.contains("text/")
                    || contentType.contains("javascript")
                    || contentType.contains("ecmascript")
                    || contentType.contains("application/json"))) {

                final String responseText = new String(responseBytes, Encodings.UTF8);
                final Result<HttpResponse> ret =
                        Result.ofValue(new HttpResponse(url, responseCode, contentType, null, responseText));
                connection.close();
                return ret;
            } else {

                // A missing or non-text content type keeps the raw bytes and leaves text null.
                final Result<HttpResponse> ret =
                        Result.ofValue(
                                new HttpResponse(url, responseCode, contentType, responseBytes, null));
                connection.close();
                return ret;
            }

        }  // 2xx

        // Handle the 3xx Redirection response by following the Location header.

        else if (300 <= responseCode && responseCode < 400) {
            final String location = connection.getHeaderField("Location");
            final Result<HttpResponse> ret;
            if (location == null || redirects >= MAX_REDIRECTS) {
                // we have to ignore the invalid redirection. (response code 3xx without Location header,
                // or one redirect too many, e.g. a loop)
                ret = Result.ofValue(new HttpResponse(url, responseCode, null, null, null));
            } else {
                try {
                    ret = this.send(new URL(new URL(url), location).toString(), "GET", null, redirects + 1);
                } catch (MalformedURLException e) {
                    final Result<HttpResponse> err =
                            Result.ofError(
                                    new AdException(ErrorCode.NET_UTIL_REDIRECT_URL_IS_MALFORMED, e));
                    connection.close();
                    return err;
                }
            }
            connection.close();
            return ret;
        } else {
            // 1xx, 4xx, 5xx and other codes are success results carrying only the status. Callers
            // must check responseCode themselves.
            final Result<HttpResponse> ret =
                    Result.ofValue(new HttpResponse(url, responseCode, null, null, null));
            connection.close();
            return ret;
        }
    }
}
