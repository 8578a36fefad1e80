/*
 * Drives TrackBridge.handleAction with JSON messages as a page's script sends them. It checks two
 * outcomes: the JSON records TrackManager logs under its tag, read back from ShadowLog, and the
 * script evaluated on the WebView. The tests cover page views and events, and spm values and
 * transp taken from the current page. They also cover global properties, the callback answer's
 * format, which callback names are used, and actions that are only logged.
 */
package melvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackBridgeTest {
    private WebView webView;

    @Before
    public void initAsTheAppDoes() {
        TrackBridge.getInstance().init(RuntimeEnvironment.getApplication());
        webView = new WebView(RuntimeEnvironment.getApplication());
        // getNativePageTransp answers through this static field, so each test points it at a new
        // WebView whose last script can be read.
        TrackBridge.webView = webView;
    }

    private static void page(String method, String sid, String callback, String params) {
        // className here is not TrackBridge and the calls still reach its methods; only an empty
        // className or methodName is refused.
        TrackBridge.getInstance().handleAction("{\"className\":\"T\",\"methodName\":\"" + method
                + "\",\"sid\":\"" + sid + "\",\"callback\":\"" + callback + "\",\"params\":" + params + "}");
    }

    private static List<ShadowLog.LogItem> records() {
        // Each record TrackManager writes is one log line under its tag, so these lines are the
        // records in order.
        return ShadowLog.getLogsForTag(TrackManager.TAG);
    }

    private static JSONObject lastRecord() throws Exception {
        List<ShadowLog.LogItem> records = records();
        // Parses the newest record; the tests read it right after a call, so it is that call's
        // record.
        return new JSONObject(records.get(records.size() - 1).msg);
    }

    @Test
    public void sendPvTracksThePageViewWithItsValues() throws Exception {
        // Mapping shown by the asserts: sdkArgs.id becomes the page, cusp becomes args, and
        // sdkArgs, ap and transp are kept under their own keys.
        page("sendPV", "1", "", "{\"sdkArgs\":{\"id\":\"home\",\"spm-cnt\":\"a.home\",\"spm-pre\":\"a.pre\","
                + "\"spm-url\":\"a.url\"},\"cusp\":{\"tab\":\"hot\"},\"ap\":{\"pageType\":\"h5\"},"
                + "\"transp\":{\"scm\":\"s1\"}}");
        JSONObject record = lastRecord();
        assertEquals("pageView", record.getString("kind"));
        assertEquals("home", record.getString("page"));
        JSONObject sdkArgs = record.getJSONObject("sdkArgs");
        assertEquals("a.home", sdkArgs.getString("spm-cnt"));
        assertEquals("a.pre", sdkArgs.getString("spm-pre"));
        assertEquals("a.url", sdkArgs.getString("spm-url"));
        assertEquals("hot", record.getJSONObject("args").getString("tab"));
        assertEquals("h5", record.getJSONObject("ap").getString("pageType"));
        assertEquals("s1", record.getJSONObject("transp").getString("scm"));
    }

    @Test
    public void sendEventTracksAnEventWithTheCurrentPagesSpm() throws Exception {
        page("sendPV", "1", "", "{\"sdkArgs\":{\"id\":\"p\",\"spm-cnt\":\"e.cnt\",\"spm-pre\":\"e.pre\",\"spm-url\":\"e.url\"}}");
        // The event gives no spm values, yet its record carries e.cnt, e.pre and e.url from the
        // page view before it.
        page("sendEvent", "2", "", "{\"sdkArgs\":{\"id\":\"p\"},\"cusp\":{\"button\":\"buy\"}}");
        JSONObject record = lastRecord();
        assertEquals("event", record.getString("kind"));
        assertEquals("buy", record.getJSONObject("args").getString("button"));
        JSONObject sdkArgs = record.getJSONObject("sdkArgs");
        assertEquals("e.cnt", sdkArgs.getString("spm-cnt"));
        assertEquals("e.pre", sdkArgs.getString("spm-pre"));
        assertEquals("e.url", sdkArgs.getString("spm-url"));
    }

    @Test
    public void globalPropertiesGoWithLaterRecordsAndTheCallsOwnArgsWin() throws Exception {
        // Trace: globals {channel: web, abtest: B}; the page view's cusp abtest A wins for that
        // record only, and the later event without cusp gets B back.
        page("registerGlobalProperties", "1", "", "{\"channel\":\"web\",\"abtest\":\"B\"}");
        page("sendPV", "2", "", "{\"sdkArgs\":{\"id\":\"g\"},\"cusp\":{\"abtest\":\"A\"}}");
        JSONObject args = lastRecord().getJSONObject("args");
        assertEquals("web", args.getString("channel"));
        assertEquals("A", args.getString("abtest"));
        page("sendEvent", "3", "", "{\"sdkArgs\":{\"id\":\"g\"}}");
        args = lastRecord().getJSONObject("args");
        assertEquals("web", args.getString("channel"));
        assertEquals("B", args.getString("abtest"));
    }

    @Test
    public void getNativePageTranspCallsThePagesCallbackWithTheCurrentTransp() {
        page("sendPV", "1", "", "{\"sdkArgs\":{\"id\":\"t\"},\"transp\":{\"scm\":\"x\"}}");
        page("getNativePageTransp", "7", "cb", "{}");
        // The answer is evaluated on the main thread, so the looper runs first; its shape is
        // try{callback(sid,{msg,code,result:{transp,sid}})}catch(e){}.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("try{cb(\"7\",{\"msg\":\"UA_SUCCESS\",\"code\":0,\"result\":{\"transp\":{\"scm\":\"x\"},\"sid\":\"7\"}})}catch(e){}",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void thePagesSidAndCallbackAreNotRunAsScript() {
        // The sid is written into the script as a quoted string, so its comma and call stay text.
        page("getNativePageTransp", "a,alert(1)", "window.cb", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("try{window.cb(\"a,alert(1)\",{"));
        // A callback that is not a plain name is not used: no new script is evaluated, so the last
        // one is still the first call's.
        page("getNativePageTransp", "8", "alert(1);cb", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("try{window.cb(\"a,alert(1)\",{"));
    }

    @Test
    public void pageViewsAndEventsWithoutSdkArgsAreTrackedOnTheUnknownPage() throws Exception {
        // Without sdkArgs there is no id, and both kinds fall back to the page name unknown.
        page("sendPV", "1", "", "{\"cusp\":{\"tab\":\"hot\"}}");
        assertEquals("pageView", lastRecord().getString("kind"));
        assertEquals("unknown", lastRecord().getString("page"));
        page("sendEvent", "2", "", "{\"cusp\":{\"button\":\"buy\"}}");
        assertEquals("event", lastRecord().getString("kind"));
        assertEquals("unknown", lastRecord().getString("page"));
    }

    @Test
    public void otherRegisteredMethodsAreLoggedAndAcknowledged() throws Exception {
        int before = records().size();
        for (String method : new String[] {"clearGlobalProperties", "getGlobalProperties", "getGlobalProperty",
                "unregisterGlobalProperty", "updatePageUtparam", "updateNextPageUtparam"}) {
            // Each of these methods logs its name under the MelveTiaRT tag; its handler in the
            // static handlers map answers UA_SUCCESS with code 0 whatever it gets.
            page(method, "1", "", "{\"key\":\"channel\"}");
            String lastLog = ShadowLog.getLogsForTag("MelveTiaRT").get(ShadowLog.getLogsForTag("MelveTiaRT").size() - 1).msg;
            assertTrue(lastLog, lastLog.contains(method));
            JSONObject answer = ((JsBridgeHandler) TrackBridge.handlers.get(method)).handle("1", "", new JSONObject());
            assertEquals("UA_SUCCESS", answer.getString("msg"));
            assertEquals(0, answer.getInt("code"));
        }
        // None of them writes a record.
        assertEquals(before, records().size());
    }

    @Test
    public void anActionWithoutClassOrMethodIsLoggedAndIgnored() {
        int before = records().size();
        // An empty className and an empty methodName are each refused with one log line, and
        // neither reaches sendPV.
        TrackBridge.getInstance().handleAction("{\"className\":\"\",\"methodName\":\"sendPV\",\"params\":{\"sdkArgs\":{\"id\":\"x\"}}}");
        page("", "1", "", "{\"sdkArgs\":{\"id\":\"x\"}}");
        assertEquals(before, records().size());
        assertEquals(2, ShadowLog.getLogsForTag("MelveTiaRT").stream()
                .filter(item -> item.msg.contains("className or method is empty")).count());
    }

    @Test
    public void givenSpmValuesBecomeCurrentAndMissingOnesAndTranspComeFromTheCurrentPage() throws Exception {
        page("sendPV", "1", "", "{\"sdkArgs\":{\"id\":\"one\",\"spm-cnt\":\"c1\",\"spm-pre\":\"p1\",\"spm-url\":\"u1\"},"
                + "\"transp\":{\"scm\":\"t1\"}}");
        // Trace: this view gives only spm-cnt c2, so spm-pre p1 and spm-url u1 come from the
        // first, c2 becomes current, and with no transp given the record keeps t1.
        page("sendPV", "2", "", "{\"sdkArgs\":{\"id\":\"two\",\"spm-cnt\":\"c2\"}}");
        JSONObject record = lastRecord();
        JSONObject sdkArgs = record.getJSONObject("sdkArgs");
        assertEquals("c2", sdkArgs.getString("spm-cnt"));
        assertEquals("p1", sdkArgs.getString("spm-pre"));
        assertEquals("u1", sdkArgs.getString("spm-url"));
        assertEquals("c2", TrackManager.getInstance().getSpmCnt());
        assertEquals("t1", record.getJSONObject("transp").getString("scm"));
    }

    @Test
    public void anEmptyCuspIsIgnoredAndBridgeNameAndVersionGoIntoTheSdkArgs() throws Exception {
        // An empty cusp makes args hold $$_ignore set to "1", and _bridgeName and _bridgeVersion
        // from params land in sdkArgs.
        page("sendPV", "1", "", "{\"sdkArgs\":{\"id\":\"b\"},\"cusp\":{},\"_bridgeName\":\"web\",\"_bridgeVersion\":\"2.1\"}");
        JSONObject record = lastRecord();
        assertEquals("1", record.getJSONObject("args").getString("$$_ignore"));
        assertEquals("web", record.getJSONObject("sdkArgs").getString("_bridgeName"));
        assertEquals("2.1", record.getJSONObject("sdkArgs").getString("_bridgeVersion"));
        page("sendEvent", "2", "", "{\"sdkArgs\":{\"id\":\"b\"}}");
        // The event has no cusp key, so no marker; events carry no transp at all.
        assertFalse(lastRecord().getJSONObject("args").has("$$_ignore"));
        assertNull(lastRecord().optJSONObject("transp"));
    }
}
