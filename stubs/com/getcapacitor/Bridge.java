// Stand-in for the web-bridge runtime, which can't be had here (see README): holds the plugins and
// the WebView that shows the app's start page, and tells listeners of its page events.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /**
     * This stub loads the start page straight from the file URL, unlike Capacitor, which serves
     * the app's assets through its own local server.
     */
    private static final String START_PAGE = "file:///android_asset/public/index.html";

    private final Map<String, PluginHandle> plugins = new HashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final WebView webView;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            PluginHandle handle = new PluginHandle(pluginClass);
            plugins.put(handle.getId(), handle);
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageLoaded(view);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageCommitVisible(view, url);
                }
            }
        });
        webView.loadUrl(START_PAGE);
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }
}
