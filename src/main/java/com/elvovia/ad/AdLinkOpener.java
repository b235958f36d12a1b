/*
 * Opens the destination of a clicked ad. execute builds the click beacon URL, wraps it in an
 * ACTION_VIEW intent, and posts the real work to the host's main handler. There the ad's redirect
 * type picks one path: start the view intent, show the URL in a WebView dialog over the host's
 * activity, send the beacon, or launch the ad's app URL with the view intent as fallback. After
 * that the host's notifier hears of the click, unless the caller already reported it.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.elvovia.ad.internal.AdEventDispatcher;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ClickRedirectType;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.WebViewDialog;

public class AdLinkOpener extends SafeRunnable {
    /**
     * What the opener needs from the controller of the clicked ad; both controllers implement it.
     */
    public interface Host {
        Context getContext();
        AdContext getDependencies();
        Handler getMainHandler();
        AdEventDispatcher getNotifier();
        Result<Activity> findActivity();
        void sendBeacon(BeaconParams beacon);
    }

    public final BeaconParams beacon;
    public final LoadedAd loadedAd;
    /**
     * True when the click was already reported to the notifier, so this opener does not report it
     * again.
     */
    public final boolean clickNotified;
    public final Host host;

    public AdLinkOpener(final Host host, final BeaconParams beacon, final LoadedAd loadedAd, final boolean clickNotified) {
        this.host = host;
        this.beacon = beacon;
        this.loadedAd = loadedAd;
        this.clickNotified = clickNotified;
    }

    @Override
    public void execute() {
        // Cleared before the URL is built; only the beacon and app branches set it back to true,
        // right before sending.
        beacon.isStarted = false;
        final String url = host.getDependencies().urlBuilder.buildBeaconUrl(beacon);
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is started from host.getContext(), which need not be an activity, and Android
        // needs NEW_TASK for that.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final SafeRunnable r = new SafeRunnable() {
            @Override
            public void execute() {
                final Ad ad = loadedAd.ad;
                // A redirect type that matches none of the four branches opens nothing, yet still
                // reaches the click notification below.
                if (ad.redirectType == ClickRedirectType.REDIRECT_IN_BROWSER) {
                    // start the external browser to open the url.
                    host.getContext().startActivity(viewIntent);
                } else if (ad.redirectType == ClickRedirectType.REDIRECT_IN_WEBVIEW) {
                    // open WebView on top of the existing activity.
                    final Result<Activity> activityResult = host.findActivity();
                    // With no activity to host the dialog, the URL goes to the view intent
                    // instead.
                    if (activityResult.success) {
                        WebViewDialog.show(activityResult.value, url);
                    } else {
                        host.getContext().startActivity(viewIntent);
                    }
                } else if (ad.redirectType == ClickRedirectType.BEACON) {
                    // send beacon.
                    beacon.isStarted = true;
                    host.sendBeacon(beacon);
                } else if (ad.redirectType == ClickRedirectType.REDIRECT_TO_APP) {
                    // open app or fallback to the external browser.
                    if (ad.appUrl == null) {
                        // fallback.
                        host.getContext().startActivity(viewIntent);
                    } else {
                        // The beacon goes out before the app URL is parsed, so it is sent even
                        // when parsing or launching fails and the browser fallback runs.
                        beacon.isStarted = true;
                        host.sendBeacon(beacon);
                        try {
                            // URI_INTENT_SCHEME lets the string describe a whole intent; the next
                            // lines narrow it to browsable activities found by intent filter, with
                            // no explicit component or selector and no URI permission grants.
                            final Intent i = Intent.parseUri(ad.appUrl, Intent.URI_INTENT_SCHEME);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setComponent(null);
                            i.setSelector(null);
                            i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            host.getContext().startActivity(i);
                        } catch (Exception e) {
                            final String message = "failed to open appUrl: " + ad.appUrl + ", fallback to redirect in browser...";
                            host.getDependencies().errorReporter.reportMessage(String.format(
                                    "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                                    ErrorCode.AD_CONTROLLER_FAIL_TO_OPEN_APP_URL.name(), String.valueOf(message),
                                    Log.getStackTraceString(e), "null"));
                            // fallback.
                            host.getContext().startActivity(viewIntent);
                        }
                    }
                }
                if (!clickNotified) {
                    host.getNotifier().notifyClick();
                }
            }
        };
        // Because of the post, the dispatch and the click notification run later on the handler's
        // thread, not inside this execute call.
        host.getMainHandler().post(r);
    }
}
