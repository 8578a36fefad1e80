/*
 * Feeds TrackBridge five page messages in turn: global properties, a page view, an event, a
 * request for the current transp with a callback, and one with no method. Each record prints
 * through ShadowLog. After the main looper runs, the script the bridge sent to the WebView is
 * printed.
 */
package melvetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the WebView tracking bridge: it plays the app that shows a WebView and hands each
 * message of the page's script to TrackBridge, with Android's log shown on standard output.
 * Run it with: mvn -q test -Dtest=TrackBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackBridgeExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        TrackBridge.getInstance().init(activity);
        // The bridge evaluates callback scripts on this static WebView, so it must be set before
        // getNativePageTransp.
        TrackBridge.webView = webView;
        ShadowLog.stream = System.out;

        page("registerGlobalProperties", "1", "", "{\"channel\":\"web\",\"abtest\":\"B\"}");
        // The cusp's abtest A overrides the global B for this record only, and its transp becomes
        // what getNativePageTransp returns.
        page("sendPV", "2", "", "{\"sdkArgs\":{\"id\":\"home\",\"spm-cnt\":\"a1.home.0.0\","
                + "\"spm-url\":\"a1.entry.banner.1\",\"spm-pre\":\"a1.entry.0.0\"},"
                + "\"cusp\":{\"tab\":\"hot\",\"abtest\":\"A\"},\"ap\":{\"pageType\":\"h5\"},"
                + "\"transp\":{\"scm\":\"home.feed.1\"}}");
        page("sendEvent", "3", "", "{\"sdkArgs\":{\"id\":\"home\"},\"cusp\":{\"button\":\"buy\"}}");
        page("getNativePageTransp", "4", "window.onNativeTransp", "{}");
        // The script is evaluated on the main thread, so the looper must run before the last
        // script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("script sent to the WebView: " + shadowOf(webView).getLastEvaluatedJavascript());
        // An empty method name is only logged; no record is written.
        page("", "5", "", "{}");
    }

    private static void page(String method, String sid, String callback, String params) {
        // Plain string building: a value holding a quote or backslash would break the JSON.
        TrackBridge.getInstance().handleAction("{\"className\":\"TrackBridge\",\"methodName\":\"" + method
                + "\",\"sid\":\"" + sid + "\",\"callback\":\"" + callback + "\",\"params\":" + params + "}");
    }
}
