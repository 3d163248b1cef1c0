/*
 * Robolectric tests that build MainActivity through its lifecycle before each test and check what
 * it does from the outside: the plugins in the stub Bridge, the start page, a toast, the
 * FENDALIX_NATIVE log lines, the scripts handed to the WebView and the JavaScript interface it
 * adds. Page events are driven by calling the Bridge's WebViewClient callbacks by hand, then
 * idling the main looper so that any work the activity posted runs before the checks. Each test
 * gets fresh fields from startApp, so no state is shared between tests.
 */
package ph.fendalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Name under which the activity is expected to add its JavaScript interface; tests fetch the
     * object back through the shadow's getJavascriptInterface.
     */
    private static final String DEBUG_BRIDGE = "FendalixPushDebugNative";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private long createdAt;

    @Before
    public void startApp() {
        // Read before setup() so the 2500 ms splash deadline is measured from no later than
        // onCreate.
        createdAt = SystemClock.uptimeMillis();
        // setup() drives create, start, resume and visible, so one onResume and one reload have
        // already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        shadowWebView = shadowOf(webView);
    }

    private static List<String> log() {
        return ShadowLog.getLogsForTag("FENDALIX_NATIVE").stream()
            .map(item -> item.msg)
            .collect(Collectors.toList());
    }

    /**
     * Matching by prefix rather than the whole line keeps the check on one field, while App=false
     * would still give no match.
     */
    private static long countStartingWith(String prefix) {
        return log().stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void launchRegistersEveryPluginBeforeTheBridgeIsBuilt() {
        Bridge bridge = activity.getBridge();
        // Ids are the class names less their Plugin suffix, as the stub PluginHandle derives them;
        // an unknown id gives null, and the id is the failure message.
        for (String id : new String[] {"App", "Browser", "Camera", "PushNotifications", "SplashScreen", "StatusBar"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        // The stub Bridge loads this URL in its constructor.
        assertEquals("file:///android_asset/public/index.html", shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Fendalix Native Started", ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains("Registered plugin: PushNotificationsPlugin "
            + "(com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin)"));
        assertTrue(log().contains("Plugin status at onCreate: App=true Browser=true Camera=true "
            + "PushNotifications=true SplashScreen=true StatusBar=true "));
        assertTrue(log().contains(
            "Registered plugin names at onCreate: [App, Browser, Camera, PushNotifications, SplashScreen, StatusBar]"));
    }

    @Test
    public void eachResumeLogsThePluginStatusAgain() {
        // setup() already resumed once, so the count starts at 1 and pause().resume() raises it to
        // 2.
        assertEquals(1, countStartingWith("Plugin status at onResume: App=true"));
        controller.pause().resume();
        assertEquals(2, countStartingWith("Plugin status at onResume: App=true"));
    }

    @Test
    public void webViewIsReloadedOnceOnly() {
        // The single reload from startup must stay the only one after another resume and a
        // finished page load.
        assertEquals(1, shadowWebView.getReloadInvocations());
        controller.pause().resume();
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void splashIsHiddenFromJavaScriptAfter2500Ms() {
        // setup() itself lets some time pass after onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(createdAt + 2499 - SystemClock.uptimeMillis()));
        // Time stands still unless the looper is idled, so this lands at createdAt + 2499; e.g.
        // createdAt 100 and uptime 140 after setup give an idle of 2459 ms, reaching 2599.
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        // The extra millisecond reaches createdAt + 2500, proving the hide script runs at that
        // mark and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("window.Capacitor.Plugins.SplashScreen.hide("));
        assertTrue(log().contains("Splash fallback: forcing SplashScreen.hide() via JS after 2500ms"));
    }

    @Test
    public void debugBridgeReportsTheRegistry() throws Exception {
        // getJavascriptInterface returns Object, so it is cast to call the methods directly, as
        // page script would.
        MainActivity.PushDebugBridge debugBridge =
            (MainActivity.PushDebugBridge) shadowWebView.getJavascriptInterface(DEBUG_BRIDGE);
        String text = debugBridge.getBridgeRegistrySnapshot();
        // Both methods give the same JSON text.
        assertEquals(text, debugBridge.getPushPluginSnapshot());

        JSONObject snapshot = new JSONObject(text);
        assertEquals(new JSONArray("[\"App\",\"Browser\",\"Camera\",\"PushNotifications\",\"SplashScreen\",\"StatusBar\"]").toString(),
            snapshot.getJSONArray("registeredPluginNames").toString());
        // The stub Bridge declares no getPluginManager method, and the snapshot reports false.
        assertFalse(snapshot.getBoolean("bridgeHasGetPluginManager"));

        JSONObject lookup = snapshot.getJSONObject("bridgeLookup");
        JSONObject push = lookup.getJSONObject("PushNotifications");
        assertTrue(push.getBoolean("present"));
        assertEquals("PushNotifications", push.getString("id"));
        assertEquals("com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin", push.getString("pluginClass"));
        assertEquals(push.getString("pluginClass"), push.getString("instanceClass"));
        // The stub plugin classes declare no public methods, so the list is empty.
        assertEquals(0, push.getJSONArray("methods").length());
        assertTrue(lookup.getJSONObject("App").getBoolean("present"));
        // The stub's map is keyed by exact id and HashMap lookups are case-sensitive, so the class
        // name and the lower-case id both miss.
        assertEquals("{\"present\":false}", lookup.getJSONObject("PushNotificationsPlugin").toString());
        assertEquals("{\"present\":false}", lookup.getJSONObject("pushNotifications").toString());

        assertTrue(snapshot.getJSONObject("cordovaPluginManager").has("error"));
        // The asset plugin list is carried as a JSON string inside the snapshot, so it is parsed
        // again; index 3 is the fourth entry.
        JSONArray assetPlugins = new JSONArray(snapshot.getString("assetCapacitorPluginsJson"));
        assertEquals(6, assetPlugins.length());
        assertEquals("@capacitor/push-notifications", assetPlugins.getJSONObject(3).getString("pkg"));
    }

    @Test
    public void snapshotBeforeOnCreateReportsTheMissingBridge() {
        // get() without setup() gives an activity whose onCreate never ran, so no Bridge exists
        // yet.
        MainActivity notCreated = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals("{\"error\":\"Bridge is null\"}", notCreated.getBridgeRegistrySnapshot());
    }

    @Test
    public void pageLoadsAreAudited() {
        String url = shadowWebView.getLastLoadedUrl();
        Object firstBridge = shadowWebView.getJavascriptInterface(DEBUG_BRIDGE);

        // Calling the Bridge's client forwards the event to the listeners the activity added.
        shadowWebView.getWebViewClient().onPageCommitVisible(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log().contains("Page commit visible: " + url));
        assertEquals(1, countStartingWith("Plugin status at pageCommitVisible-native: App=true"));
        // evaluateJavascript runs no script under Robolectric, so the callback is fed a
        // JSON-encoded string by hand and its text must appear unchanged in the log.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"hasDebugBridge\\\":true}\"");
        assertTrue(log().contains("JS runtime snapshot at pageCommitVisible-js: \"{\\\"hasDebugBridge\\\":true}\""));

        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, countStartingWith("Plugin status at pageLoaded-native: App=true"));
        assertTrue(log().contains("Re-attached FendalixPushDebugNative JS bridge on page load"));
        // Page load adds a new interface object, so the reference taken before it is no longer the
        // registered one.
        assertNotSame(firstBridge, shadowWebView.getJavascriptInterface(DEBUG_BRIDGE));
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("hasDebugBridge:Boolean(window.FendalixPushDebugNative)"));
        // After page load the latest evaluated script is the runtime probe, so this callback
        // belongs to its pageLoaded-js log line.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{}\"");
        assertTrue(log().contains("JS runtime snapshot at pageLoaded-js: \"{}\""));
    }
}
