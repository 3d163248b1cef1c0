/*
 * Runs the app's Capacitor host activity and adds startup diagnostics around it. Six plugins are
 * registered before the bridge is built. After super.onCreate, a JavaScript interface is added so
 * page scripts can request a hand-built JSON snapshot of the bridge's plugin registry. Page-load
 * listeners log native plugin state and a JavaScript-side view of window.Capacitor to logcat. A
 * one-shot reload and a delayed splash hide round this out. The registry snapshots read private
 * framework fields by reflection, and every failure is caught and logged or returned as JSON so
 * that startup continues.
 */
package ph.fendalix.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.capacitorjs.plugins.app.AppPlugin;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.capacitorjs.plugins.camera.CameraPlugin;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * Guards forceWebViewReloadOnce. It is an instance field, so a recreated activity starts at
     * false and reloads once more.
     */
    private boolean reloadedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every message uses the tag FENDALIX_NATIVE at error level, so one logcat filter shows the
        // whole startup trace.
        Log.e("FENDALIX_NATIVE", "MainActivity.onCreate reached — registering plugins explicitly");
        
        // Register plugins BEFORE super.onCreate(), each inside a try/catch
        // so a bad plugin won't block the rest of initialization.
        registerPluginSafely("AppPlugin", AppPlugin.class);
        registerPluginSafely("BrowserPlugin", BrowserPlugin.class);
        registerPluginSafely("CameraPlugin", CameraPlugin.class);
        registerPluginSafely("PushNotificationsPlugin", PushNotificationsPlugin.class);
        registerPluginSafely("SplashScreenPlugin", SplashScreenPlugin.class);
        registerPluginSafely("StatusBarPlugin", StatusBarPlugin.class);
        
        // Everything below calls getBridge, so it must come after super.onCreate, where
        // BridgeActivity sets up the bridge and its WebView.
        super.onCreate(savedInstanceState);

        // The interface is added before the audit listener so that the listener's per-page
        // re-attach and the first attach both use the same name.
        attachNativeDebugBridge();
        // The listener also fires for the page that forceWebViewReloadOnce loads, so that reload
        // produces a second round of status and JS snapshots.
        attachRuntimeBridgeAudit();
        logPluginStatus("onCreate");
        // A JavaScript interface is only visible to pages loaded after addJavascriptInterface, and
        // the first page is already loading by now. This reload lets that page see
        // FendalixPushDebugNative.
        forceWebViewReloadOnce();

        // Force-hide the splash after 2.5s from the JS side.
        scheduleHardSplashFallback();
        
        // Show a visible Toast so you know MainActivity itself is running
        Toast.makeText(this, "Fendalix Native Started", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the main looper and runs once, 2500 ms later. The script checks each link of
     * window.Capacitor.Plugins.SplashScreen before calling hide, so a missing plugin does nothing.
     * The null callback discards the result. A null bridge or WebView only logs.
     */
    private void scheduleHardSplashFallback() {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                Bridge b = getBridge();
                if (b == null || b.getWebView() == null) {
                    Log.e("FENDALIX_NATIVE", "Splash fallback: bridge/webview null");
                    return;
                }
                Log.e("FENDALIX_NATIVE", "Splash fallback: forcing SplashScreen.hide() via JS after 2500ms");
                // This goes through the WebView's own queue, so the script runs in a later
                // main-thread turn rather than inside this delayed task.
                b.getWebView().post(() -> {
                    b.getWebView().evaluateJavascript(
                        "try{window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.SplashScreen&&window.Capacitor.Plugins.SplashScreen.hide({fadeOutDuration:250});}catch(e){}",
                        null
                    );
                });
            } catch (Throwable t) {
                Log.e("FENDALIX_NATIVE", "Splash fallback failed", t);
            }
        }, 2500);
    }

    /**
     * Catching Throwable rather than Exception means errors thrown during registration are also
     * logged, and the remaining registrations still run. The label appears only in log text.
     */
    private void registerPluginSafely(String label, Class<? extends com.getcapacitor.Plugin> pcls) {
        try {
            registerPlugin(pcls);
            Log.e("FENDALIX_NATIVE", "Registered plugin: " + label + " (" + pcls.getName() + ")");
        } catch (Throwable t) {
            Log.e("FENDALIX_NATIVE", "FAILED to register plugin " + label, t);
        }
    }

    private void forceWebViewReloadOnce() {
        if (reloadedOnce) {
            return;
        }

        // The flag is set before the try, so a failed attempt is never retried in this activity
        // instance.
        reloadedOnce = true;

        try {
            Bridge bridge = getBridge();

            if (bridge != null && bridge.getWebView() != null) {
                // The reload is posted rather than run directly, so it happens after onCreate
                // returns and the current load has been started.
                bridge.getWebView().post(() -> {
                    Log.e("FENDALIX_NATIVE", "Forcing one-shot WebView reload so JS interface binds");
                    bridge.getWebView().reload();
                });
            }
        } catch (Exception e) {
            Log.e("FENDALIX_NATIVE", "Failed to reload WebView", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs plugin status again on every resume, including the first one, which follows
        // onCreate.
        logPluginStatus("onResume");
    }

    /**
     * Logs two independent views of the registry. First, getPlugin is called for six expected
     * names, giving a line such as "Plugin status at onCreate: App=true Browser=false ...".
     * Second, the keys of Bridge's private "plugins" map are read by reflection and logged sorted.
     * If reflection fails, the second line still appears with an empty list.
     */
    private void logPluginStatus(String phase) {
        try {
            Bridge bridge = getBridge();
            if (bridge == null) {
                Log.e("FENDALIX_NATIVE", "Bridge is null at " + phase);
                return;
            }

            List<String> expected = Arrays.asList(
                "App",
                "Browser",
                "Camera",
                "PushNotifications",
                "SplashScreen",
                "StatusBar"
            );

            StringBuilder status = new StringBuilder("Plugin status at " + phase + ": ");
            for (String name : expected) {
                status.append(name).append("=").append(bridge.getPlugin(name) != null).append(" ");
            }
            Log.e("FENDALIX_NATIVE", status.toString());

            List<String> pluginNames = new java.util.ArrayList<>();
            try {
                // getDeclaredField on Bridge.class finds the field only if Bridge itself declares
                // it, not a superclass.
                java.lang.reflect.Field pluginsField = Bridge.class.getDeclaredField("plugins");
                pluginsField.setAccessible(true);
                Object raw = pluginsField.get(bridge);
                if (raw instanceof java.util.Map) {
                    java.util.Map<?, ?> rawMap = (java.util.Map<?, ?>) raw;
                    for (Object key : rawMap.keySet()) {
                        pluginNames.add(String.valueOf(key));
                    }
                }
            } catch (Exception reflectionError) {
                Log.e("FENDALIX_NATIVE", "Unable to reflect Bridge.plugins at " + phase, reflectionError);
            }

            java.util.Collections.sort(pluginNames);
            Log.e("FENDALIX_NATIVE", "Registered plugin names at " + phase + ": " + pluginNames);
        } catch (Exception e) {
            Log.e("FENDALIX_NATIVE", "Failed to inspect plugins at " + phase, e);
        }
    }

    private void attachRuntimeBridgeAudit() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            Log.e("FENDALIX_NATIVE", "Cannot attach runtime bridge audit: bridge is null");
            return;
        }

        // onPageLoaded and onPageCommitVisible each log status and a JS snapshot, so one
        // navigation can produce two sets of entries with different phase labels.
        bridge.addWebViewListener(new com.getcapacitor.WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                logPluginStatus("pageLoaded-native");
                // A fresh PushDebugBridge is added on each load, so the interface stays registered
                // for whatever page loads next.
                reattachNativeDebugBridge(webView);
                dumpJsRuntime("pageLoaded-js", webView);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.e("FENDALIX_NATIVE", "Page commit visible: " + url);
                logPluginStatus("pageCommitVisible-native");
                dumpJsRuntime("pageCommitVisible-js", view);
            }
        });
    }

    /**
     * Adds the interface object under the name FendalixPushDebugNative. Pages see it only after a
     * later load, which forceWebViewReloadOnce supplies.
     */
    private void attachNativeDebugBridge() {
        try {
            Bridge bridge = getBridge();
            if (bridge == null || bridge.getWebView() == null) {
                Log.e("FENDALIX_NATIVE", "Cannot attach native debug bridge: bridge/webview is null");
                return;
            }

            bridge.getWebView().addJavascriptInterface(
                new PushDebugBridge(this),
                "FendalixPushDebugNative"
            );

            Log.e("FENDALIX_NATIVE", "Attached FendalixPushDebugNative JS bridge (will bind on next page load)");
        } catch (Exception e) {
            Log.e("FENDALIX_NATIVE", "Failed to attach native debug bridge", e);
        }
    }

    private void reattachNativeDebugBridge(WebView webView) {
        try {
            webView.addJavascriptInterface(
                new PushDebugBridge(this),
                "FendalixPushDebugNative"
            );
            Log.e("FENDALIX_NATIVE", "Re-attached FendalixPushDebugNative JS bridge on page load");
        } catch (Exception e) {
            Log.e("FENDALIX_NATIVE", "Failed to re-attach native debug bridge", e);
        }
    }

    /**
     * Returns exactly what getBridgeRegistrySnapshot returns. Both names are exposed to JavaScript
     * through PushDebugBridge.
     */
    public String getPushPluginSnapshot() {
        return getBridgeRegistrySnapshot();
    }

    public String getBridgeRegistrySnapshot() {
        try {
            Bridge bridge = getBridge();
            if (bridge == null) {
                return "{\"error\":\"Bridge is null\"}";
            }

            List<String> pluginNames = getBridgePluginNames(bridge);

            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"registeredPluginNames\":").append(toJsonArray(pluginNames)).append(",");
            json.append("\"bridgeHasGetPluginManager\":").append(hasMethod(Bridge.class, "getPluginManager")).append(",");
            json.append("\"bridgeLookup\":{");

            // Several spellings are tried because getPlugin looks up by exact name. Each candidate
            // becomes a key, and a miss gives {"present":false}.
            List<String> candidates = Arrays.asList("PushNotifications", "PushNotificationsPlugin", "pushNotifications", "App", "Browser");
            for (int i = 0; i < candidates.size(); i++) {
                String candidate = candidates.get(i);
                if (i > 0) {
                    json.append(",");
                }
                json.append(toJsonString(candidate)).append(":").append(pluginHandleToJson(bridge.getPlugin(candidate)));
            }

            json.append("},");
            json.append("\"cordovaPluginManager\":").append(getCordovaPluginManagerSnapshot(bridge)).append(",");
            // The asset text is embedded as a JSON string rather than raw. readAssetText may
            // return "ERROR: ...", which would not be valid JSON on its own.
            json.append("\"assetCapacitorPluginsJson\":").append(toJsonString(readAssetText("capacitor.plugins.json")));
            json.append("}");
            return json.toString();
        } catch (Exception e) {
            Log.e("FENDALIX_NATIVE", "Failed to build push plugin snapshot", e);
            return "{\"error\":" + toJsonString(String.valueOf(e)) + "}";
        }
    }

    /**
     * Returns the sorted keys of Bridge's private "plugins" map as strings. The list is empty if
     * the field is missing, unreadable or not a Map.
     */
    private List<String> getBridgePluginNames(Bridge bridge) {
        List<String> pluginNames = new java.util.ArrayList<>();
        try {
            java.lang.reflect.Field pluginsField = Bridge.class.getDeclaredField("plugins");
            pluginsField.setAccessible(true);
            Object raw = pluginsField.get(bridge);
            if (raw instanceof java.util.Map) {
                java.util.Map<?, ?> rawMap = (java.util.Map<?, ?>) raw;
                for (Object key : rawMap.keySet()) {
                    pluginNames.add(String.valueOf(key));
                }
            }
        } catch (Exception reflectionError) {
            Log.e("FENDALIX_NATIVE", "Unable to reflect Bridge.plugins", reflectionError);
        }
        java.util.Collections.sort(pluginNames);
        return pluginNames;
    }

    /**
     * A null handle gives {"present":false}. Otherwise the result adds id, pluginClass,
     * instanceClass (each null when absent) and the method names sorted alphabetically, for
     * example {"present":true,"id":"App",...,"methods":["exitApp",...]}.
     */
    private String pluginHandleToJson(PluginHandle handle) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"present\":").append(handle != null);

        if (handle != null) {
            Collection<PluginMethodHandle> methods = handle.getMethods();
            List<String> methodNames = new java.util.ArrayList<>();
            for (PluginMethodHandle method : methods) {
                methodNames.add(method.getName());
            }
            java.util.Collections.sort(methodNames);

            json.append(",\"id\":").append(toJsonString(handle.getId()));
            json.append(",\"pluginClass\":").append(toJsonString(handle.getPluginClass() != null ? handle.getPluginClass().getName() : null));
            json.append(",\"instanceClass\":").append(toJsonString(handle.getInstance() != null ? handle.getInstance().getClass().getName() : null));
            json.append(",\"methods\":").append(toJsonArray(methodNames));
        }

        json.append("}");
        return json.toString();
    }

    /**
     * getMethod matches only public methods with no parameters, inherited ones included. An
     * overload that takes arguments reports false.
     */
    private boolean hasMethod(Class<?> clazz, String methodName) {
        try {
            clazz.getMethod(methodName);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Takes two reflective hops: Bridge's private msgHandler, then a field named
     * cordovaPluginManager declared on msgHandler's runtime class. Either one being null gives
     * {"present":false}. Any lookup or access failure gives {"error":...}.
     */
    private String getCordovaPluginManagerSnapshot(Bridge bridge) {
        try {
            java.lang.reflect.Field msgHandlerField = Bridge.class.getDeclaredField("msgHandler");
            msgHandlerField.setAccessible(true);
            Object msgHandler = msgHandlerField.get(bridge);
            if (msgHandler == null) {
                return "{\"present\":false}";
            }

            java.lang.reflect.Field cordovaField = msgHandler.getClass().getDeclaredField("cordovaPluginManager");
            cordovaField.setAccessible(true);
            Object cordovaPluginManager = cordovaField.get(msgHandler);
            if (cordovaPluginManager == null) {
                return "{\"present\":false}";
            }

            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"present\":true,");
            json.append("\"className\":").append(toJsonString(cordovaPluginManager.getClass().getName())).append(",");
            json.append("\"mapFields\":{");

            boolean wroteField = false;
            java.lang.reflect.Field[] fields = cordovaPluginManager.getClass().getDeclaredFields();
            // getDeclaredFields covers only the manager's own class, not its superclasses. Only
            // Map-valued fields are written, and each is written as its sorted key list.
            for (java.lang.reflect.Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(cordovaPluginManager);
                if (value instanceof java.util.Map) {
                    java.util.Map<?, ?> mapValue = (java.util.Map<?, ?>) value;
                    // wroteField puts commas only between written entries, since non-Map fields
                    // are skipped and may come first.
                    if (wroteField) {
                        json.append(",");
                    }
                    wroteField = true;

                    List<String> keys = new java.util.ArrayList<>();
                    for (Object key : mapValue.keySet()) {
                        keys.add(String.valueOf(key));
                    }
                    java.util.Collections.sort(keys);

                    json.append(toJsonString(field.getName())).append(":").append(toJsonArray(keys));
                }
            }

            json.append("}");
            json.append("}");
            return json.toString();
        } catch (Exception e) {
            return "{\"error\":" + toJsonString(String.valueOf(e)) + "}";
        }
    }

    /**
     * readLine drops line terminators, so the asset comes back as one line with its lines joined
     * directly. For JSON this only removes whitespace. Any failure, such as a missing asset,
     * returns "ERROR: " followed by the exception text.
     */
    private String readAssetText(String assetName) {
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
            new java.io.InputStreamReader(getAssets().open(assetName))
        )) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            return "ERROR: " + e;
        }
    }

    /**
     * Quotes each element with toJsonString and joins them with commas. For example, [a, b] gives
     * ["a","b"], and an empty list gives [].
     */
    private static String toJsonArray(List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                json.append(",");
            }
            json.append(toJsonString(values.get(i)));
        }
        json.append("]");
        return json.toString();
    }

    /**
     * Null becomes the bare literal null. Backslashes are escaped first so the backslashes added
     * by later replacements are not doubled. For example, a"b becomes "a\"b".
     */
    private static String toJsonString(String value) {
        if (value == null) {
            return "null";
        }

        String escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");

        return "\"" + escaped + "\"";
    }

    private void dumpJsRuntime(String phase, WebView webView) {
        if (webView == null) {
            Log.e("FENDALIX_NATIVE", "WebView is null during JS runtime dump at " + phase);
            return;
        }

        // The IIFE returns a string from JSON.stringify, and every Capacitor call is behind a
        // typeof check. With no window.Capacitor, the result has null flags and empty arrays
        // instead of throwing.
        String script =
            "(function(){" +
            "try{" +
            "var cap=window.Capacitor||null;" +
            "var headers=Array.isArray(cap&&cap.PluginHeaders)?cap.PluginHeaders:[];" +
            "var plugins=cap&&cap.Plugins?Object.keys(cap.Plugins):[];" +
            "var result={" +
            "location:String(window.location.href)," +
            "platform:cap&&typeof cap.getPlatform==='function'?cap.getPlatform():null," +
            "isNative:cap&&typeof cap.isNativePlatform==='function'?cap.isNativePlatform():null," +
            "pushAvailable:cap&&typeof cap.isPluginAvailable==='function'?cap.isPluginAvailable('PushNotifications'):null," +
            "hasDebugBridge:Boolean(window.FendalixPushDebugNative)," +
            "pluginKeys:plugins," +
            "pluginHeaders:headers.map(function(h){return h&&h.name?h.name:null;}).filter(Boolean)" +
            "};" +
            "return JSON.stringify(result);" +
            "}catch(err){return JSON.stringify({error:String(err)});}" +
            "})();";

        // evaluateJavascript hands the callback the result JSON-encoded, so the logged value is a
        // quoted JSON string whose inner quotes are escaped.
        webView.post(() -> webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.e("FENDALIX_NATIVE", "JS runtime snapshot at " + phase + ": " + value);
            }
        }));
    }

    public static class PushDebugBridge {
        private final MainActivity activity;

        /**
         * The constructor is package-private, so instances come only from code in this package,
         * such as the two attach methods above.
         */
        PushDebugBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String getPushPluginSnapshot() {
            return activity.getPushPluginSnapshot();
        }

        @JavascriptInterface
        public String getBridgeRegistrySnapshot() {
            return activity.getBridgeRegistrySnapshot();
        }
    }
}
