/*
 * Runs HttpSender against two local servers, a plain HTTP one and an HTTPS one keyed from a PKCS12
 * file under AdServer.DIR. It checks three paths: following a redirect to a gzip-compressed JSON
 * body, stopping inside a redirect loop that switches protocol on each hop, and posting a UTF-8
 * body. The handlers record into the fields posted and loops so the tests can see what the servers
 * received.
 */
package com.elvovia.ad.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.stubs.AdServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpSenderTest {
    private HttpServer server;
    private HttpsServer tls;
    private String base;
    /**
     * Method and body of each request to /log, stored as "METHOD body".
     */
    private final StringBuilder posted = new StringBuilder();
    /**
     * Counts requests to /loop across both servers together.
     */
    private final AtomicInteger loops = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", "/new");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/new", ex -> {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The body is compressed only when the request's Accept-Encoding names gzip, so the
            // gzip path is taken only if HttpSender asks for it.
            final boolean gzip = ex.getRequestHeaders().getFirst("Accept-Encoding").contains("gzip");
            try (OutputStream out = gzip ? new GZIPOutputStream(bos) : bos) {
                out.write("{\"name\":\"é\"}".getBytes(StandardCharsets.UTF_8));
            }
            if (gzip) ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The declared length is the size of bos, so it is the compressed size whenever gzip
            // was used.
            ex.sendResponseHeaders(200, bos.size());
            ex.getResponseBody().write(bos.toByteArray());
            ex.close();
        });
        // The tls field is read when a request arrives, not now, which is why the HTTPS server can
        // be created after this context.
        server.createContext("/loop", ex -> loop(ex, "https://cdn.example:" + tls.getAddress().getPort() + "/loop"));
        server.createContext("/log", ex -> {
            posted.append(ex.getRequestMethod()).append(' ')
                    .append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // HttpURLConnection follows a redirect only within its protocol, so a loop between http and
        // https reaches HttpSender; it ends by itself after 100 requests.
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(AdServer.DIR, "tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/loop", ex -> loop(ex, base + "/loop"));
        tls.start();
    }

    private void loop(HttpExchange ex, String location) throws IOException {
        // The 101st request and every later one gets 204, which ends the loop even if the client
        // never stops on its own.
        if (loops.incrementAndGet() > 100) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.getResponseHeaders().add("Location", location);
            ex.sendResponseHeaders(302, -1);
        }
        ex.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        tls.stop(0);
    }

    @Test
    public void followsRedirectAndDecodesGzipText() {
        // /old answers 302 to /new on the same server, so this redirect needs no protocol switch.
        final Result<HttpResponse> result = new HttpSender(new HttpUrlConnectionFactory()).get(base + "/old");
        assertTrue(result.success);
        assertEquals(200, result.value.responseCode);
        // The é shows the body was decoded as UTF-8, the charset named in Content-Type; bytes
        // stays null when the body is given as text.
        assertEquals("{\"name\":\"é\"}", result.value.text);
        assertNull(result.value.bytes);
    }

    @Test
    public void redirectLoopEndsWithTheRedirectStatus() {
        final Result<HttpResponse> result = new HttpSender(new HttpUrlConnectionFactory()).get(base + "/loop");
        assertTrue(result.success);
        assertEquals(302, result.value.responseCode);
        // 21 requests are the first one plus 20 followed redirects; the 21st 302 is returned as it
        // is, with success still true.
        assertEquals(21, loops.get());
    }

    @Test
    public void postsTheBody() {
        final Result<HttpResponse> result =
                new HttpSender(new HttpUrlConnectionFactory()).send(base + "/log", "POST", "msg=é");
        assertTrue(result.success);
        assertEquals(204, result.value.responseCode);
        // The é surviving the round trip shows the body was sent as UTF-8, and a 204 with no body
        // still counts as success.
        assertEquals("POST msg=é", posted.toString());
    }
}
