// Stand-in for the web-bridge runtime, which can't be had here (see README): told of the bridge
// WebView's page events.
package com.getcapacitor;

import android.webkit.WebView;

public class WebViewListener {
    public void onPageLoaded(WebView webView) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }
}
