/*
 * Shows a URL in a full-screen dialog that holds a WebView with JavaScript enabled. show passes
 * the URL through the fragment's arguments bundle, and onCreateDialog reads it back when it builds
 * the dialog. Back navigates the page history and closes the dialog once there is no history left.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WebViewDialog extends DialogFragment {
  public static final String tag = WebViewDialog.class.getName();
  /**
   * Prefixed with the class name to keep the key distinct from other bundle entries.
   */
  public static final String urlKey = tag + "bundle.key.url";

  public static void show(@NonNull final Activity activity, @NonNull final String url) {
    final WebViewDialog wvd = new WebViewDialog();
    final Bundle args = new Bundle();
    args.putString(urlKey, url);
    // The fragment manager keeps the arguments, so the URL is available again if the dialog is
    // recreated.
    wvd.setArguments(args);
    wvd.show(activity.getFragmentManager(), tag);
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
    final WebView wv = new WebView(getActivity());
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    wv.setWebViewClient(new WebViewClient());
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setOnKeyListener(
        new View.OnKeyListener() {
          @Override
          public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            // Acts on key release only, and the down event returns false.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
              if (wv.canGoBack()) {
                wv.goBack();
              } else {
                dismiss();
              }
              return true;
            }
            return false;
          }
        });
    final Bundle args = getArguments();
    // Without arguments, nothing is loaded.
    if (args != null) {
      wv.loadUrl(args.getString(urlKey));
    }
    final Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    d.setContentView(wv);
    return d;
  }
}
