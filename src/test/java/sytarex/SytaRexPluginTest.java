/*
 * Tests the one-key-login plugin through its Flutter method channel. setUp attaches it to a
 * messenger and an Activity as the engine does. call() sends a method and collects the answers in
 * a Reply, and every track event the plugin sends back lands in events. The device's permissions,
 * mobile-data switch and active network are set through Robolectric shadows. The shared
 * PhoneNumberAuthHelper is read to check the config the plugin gave it and to fire its listeners
 * by hand. idle() runs what the SDK posts to the main thread.
 */
package sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class SytaRexPluginTest {
    /**
     * A token result in the shape the plugin parses; %s takes the result code.
     */
    private static final String TOKEN_JSON = "{\"code\":\"%s\",\"msg\":\"m\"}";

    private Application app;
    private Activity activity;
    private SytaRexPlugin plugin;
    private FlutterPlugin.FlutterPluginBinding binding;
    private String channelName;
    private MethodChannel.MethodCallHandler handler;
    /**
     * Arguments of each onSytaRexTrackClicked call, oldest first; tests index into it by position.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    /** What the plugin answered one call with: "success", "error" or "notImplemented", and its value. */
    static class Reply implements MethodChannel.Result {
        /**
         * One entry per answer, so a second answer to the same call shows up as size 2.
         */
        final List<Object[]> answers = new ArrayList<>();

        public void success(Object result) { answers.add(new Object[] {"success", result}); }
        public void error(String code, String message, Object details) { answers.add(new Object[] {"error", code}); }
        public void notImplemented() { answers.add(new Object[] {"notImplemented", null}); }

        /**
         * Asserts exactly one answer of this kind and returns its value; error answers keep only
         * the code, so for them the value is the error code.
         */
        Object only(String kind) {
            assertEquals("answers", 1, answers.size());
            assertEquals(kind, answers.get(0)[0]);
            return answers.get(0)[1];
        }
    }

    @Before
    public void attachAsTheEngineDoes() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        binding = new FlutterPlugin.FlutterPluginBinding(app, new BinaryMessenger() {
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler h) {
                channelName = channel;
                handler = h;
            }

            // These asserts fail any test in which the plugin sends anything other than this one
            // track event.
            public void invokeMethod(String channel, String method, Object arguments) {
                assertEquals("flutter_one_key_login", channel);
                assertEquals("onSytaRexTrackClicked", method);
                events.add((Map<?, ?>) arguments);
            }
        });
        plugin = new SytaRexPlugin();
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
    }

    private Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // onMethodCall returns at once; answers that wait on the SDK appear in the Reply later.
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Grants both permissions and sets the data switch and the active network's capabilities. */
    private void device(boolean dataEnabled, int transport, boolean validated) {
        // With either permission missing, most calls stop at the permission gate.
        grant(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(dataEnabled);
        network(transport, validated);
    }

    private void network(int transport, boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // Every network built here has internet; only validation varies, which isSupported checks.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private PhoneNumberAuthHelper helper() {
        // The SDK hands back one shared helper, so this is the instance the plugin configured and
        // whose listeners the tests fire.
        return PhoneNumberAuthHelper.getInstance(app, null);
    }

    /** An initialised plugin on a device that can log in, with one login waiting on the SDK. */
    private Reply waitingLogin() {
        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        call("initialize", Map.of("appKey", "key"));
        Reply login = call("performLogin", null);
        // performLogin answers only when the token listener reports a final code, so the Reply is
        // returned still empty.
        assertEquals(0, login.answers.size());
        return login;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachAndDetachFollowTheEngineAndTheActivity() {
        assertEquals("flutter_one_key_login", channelName);
        // No permissions yet, so with an activity the gate answers PERMISSION_REQUIRED and without
        // one NO_ACTIVITY.
        assertEquals("PERMISSION_REQUIRED", call("isSupported", null).only("error"));
        plugin.onDetachedFromActivityForConfigChanges();
        assertEquals("NO_ACTIVITY", call("isSupported", null).only("error"));
        plugin.onReattachedToActivityForConfigChanges(() -> activity);
        assertEquals("PERMISSION_REQUIRED", call("isSupported", null).only("error"));
        plugin.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", call("isSupported", null).only("error"));

        Reply login = waitingLogin();
        // Detaching from the engine clears the handler and drops the waiting login: running the
        // looper afterwards gives it no answer.
        plugin.onDetachedFromEngine(binding);
        assertNull(handler);
        idle();
        assertEquals("a dropped login gets no reply", 0, login.answers.size());
    }

    @Test
    public void initializeNeedsAnAppKeyAndReusesTheSharedHelper() {
        // A missing appKey and an empty one are both INVALID_PARAMS.
        assertEquals("INVALID_PARAMS", call("initialize", Map.of()).only("error"));
        assertEquals("INVALID_PARAMS", call("initialize", Map.of("appKey", "")).only("error"));
        assertEquals(true, call("initialize", Map.of("appKey", "first")).only("success"));
        String applied = helper().sdkInfo;

        // A new engine attaches another plugin instance: it reuses the helper made before.
        SytaRexPlugin second = new SytaRexPlugin();
        second.onAttachedToEngine(binding);
        assertEquals(true, call("initialize", Map.of("appKey", "second")).only("success"));
        // sdkInfo still holds what the first initialize set, so the second key did not replace it.
        assertEquals(applied, helper().sdkInfo);
    }

    @Test
    public void isSupportedChecksMobileDataAndTheNetworkThenStartsTheSdksCheck() {
        // Trace: data off gives false; data on with an unvalidated network gives false; data on
        // with a validated cellular network gives true.
        device(false, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        call("initialize", Map.of("appKey", "key"));
        assertEquals(false, call("isSupported", null).only("success"));
        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, false);
        assertEquals(false, call("isSupported", null).only("success"));
        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        assertEquals(true, call("isSupported", null).only("success"));
    }

    @Test
    public void permissionGateRequestsBothPermissionsOrAnswersNoActivity() {
        // The gate asks for both permissions in one request with code 1001 and answers
        // PERMISSION_REQUIRED at once.
        assertEquals("PERMISSION_REQUIRED", call("preLogin", null).only("error"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
        grant(Manifest.permission.ACCESS_NETWORK_STATE);
        plugin.onDetachedFromActivity();
        // One granted permission is not enough; with the activity detached the gate answers
        // NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", call("performLogin", null).only("error"));
        assertEquals("initialize, setProtocols and quitLoginPage skip the gate",
                "success", call("setProtocols", null).answers.get(0)[0]);
    }

    @Test
    public void preLoginAnswersAMapAndSendsATrackEvent() {
        device(false, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        // With data off, preLogin answers success carrying canLogin false and errorCode
        // NO_MOBILE_DATA, and sends an event with that code.
        Map<?, ?> noData = (Map<?, ?>) call("preLogin", null).only("success");
        assertEquals(false, noData.get("canLogin"));
        assertEquals("NO_MOBILE_DATA", noData.get("errorCode"));
        assertEquals("NO_MOBILE_DATA", events.get(0).get("resultCode"));

        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        // With data on but no initialize, it is an error instead.
        assertEquals("NOT_INITIALIZED", call("preLogin", null).only("error"));
        call("initialize", Map.of("appKey", "key"));
        Reply failed = call("preLogin", null);
        // Running the looper delivers the helper's own answer, a failed pre-login, reported as
        // errorCode PRE_LOGIN_FAILED.
        idle();
        assertEquals("PRE_LOGIN_FAILED", ((Map<?, ?>) failed.only("success")).get("errorCode"));
        assertEquals("PRE_LOGIN_FAILED", events.get(1).get("resultCode"));

        Reply succeeded = call("preLogin", null);
        // Firing the pre-login listener with a vendor string answers canLogin true with that
        // vendor.
        helper().preLoginListener.onTokenSuccess("CMCC");
        Map<?, ?> answer = (Map<?, ?>) succeeded.only("success");
        assertEquals(true, answer.get("canLogin"));
        assertEquals("CMCC", answer.get("vendor"));
        assertEquals("PRE_LOGIN_SUCCESS", events.get(2).get("resultCode"));
    }

    @Test
    public void performLoginRegistersTheListenersAndAnswersWithTheTokenData() {
        device(false, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        // Unlike preLogin, performLogin answers NO_MOBILE_DATA as an error.
        assertEquals("NO_MOBILE_DATA", call("performLogin", null).only("error"));
        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        assertEquals("NOT_INITIALIZED", call("performLogin", null).only("error"));

        Reply login = waitingLogin();
        // Before any answer, performLogin has given the helper a page config and a click listener.
        assertNotNull(helper().authUIConfig);
        assertNotNull(helper().uiClickListener);
        // The looper delivers the helper's token result with code 600002, which answers the login
        // with its raw JSON and sends an event with that code.
        idle();
        String raw = (String) ((Map<?, ?>) login.only("success")).get("rawData");
        assertEquals("600002", com.alibaba.fastjson.JSON.parseObject(raw).getString("code"));
        assertEquals("600002", events.get(events.size() - 1).get("resultCode"));
    }

    @Test
    public void setProtocolsShapesTheNextLoginPageAndDefaultsToTwoAgreements() {
        device(true, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        call("initialize", Map.of("appKey", "key"));
        assertEquals(true, call("setProtocols", List.of(
                Map.of("fullName", "Terms", "fileUrl", "https://a.example/t.PDF"),
                Map.of("fullName", "Privacy", "fileUrl", "https://a.example/p.html"))).only("success"));
        call("performLogin", null);
        AuthUIConfig page = helper().authUIConfig;
        // fullName is wrapped in 《》; the upper-case .PDF link still goes through the viewer URL
        // with the link percent-encoded, while the .html link is kept.
        assertEquals(List.of("《Terms》", "https://mozilla.github.io/pdf.js/web/viewer.html?file=https%3A%2F%2Fa.example%2Ft.PDF"),
                page.get("appPrivacyOne"));
        assertEquals(List.of("《Privacy》", "https://a.example/p.html"), page.get("appPrivacyTwo"));

        // setProtocols with null brings back the two default agreements on the next login page.
        call("setProtocols", null);
        call("performLogin", null);
        page = helper().authUIConfig;
        assertEquals(List.of("《示例平台服务协议》", "https://agreements.example/platform-service.html"), page.get("appPrivacyOne"));
        assertEquals(List.of("《示例平台隐私政策》", "https://agreements.example/privacy-policy.html"), page.get("appPrivacyTwo"));
    }

    @Test
    public void quitLoginPageCancelsTheWaitingLogin() {
        assertEquals("NOT_INITIALIZED", call("quitLoginPage", null).only("error"));
        Reply login = waitingLogin();
        // quitLoginPage answers success and ends the waiting login with USER_CANCELLED; the looper
        // run after adds no second answer.
        assertEquals(true, call("quitLoginPage", null).only("success"));
        assertEquals("USER_CANCELLED", login.only("error"));
        idle();
        assertEquals(1, login.answers.size());
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // Any method the plugin does not know answers notImplemented.
        call("getPlatformVersion", null).only("notImplemented");
    }

    @Test
    public void trackEventsComeFromTheTokenPreLoginAndClickListenersWithTimestampAndPlatform() {
        waitingLogin();
        // Trace: code 600001 sends two events, then the click one, then the pre-login one, four in
        // all, so the click is index 2 and the pre-login index 3.
        helper().authListener.onTokenSuccess(String.format(TOKEN_JSON, "600001"));
        helper().uiClickListener.onClick("700002", activity, "");
        call("preLogin", null);
        helper().preLoginListener.onTokenSuccess("CUCC");
        assertEquals(4, events.size());
        for (Map<?, ?> event : events) {
            // Every event carries a Long timestamp and platform Android, whatever listener sent
            // it.
            assertTrue(event.get("timestamp") instanceof Long);
            assertEquals("Android", event.get("platform"));
        }
        assertEquals("UIClickListener", events.get(2).get("source"));
        assertEquals("PRE_LOGIN_SUCCESS", events.get(3).get("resultCode"));
    }

    @Test
    public void networkCheckerDefaultsOppositeWaysAndFallsBackToTheCellularNetwork() {
        // With no permissions and no network set, mobile data reads as off while the network reads
        // as available.
        assertEquals(false, SytaRexPlugin.NetworkChecker.INSTANCE.isMobileDataEnabled(app));
        assertEquals(true, SytaRexPlugin.NetworkChecker.INSTANCE.isNetworkAvailable(app));

        grant(Manifest.permission.ACCESS_NETWORK_STATE);
        network(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        // The data switch is never turned on here, yet a cellular active network counts as mobile
        // data; a Wi-Fi one does not.
        assertEquals(true, SytaRexPlugin.NetworkChecker.INSTANCE.isMobileDataEnabled(app));
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        assertEquals(false, SytaRexPlugin.NetworkChecker.INSTANCE.isMobileDataEnabled(app));
    }

    @Test
    public void onlyFinalTokenCodesAnswerTheWaitingLoginAndOnlyOnce() {
        for (String code : new String[] {"600000", "600002", "700000", "700001", "600011"}) {
            Reply login = waitingLogin();
            // Each of these codes answers the login with the raw JSON; the two later callbacks
            // must leave that single answer alone.
            helper().authListener.onTokenSuccess(String.format(TOKEN_JSON, code));
            assertEquals(code, String.format(TOKEN_JSON, code), ((Map<?, ?>) login.only("success")).get("rawData"));
            helper().authListener.onTokenSuccess(String.format(TOKEN_JSON, "600000"));
            helper().authListener.onTokenFailed(String.format(TOKEN_JSON, "600011"));
            assertEquals(code, 1, login.answers.size());
        }
        Reply failed = waitingLogin();
        // Through onTokenFailed, 700006 answers the login, though through onTokenSuccess below it
        // only tracks.
        helper().authListener.onTokenFailed(String.format(TOKEN_JSON, "700006"));
        assertEquals(String.format(TOKEN_JSON, "700006"), ((Map<?, ?>) failed.only("success")).get("rawData"));

        Reply login = waitingLogin();
        int before = events.size();
        String[] trackOnly = {"600001", "700002", "700003", "700005", "700006", "700007", "700008", "700009", "600024"};
        for (String code : trackOnly) {
            helper().authListener.onTokenSuccess(String.format(TOKEN_JSON, code));
        }
        // None of these codes answers the login; 9 codes give 2 × 9 − 1 = 17 events.
        assertEquals(0, login.answers.size());
        // Each code sends its event; all but 600024 send a second one of their own.
        assertEquals(2 * trackOnly.length - 1, events.size() - before);
    }

    @Test
    public void uiClickEventsCarryTheCodeTheParsedFieldsAndTheAction() {
        waitingLogin();
        String json = "{\"isChecked\":true,\"privacyName\":\"Terms\",\"privacyUrl\":\"https://a.example/t\"}";
        // A click with JSON data spreads its fields into the event beside code, source and raw
        // data; 700003 gets the action checkbox_click.
        helper().uiClickListener.onClick("700003", activity, json);
        Map<?, ?> event = events.get(events.size() - 1);
        assertEquals("700003", event.get("resultCode"));
        assertEquals("UIClickListener", event.get("source"));
        assertEquals(json, event.get("rawData"));
        assertEquals(true, event.get("isChecked"));
        assertEquals("Terms", event.get("privacyName"));
        assertEquals("https://a.example/t", event.get("privacyUrl"));
        assertEquals("checkbox_click", event.get("action"));

        // Data that is not JSON is kept as rawData, and this click gets the action unknown.
        helper().uiClickListener.onClick("700004", activity, "not json");
        event = events.get(events.size() - 1);
        assertEquals("unknown", event.get("action"));
        assertEquals("not json", event.get("rawData"));
    }
}
