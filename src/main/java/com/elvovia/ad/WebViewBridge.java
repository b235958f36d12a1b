/*
 * Lets ad pages running in a WebView talk to the SDK by requesting specially shaped URLs that are
 * answered locally instead of over the network. attachInterceptor sets up a WebView, starts a
 * main-thread loop that writes a viewability flag into the page, and either returns or installs
 * one shared WebViewRequestHandler. The handler pulls a URL-encoded JSON message out of the
 * request path, dispatches on its "_" type code, and answers with JSON, an empty body, a fixed
 * image or a cached ad file. A REQUEST_AD message selects an ad and stores it under a new instance
 * id in adInstances. Later beacon and resource-stream messages must carry that id and fail once
 * RELEASE_AD has removed it.
 */
package com.elvovia.ad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.Encodings;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.beacon.BeaconLog;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdContextFactory;
import com.elvovia.ad.internal.context.EnvironmentInfo;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conveys information between the WebView and the SDK.
 * It intercepts HTTP requests initiated inside the WebView and lets its own logic generate the response instead of
 * letting the request go out to the network.
 * The interception is only set up on API level 21 or above.
 */
public class WebViewBridge {
    public static final String TAG = "com.elvovia.ad.y0";

    public final Context context;
    public final AdContextFactory adContextFactory;
    public final StateHolder cacheState;
    public final AdSelector adSelector;
    public final BeaconSender beaconSender;
    public final CacheUpdater cacheUpdater;
    public final BeaconParamBuilder urlBuilder;
    public final HttpSender httpClient;
    public final ErrorReporter logger;
    public final Handler mainHandler;

    @Nullable
    public WebViewRequestInterceptor interceptor;

    // Map<String instanceId, LoadedAd>
    public final Map<String, LoadedAd> adInstances;

    /**
     * Only stores the collaborators. Nothing is attached or created until attachInterceptor runs,
     * and the same objects are later handed to the single WebViewRequestHandler.
     */
    public WebViewBridge(final Context context,
                         final AdContextFactory adContextFactory,
                         final StateHolder cacheState,
                         final AdSelector adSelector,
                         final BeaconSender beaconSender,
                         final CacheUpdater cacheUpdater,
                         final BeaconParamBuilder urlBuilder,
                         final HttpSender httpClient,
                         final ErrorReporter logger) {
        this.context = context;
        this.adContextFactory = adContextFactory;
        this.cacheState = cacheState;
        this.adSelector = adSelector;
        this.beaconSender = beaconSender;
        this.cacheUpdater = cacheUpdater;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.logger = logger;

        // Bound to the main looper, so the viewability runnable and its loadUrl calls always run
        // on the UI thread, which WebView requires.
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.interceptor = null;
        // A concurrent map because WebView calls shouldInterceptRequest on a background thread
        // rather than the UI thread. The handler receives this same map by reference, so both
        // objects see every put and remove.
        this.adInstances = new ConcurrentHashMap<>();
    }

    /**
     * Returns null for a null WebView, below API 21, or for a front-facing WebView. Only a
     * non-front-facing WebView on API 21+ gets the interceptor back for the caller to use. On API
     * 21+ the viewability loop is started in both cases.
     */
    @Nullable
    @SuppressLint("SetJavaScriptEnabled")
    public WebViewRequestInterceptor attachInterceptor(@Nullable final WebView webView, final boolean isFrontFacingWebView) {
        if (webView == null) {
            return null;
        }
        final WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, because the page's scripts issue the intercepted message URLs and
        // read the flag that is set through javascript: URLs.
        webSettings.setJavaScriptEnabled(true);

        // setMediaPlaybackRequiresUserGesture only exists from API 17, so the version check avoids
        // a missing-method error on older devices. Turning it off lets ad media start without a
        // tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Created lazily on the first API 21+ attach and then reused. Every WebView attached
            // through this bridge therefore shares one handler and its adInstances map.
            if (this.interceptor == null) {
                this.interceptor = new WebViewRequestHandler(context, adContextFactory, cacheState, adSelector, beaconSender, cacheUpdater, urlBuilder, httpClient, logger, adInstances);
            }
            final WebViewRequestInterceptor result = this.interceptor;
            // The same runnable reposts itself every 200 ms while the WebView is attached to a
            // window, and is posted again when it is attached, so a detached or destroyed
            // WebView is not kept alive by it. The viewable field therefore carries over between
            // runs. The page flag is written only when the state changes, and since it starts
            // false, nothing is written until the view first becomes viewable.
            final SafeRunnable viewabilityCheck = new SafeRunnable() {
                public boolean viewable = false;
                @Override
                public void execute() {
                    final Context context = webView.getContext();
                    // A missing context counts as not visible. Viewable needs both this check and
                    // the area check below.
                    final boolean hasVisibility = context != null && ViewUtils.isViewOnScreen(context, webView);
                    boolean exposureEnough = false;
                    final ViewParent parent = webView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        final ViewGroup parentGroup = (ViewGroup)parent;
                        // 親の面積の50%を超えて描画されている場合にtrueにする
                        final int surface = parentGroup.getWidth() * parentGroup.getHeight() / 2;
                        int size = 0;
                        final Rect rect = new Rect();
                        // webViewの表示座標が-1等になった場合の対応
                        if (webView.getGlobalVisibleRect(rect)
                            && rect.left >= 0 && rect.right >= 0
                            && rect.top >= 0 && rect.bottom >= 0) {
                            size = (rect.right - rect.left) * (rect.bottom - rect.top);
                        }
                        // Size stays 0 when the rect is not visible or has a negative edge. A
                        // zero-area parent gives surface 0, and 0 > 0 is false, so such cases
                        // never count as exposed.
                        if (size > surface) {
                            exposureEnough = true;
                        }
                    }

                    final boolean newViewable = hasVisibility && exposureEnough;
                    if (newViewable && !viewable) {
                        webView.loadUrl("javascript:window.five__document_viewable = true;");
                    } else if (!newViewable && viewable) {
                        webView.loadUrl("javascript:window.five__document_viewable = false;");
                    }
                    viewable = newViewable;
                    if (webView.getWindowToken() != null) {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            };
            // The first run is posted at once. If the WebView is not yet in a window, that run
            // finds a null window token and stops, and the attach listener below starts it again.
            mainHandler.post(viewabilityCheck);
            webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing first keeps a single chain. If a run is still queued when the view
                    // is attached again, posting without removal would leave two loops running
                    // side by side.
                    mainHandler.removeCallbacks(viewabilityCheck);
                    mainHandler.post(viewabilityCheck);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            if (isFrontFacingWebView) {
                webView.setWebViewClient(new InterceptingWebViewClient(this, result));
                // The WebViewClient set above is given the interceptor instead.
                return null;
            }
            return result;
        } else {
            // Request interception is not set up below API level 21.
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WebViewRequestHandler implements WebViewRequestInterceptor {
        public final Context context;
        public final AdContextFactory adContextFactory;
        public final StateHolder cacheState;
        public final AdSelector adSelector;
        public final BeaconSender beaconSender;
        public final CacheUpdater cacheUpdater;
        public final BeaconParamBuilder urlBuilder;
        public final HttpSender httpClient;
        public final ErrorReporter logger;
        public final Map<String, LoadedAd> adInstances;

        public WebViewRequestHandler(final Context context,
                              final AdContextFactory adContextFactory,
                              final StateHolder cacheState,
                              final AdSelector adSelector,
                              final BeaconSender beaconSender,
                              final CacheUpdater cacheUpdater,
                              final BeaconParamBuilder urlBuilder,
                              final HttpSender httpClient,
                              final ErrorReporter logger,
                              final Map<String, LoadedAd> adInstances) {
            this.context = context;
            this.adContextFactory = adContextFactory;
            this.cacheState = cacheState;
            this.adSelector = adSelector;
            this.beaconSender = beaconSender;
            this.cacheUpdater = cacheUpdater;
            this.urlBuilder = urlBuilder;
            this.httpClient = httpClient;
            this.logger = logger;
            this.adInstances = adInstances;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            try {
                return shouldInterceptRequest(view, request.getUrl().toString());
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return null;
            }
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String urlString) {
            if (urlString.contains("//cdn.fivecdm.com/adsbyfive.js")) {
                // The fetch runs synchronously on the WebView's request thread, and its body is
                // served as JavaScript in place of the requested script. A failed send returns
                // errorResponse with the send error.
                final Result<HttpResponse> result = httpClient.send("https://cdn.fivecdm.com/adsbyfivewv.js", "GET", null);
                if (!result.success) {
                    return errorResponse(result.error);
                }
                final HttpResponse s = result.value;
                // Raw bytes are preferred; otherwise the response text is encoded as UTF-8.
                final byte[] bytes = s.bytes != null ? s.bytes : (s.text != null ? s.text.getBytes(Encodings.UTF8) : null);
                return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
            }
            if (urlString.contains("_/_fivewv_/_")) {
                // URLEncoder turns every '/' in the JSON into %2F, so the last '/' is the one
                // inside the marker, and +2 skips it along with the '_' after it. For
                // ".../_/_fivewv_/_%7B%7D" the substring is "%7B%7D", which decodes to {}.
                final String encodedMessage = urlString.substring(urlString.lastIndexOf('/') + 2);
                final String message;
                try {
                    message = URLDecoder.decode(encodedMessage, "UTF-8");
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                    return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }

                final JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(message);
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                    return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }

                try {
                    // "_" holds the message type
                    final int messageTypeCode = jsonObject.getInt("_");
                    // A linear scan over MessageType.values() maps the code. An unknown code is
                    // thrown and caught below, so it ends as WEBVIEW_INVALID_REQUEST rather than
                    // leaving this method.
                    MessageType messageType = null;
                    for (final MessageType mt : MessageType.values()) {
                        if (mt.code == messageTypeCode) {
                            messageType = mt;
                            break;
                        }
                    }
                    if (messageType == null) {
                        // When there comes a request with a new message type, update this class.
                        throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, messageTypeCode);
                    }
                    switch (messageType) {
                        case REQUEST_ENV:
                            return envResponse();
                        case REQUEST_AD:
                            return adResponse(jsonObject);
                        case RECEIVE_BEACON:
                            return beaconResponse(jsonObject);
                        case REQUEST_PING:
                            return pixelResponse();
                        case REQUEST_SDK_SPECIFIED:
                            return specifiedResponse(jsonObject);
                        case RELEASE_AD: {
                            final String instanceId;
                            try {
                                instanceId = jsonObject.getString("iid");
                            } catch (Throwable t) {
                                RemoteLogger.logThrowable(t);
                                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                            }
                            // Once removed, the id makes later beacon or stream messages fail. An
                            // id that is not in the map is ignored and still gets an empty body.
                            adInstances.remove(instanceId);
                            return emptyResponse();
                        }
                        // Log and error messages are accepted and dropped, each with an empty
                        // body.
                        case SEND_LOG:
                            return emptyResponse();
                        case SEND_ERROR:
                            return emptyResponse();
                        default:
                            return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                    }
                } catch (Throwable t) {
                    // Any exception thrown by the dispatch or a handler method is logged and
                    // turned into WEBVIEW_INVALID_REQUEST.
                    RemoteLogger.logThrowable(t);
                    return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } else {
                // The URL is not one made by the JavaScript running on the WebView. We let the WebView handle this request
                return null;
            }
        }

        /**
         * An empty text body acknowledges messages whose result the page does not read, such as
         * release, log and accepted beacons.
         */
        public final WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[]{}));
        }

        /**
         * The error travels only in the body, as {"errorCode": n} with n from ErrorCode.toInt().
         * This constructor takes no status, so the page has to inspect the JSON to tell failure
         * from success.
         */
        public final WebResourceResponse errorResponse(final @NonNull AdException cause) {
            final Map<String, Integer> map = new HashMap<>();
            map.put("errorCode", cause.getErrorCode().toInt());
            final JSONObject jsonObject = new JSONObject(map);
            return new WebResourceResponse(
                "application/json",
                "UTF-8",
                new ByteArrayInputStream(jsonObject.toString().getBytes(Encodings.UTF8)));
        }

        /**
         * Answers REQUEST_PING with the same constant image bytes every time. Nothing is looked up
         * and the message body is not read.
         */
        public final WebResourceResponse pixelResponse() {
            final byte[] buf = new byte[] {
                    -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 4, 0, 0, 0, -75, 28, 12,
                    2, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, -6, -49, 0, 0, 2, 7, 1, 2, -102, 28, 49, 113, 0, 0, 0, 0, 73, 69, 78, 68,
                    -82, 66, 96, -126
            };
            return new WebResourceResponse("image/png", "binary", new ByteArrayInputStream(buf));
        }

        /**
         * Returns {"adRequest": ..., "webViewMediaIds": [...]}, with adRequest built from the
         * device info and the ad config. When no media config or id list is cached, an empty array
         * is sent instead of omitting the key.
         */
        public final WebResourceResponse envResponse() {
            final Map<String, Object> m = new HashMap<>();
            m.put("adRequest", urlBuilder.buildAdRequest(new EnvironmentInfo(urlBuilder.deviceInfo, adContextFactory.adConfig)));
            final MediaConfig mediaConfig = cacheState.getState().mediaConfig;
            final JSONArray adIds;
            if (mediaConfig != null && mediaConfig.webViewMediaIds != null) {
                adIds = new JSONArray(mediaConfig.webViewMediaIds);
            } else {
                adIds = new JSONArray();
            }
            m.put("webViewMediaIds", adIds);
            final JSONObject jsonObject = new JSONObject(m);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(jsonObject.toString().getBytes(Encodings.UTF8)));
        }

        /**
         * Needs an integer "af" that maps to a FiveAdFormat and a string "sl". If either is
         * missing or unmapped, it returns WEBVIEW_INVALID_REQUEST before any selection. The
         * request context built from them is passed to adSelector.
         */
        public final WebResourceResponse adResponse(final JSONObject jsonObject) {
            final FiveAdFormat adFormat;
            try {
                final int af = jsonObject.getInt("af");
                adFormat = FiveAdFormat.get(af);
                if (adFormat == null) {
                    // FiveAdFormat.get method returns null when there is not corresponding enum value
                    return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            final String slotId;
            try {
                slotId = jsonObject.getString("sl");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            final AdContext adContext = adContextFactory.createAdRequest(slotId, adFormat, false, true);

            // The WebView path of selectAd calls the listener before it returns.
            final AtomicReference<Result<LoadedAd>> selected = new AtomicReference<>();
            adSelector.selectAd(false, adContext, new LoadListener() {
                @Override
                public void onContextLoaded(@NonNull LoadedAd loadedAd) {
                    selected.set(Result.ofValue(loadedAd));
                }

                @Override
                public void onLoadFailed(@NonNull AdException adException) {
                    selected.set(Result.<LoadedAd>ofError(adException));
                }
            });
            final Result<LoadedAd> adResult = selected.get();
            // On failure the detailed message is reported, an error beacon is sent with the
            // request context and no ad, and the same AdException's code is returned to the page.
            if (!adResult.success) {
                logger.reportMessage(adResult.error.getDetailedMessage());
                final BeaconInfo beaconInfo = new BeaconInfo(null, adContext, adResult.error, null, 0L);
                beaconSender.sendErrorBeacon(beaconInfo);
                return errorResponse(adResult.error);
            }
            final LoadedAd ad = adResult.value;
            // Appending a random UUID keeps ids distinct even when the same campaign is selected
            // twice, so each load has its own entry until RELEASE_AD removes it.
            final String instanceId = ad.ad.campaignKey + UUID.randomUUID().toString();
            adInstances.put(instanceId, ad);

            try {
                final JSONObject responseObject = new JSONObject();
                responseObject.put("iid", instanceId);
                // adId is parsed as JSON text, so a value that is not a JSON object throws here
                // and yields WEBVIEW_INVALID_RESPONSE.
                responseObject.put("ad", new JSONObject(ad.ad.adId));
                final JSONArray rs = new JSONArray();
                // Resources without a cached file are left out of "rs", so the page only receives
                // entries it can stream back through specifiedResponse.
                for (final Resource resource : ad.ad.resources) {
                    final LocalCacheFile f = ad.resourceCache.files.get(resource);
                    if (f == null) {
                        continue;
                    }
                    rs.put(buildResourceJson(instanceId, f, resource));
                }
                responseObject.put("rs", rs);
                return new WebResourceResponse(
                        "application/json",
                        "UTF-8",
                        new ByteArrayInputStream(responseObject.toString().getBytes(Encodings.UTF8)));
            } catch (Throwable e) {
                RemoteLogger.logThrowable(e);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_RESPONSE));
            }
        }

        /**
         * Builds {"key": url, "s": {"src": markerUrl}, "r": {"src": url}}. "r" keeps the
         * resource's own URL. "s" is a marker URL whose message, when requested, reaches
         * specifiedResponse with this instance id and the cache file's absolute path.
         */
        public final JSONObject buildResourceJson(final String instanceId,
                                             final @NonNull LocalCacheFile f,
                                             final @NonNull Resource resource) throws JSONException {
            final JSONObject resourceObject = new JSONObject();
            resourceObject.put("key", resource.url);
            final JSONObject sObject = new JSONObject();
            final JSONObject innerSObject = new JSONObject();
            innerSObject.put("_", MessageType.REQUEST_SDK_SPECIFIED.code);  // _ => messageType
            innerSObject.put("__", StreamResourceMode.STREAM_SHARED_RESOURCE.code); // __ => stream resource type
            innerSObject.put("iid", instanceId); // instanceId of the loaded ad
            innerSObject.put("lp", f.getAbsolutePath()); // lp => localPath

            final String src;
            try {
                // 文字列に/_/_fivewv_/_を含めることによってInterceptRequestのハンドラでhookする
                src = "/_/_fivewv_/_" + URLEncoder.encode(innerSObject.toString(), "UTF-8");
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            sObject.put("src", src);
            resourceObject.put("s", sObject);
            final JSONObject rObject = new JSONObject();
            rObject.put("src", resource.url);
            resourceObject.put("r", rObject);

            return resourceObject;
        }

        /**
         * Reads t, sl, af, iid, v, its and pt in that order and returns WEBVIEW_INVALID_REQUEST at
         * the first one that cannot be read. It then requires iid to name an instance still held
         * in adInstances.
         */
        public final WebResourceResponse beaconResponse(final JSONObject jsonObject) {
            final BeaconType beaconType;
            try {
                final int typeId = jsonObject.getInt("t");
                beaconType = BeaconType.fromCode(typeId);
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final String slotId;
            try {
                slotId = jsonObject.getString("sl");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final FiveAdFormat adFormat;
            try {
                final int af = jsonObject.getInt("af");
                adFormat = FiveAdFormat.get(af);
                if (adFormat == null) {
                    // FiveAdFormat.get method returns null when there is not corresponding enum value
                    return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
                }
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            // The context is rebuilt from the message's own slot and format, not taken from the
            // stored LoadedAd.
            final AdContext adContext = adContextFactory.createAdRequest(slotId, adFormat, false, true);
            final String instanceId;
            try {
                instanceId = jsonObject.getString("iid");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final boolean soundEnabled;
            try {
                // Only 1 means sound on; any other integer is treated as sound off.
                soundEnabled = jsonObject.getInt("v") == 1;
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final long impressionTime;
            try {
                impressionTime = jsonObject.getLong("its");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final int playbackPosition;
            try {
                playbackPosition = jsonObject.getInt("pt");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            final LoadedAd ad = adInstances.get(instanceId);
            if (ad == null) {
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            // The redirect URL is built on a new thread and the activity is started from the main
            // thread. The page gets an empty response at once, without waiting for either.
            if (beaconType == BeaconType.REDIRECT) {
                new Thread(new SafeRunnable() {
                    @Override
                    public void execute() {
                        final BeaconParams beaconParams = new BeaconParams(ad.ad, adContext, BeaconType.REDIRECT, BeaconLog.NORMAL, soundEnabled, false, playbackPosition, impressionTime, -1.0);
                        final String redirectUrl = urlBuilder.buildBeaconUrl(beaconParams);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        // FLAG_ACTIVITY_NEW_TASK is needed when the context that starts the
                        // activity is not an Activity, because such a context has no task to add
                        // it to.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final AdClickTask redirectTask = new AdClickTask(WebViewRequestHandler.this, ad.ad, intent, beaconParams);
                        new Handler(Looper.getMainLooper()).post(redirectTask);
                    }
                }).start();
                return emptyResponse();
            }
            // Every other beacon type is queued as an AdBeaconTask on the sender's task queue,
            // carrying the sound flag, playback position and impression time read from the
            // message.
            final BeaconParams beaconParams = new BeaconParams(ad.ad, adContext, beaconType, BeaconLog.NORMAL, soundEnabled, false, playbackPosition, impressionTime, -1.0);
            beaconSender.taskQueue.enqueue(new AdBeaconTask(beaconParams, beaconSender.urlBuilder, beaconSender.httpClient));
            // Only impression, VIMP and view-through beacons also call cacheUpdater.update().
            // Other types just enqueue the beacon.
            if (beaconType == BeaconType.IMPRESSION || beaconType == BeaconType.VIMP || beaconType == BeaconType.VIEW_THROUGH) {
                cacheUpdater.update();
            }
            return emptyResponse();
        }

        /**
         * Reads the "__" mode code with the same scan-and-throw pattern as the message type, so an
         * unknown code ends as WEBVIEW_INVALID_REQUEST.
         */
        public final WebResourceResponse specifiedResponse(final JSONObject jsonObject) {
            final int streamMessageTypeCode;
            try {
                streamMessageTypeCode = jsonObject.getInt("__");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            final StreamResourceMode type;
            try {
                StreamResourceMode m = null;
                for (final StreamResourceMode sr : StreamResourceMode.values()) {
                    if (sr.code == streamMessageTypeCode) {
                        m = sr;
                        break;
                    }
                }
                if (m == null) {
                    // When there comes a request with a new message type, update this class.
                    throw new UnknownErrorCodeException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, streamMessageTypeCode);
                }
                type = m;
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            // Only the two stream modes go on to serve a file. Any other mode is acknowledged with
            // an empty body.
            switch (type) {
                case STREAM_SHARED_RESOURCE:
                case STREAM_NON_SHARED_RESOURCE:
                    break;
                default:
                    return emptyResponse();
            }

            final String instanceId;
            final String localPath;
            try {
                instanceId = jsonObject.getString("iid");
                localPath = jsonObject.getString("lp");
            } catch (Throwable t) {
                RemoteLogger.logThrowable(t);
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            // The instance must still be in adInstances, so a resource marker URL stops working
            // after its ad is released.
            final LoadedAd ad = adInstances.get(instanceId);
            if (ad == null) {
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            if (localPath == null) {
                return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            // check the given localPath exist in the downloaded ad resources
            for (final Resource resource : ad.ad.resources) {
                final LocalCacheFile cacheFile = ad.resourceCache.files.get(resource);
                if (cacheFile == null) {
                    continue;
                }
                if (localPath.equals(cacheFile.getAbsolutePath())) {
                    try {
                        // The MIME type is looked up from the text after the last dot, so
                        // ".../v.mp4" gives "mp4". With no dot, lastIndexOf gives -1 and the whole
                        // path is used as the extension. A file that cannot be opened ends as
                        // STORAGE_ERROR.
                        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(localPath.substring(localPath.lastIndexOf('.') + 1));
                        return new WebResourceResponse(mimeType, "binary", new FileInputStream(new File(localPath)));
                    } catch (Throwable t) {
                        RemoteLogger.logThrowable(t);
                        return errorResponse(new AdException(ErrorCode.STORAGE_ERROR));
                    }
                }
            }
            return errorResponse(new AdException(ErrorCode.WEBVIEW_INVALID_REQUEST));
        }
    }
}
