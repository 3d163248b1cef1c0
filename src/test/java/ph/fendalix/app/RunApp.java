package ph.fendalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays Android's part for MainActivity (mvn -q test -Dtest=RunApp). It creates the
 * activity, lets 2500 ms pass, loads the start page once and calls the debug bridge as the page
 * would, printing the log as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageCommitVisible(webView, url);
        shadow.getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity.PushDebugBridge debugBridge =
            (MainActivity.PushDebugBridge) shadow.getJavascriptInterface("FendalixPushDebugNative");
        System.out.println("getBridgeRegistrySnapshot(): " + debugBridge.getBridgeRegistrySnapshot());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
