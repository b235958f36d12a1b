/*
 * Drives the SDK's WebView bridge as a page would. Each message is JSON, URL-encoded into a
 * request under the /_/_fivewv_/_ path that the interceptor answers, and replies are read back as
 * JSON. One test starts the SDK against AdServer and polls until an ad is cached, then fetches its
 * image through the interceptor and releases it. The others check an unknown message type and the
 * viewability check's scheduling as a WebView enters and leaves the window.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

/** A host page's messages, sent through the bridge of a started SDK as its WebView would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    final Context app = RuntimeEnvironment.getApplication();

    static WebResourceResponse send(WebViewRequestInterceptor page, String message) throws Exception {
        // Passes no WebView; only the URL carries the message.
        return page.shouldInterceptRequest((WebView) null,
                "https://page.example/_/_fivewv_/_" + URLEncoder.encode(message, "UTF-8"));
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        return read(response.getData());
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies byte by byte until read returns -1 at the end of the stream.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static JSONObject json(WebResourceResponse response) throws Exception {
        // Replies, errors included, are UTF-8 JSON; an error reply carries errorCode.
        return new JSONObject(new String(body(response), "UTF-8"));
    }

    @Test
    public void cachedAdIsReturnedAndItsResourceStreamsFromTheCache() throws Exception {
        try (AdServer server = AdServer.start()) {
            AdContext sdk = new AdContext(app, new FiveAdConfig("app1"));
            sdk.start();
            WebViewRequestInterceptor page = sdk.webViewBridge.attachInterceptor(new WebView(app), false);
            // The slot lists only the image ad; the answer is an error until its files are cached.
            JSONObject answer = new JSONObject();
            // Polls every 50 ms for up to about 10 s, as the SDK fetches the ad's files after
            // start; an answer with iid means the ad is ready.
            for (int i = 0; i < 200 && !answer.has("iid"); i++) {
                Thread.sleep(50);
                answer = json(send(page, "{\"_\": 3, \"af\": 6, \"sl\": \"check-cached\"}"));
            }
            assertEquals("ad102", answer.getJSONObject("ad").getString("id"));
            JSONArray resources = answer.getJSONArray("rs");
            // The image is taken to be the last of the answer's resources.
            JSONObject image = resources.getJSONObject(resources.length() - 1);
            assertEquals("https://cdn.example/img/320x180/cc6633.png", image.getString("key"));

            // Asks the interceptor for the resource's src path on the page's own origin, which it
            // answers from the cache.
            WebResourceResponse file = page.shouldInterceptRequest((WebView) null,
                    "https://page.example" + image.getJSONObject("s").getString("src"));
            assertEquals("image/png", file.getMimeType());
            // Compares with the bytes fetched straight from the resource's key URL.
            assertArrayEquals(read(new URL(image.getString("key")).openStream()), body(file));

            // Once released, the instance's files are no longer served.
            send(page, "{\"_\": 8, \"iid\": \"" + answer.getString("iid") + "\"}");
            assertEquals(ErrorCode.WEBVIEW_INVALID_REQUEST.fiveAdErrorCode.toInt(),
                    json(page.shouldInterceptRequest((WebView) null, "https://page.example"
                            + image.getJSONObject("s").getString("src"))).getInt("errorCode"));
        }
    }

    @Test
    public void unknownMessageTypeIsAnInvalidRequest() throws Exception {
        WebViewRequestInterceptor page = new AdContext(app, new FiveAdConfig("app1")).webViewBridge
                .attachInterceptor(new WebView(app), false);
        assertEquals(ErrorCode.WEBVIEW_INVALID_REQUEST.fiveAdErrorCode.toInt(),
                json(send(page, "{\"_\": 99}")).getInt("errorCode"));
    }

    /** A WebView's viewability check runs while the WebView is in the window, and stops once it leaves. */
    @Test
    public void viewabilityCheckRunsOnlyWhileTheWebViewIsInTheWindow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        WebView view = new WebView(activity);
        new AdContext(app, new FiveAdConfig("app1")).webViewBridge.attachInterceptor(view, false);
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A zero next task time means nothing is scheduled, so a non-zero one shows a check is
        // still pending while the view is attached.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        root.removeView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After removal and 400 more ms, nothing remains scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
