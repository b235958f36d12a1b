package com.elvovia.ad.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.util.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class HttpSenderTest {
    private HttpServer server;
    private String base;
    private final StringBuilder posted = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", "/new");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/new", ex -> {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final boolean gzip = ex.getRequestHeaders().getFirst("Accept-Encoding").contains("gzip");
            try (OutputStream out = gzip ? new GZIPOutputStream(bos) : bos) {
                out.write("{\"name\":\"é\"}".getBytes(StandardCharsets.UTF_8));
            }
            if (gzip) ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bos.size());
            ex.getResponseBody().write(bos.toByteArray());
            ex.close();
        });
        server.createContext("/log", ex -> {
            posted.append(ex.getRequestMethod()).append(' ')
                    .append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void followsRedirectAndDecodesGzipText() {
        final Result<HttpResponse> result = new HttpSender(new HttpUrlConnectionFactory()).get(base + "/old");
        assertTrue(result.success);
        assertEquals(200, result.value.responseCode);
        assertEquals("{\"name\":\"é\"}", result.value.text);
        assertNull(result.value.bytes);
    }

    @Test
    public void postsTheBody() {
        final Result<HttpResponse> result =
                new HttpSender(new HttpUrlConnectionFactory()).send(base + "/log", "POST", "msg=é");
        assertTrue(result.success);
        assertEquals(204, result.value.responseCode);
        assertEquals("POST msg=é", posted.toString());
    }
}
