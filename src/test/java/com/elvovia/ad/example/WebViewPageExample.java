/*
 * Plays the part of a page script against the SDK's WebView bridge. Every message is URL-encoded
 * into a request path and passed to the bridge's WebViewClient on a single worker thread, and the
 * response body is read back in full. run() follows a page's order: environment, an ad request
 * polled until it carries an iid, the ad's first resource, impression and click beacons, then
 * ping, log, error and release. The iid and resource path from the ad answer feed every later
 * message, so the ad request must succeed first.
 */
package com.elvovia.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.ad.AdSdkHolder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The example's web page: a host WebView is attached to the started SDK's bridge, and the messages its
 * page script would send go to the WebView's client as the WebView would hand them over. Each answer
 * is printed. ExampleApp runs it after the SDK start, with the stand-in ad server up.
 */
final class WebViewPageExample {
    final Activity activity;
    final PrintStream out;
    final WebView webView;
    final WebViewClient client;
    // A WebView asks its client on a thread of its own, never on the main thread.
    final ExecutorService webViewThread = Executors.newSingleThreadExecutor();

    WebViewPageExample(Activity activity, PrintStream out) {
        this.activity = activity;
        this.out = out;
        this.webView = new WebView(activity);
        // A front-facing WebView gets the bridge's client, which answers the page's requests.
        AdSdkHolder.getInstance().adContext.webViewBridge.attachInterceptor(webView, true);
        // Read after attaching, since attaching is what gives the WebView the client this class
        // sends to.
        this.client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Sends one page message and prints the answer (unless label is null): JSON as text, anything else
     * as its type and size.
     */
    String send(String label, String message) throws Exception {
        // The message becomes one URL-encoded path segment after the bridge's fixed prefix: {"_":
        // 6} becomes %7B%22_%22%3A+6%7D.
        return request(label, "https://page.example/_/_fivewv_/_" + URLEncoder.encode(message, "UTF-8"));
    }

    String request(String label, String url) throws Exception {
        // Runs on the worker thread and blocks until it answers. A failure in the client comes
        // back wrapped by get() and ends the run.
        WebResourceResponse response = webViewThread.submit(() -> client.shouldInterceptRequest(webView, url)).get();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = response.getData();
        // Reads to end of stream one byte at a time. An empty body gives an empty string.
        for (int b = in.read(); b >= 0; b = in.read()) {
            body.write(b);
        }
        String text = body.toString("UTF-8");
        if (label != null) {
            print(label, response.getMimeType(), response.getMimeType().equals("application/json") ? text
                    : body.size() + " bytes");
        }
        return text;
    }

    /**
     * Answers longer than 300 characters are cut: a 450-character body prints its first 300
     * followed by "...".
     */
    void print(String label, String mimeType, String shown) {
        out.println("[example] web page " + label + " -> " + mimeType + " "
                + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
    }

    void run(String slotId) throws Exception {
        send("REQUEST_ENV", "{\"_\": 1}");
        JSONObject ad = new JSONObject();
        // Until the ad list and the ad's files are in, the page gets an error answer; the last one is shown.
        String request = "{\"_\": 3, \"af\": 6, \"sl\": \"" + slotId + "\"}";
        // Polls at most 100 times, the first at once and the rest 100 ms apart, about 9.9 s in
        // all. The null label keeps these tries unprinted.
        for (int i = 0; i < 100 && !ad.has("iid"); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            ad = new JSONObject(send(null, request));
        }
        print("REQUEST_AD " + slotId, "application/json", ad.toString());
        if (!ad.has("iid")) {
            return;
        }
        String iid = ad.getString("iid");
        // The resource path comes from the answer's rs[0].s.src and is fetched under the same page
        // host.
        String src = ad.getJSONArray("rs").getJSONObject(0).getJSONObject("s").getString("src");
        request("REQUEST_SDK_SPECIFIED (the ad's first resource)", "https://page.example" + src);
        // Shared tail of both beacon messages, which differ only in "t". It closes the JSON object
        // that each send opens.
        String beacon = "\"sl\": \"" + slotId + "\", \"af\": 6, \"iid\": \"" + iid + "\", \"v\": 1, \"its\": 0, \"pt\": 0}";
        send("RECEIVE_BEACON impression", "{\"_\": 4, \"t\": 1, " + beacon);
        send("RECEIVE_BEACON click", "{\"_\": 4, \"t\": 3, " + beacon);
        Intent opened = null;
        // Polls up to 50 times, idling the main looper each time, for an Activity started by the
        // click. The Intent's data shows what the click opened.
        for (int i = 0; i < 50 && opened == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        out.println("[example] web page: the click opened " + (opened == null ? "nothing" : opened.getData()));
        send("REQUEST_PING", "{\"_\": 6}");
        send("SEND_LOG", "{\"_\": 2, \"m\": \"page loaded\"}");
        send("SEND_ERROR", "{\"_\": 5, \"m\": \"page error\"}");
        send("RELEASE_AD", "{\"_\": 8, \"iid\": \"" + iid + "\"}");
        // Asks for the same resource after release and prints whatever the bridge now answers for
        // that ad.
        request("REQUEST_SDK_SPECIFIED after release", "https://page.example" + src);
        webViewThread.shutdown();
    }
}
