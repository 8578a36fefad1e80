/*
 * Plays one session against SytaRexPlugin. A BinaryMessenger defined here captures the handler the
 * plugin registers and prints each event sent back. call() passes each method with a result that
 * prints the reply. Permissions and network are set between the two isSupported calls, so the
 * first is refused and the second passes. initialize and setProtocols come before the login calls.
 */
package sytarex;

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

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start of the one-key-login plugin: it plays the Flutter engine, which attaches the plugin to
 * an app's Activity, and the Dart side, which calls the channel in the order a user's app does. It
 * prints each call, the plugin's reply and each track event sent back on the channel.
 * Run it with: mvn -q test -Dtest=OneKeyLoginExample
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginExample {
    /**
     * Set by the plugin in onAttachedToEngine; call() needs it.
     */
    private MethodChannel.MethodCallHandler handler;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger dart = new BinaryMessenger() {
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
                OneKeyLoginExample.this.handler = handler;
            }

            public void invokeMethod(String channel, String method, Object arguments) {
                // Each track event the plugin sends prints here with its map.
                System.out.println("   event " + channel + " " + method + ": " + arguments);
            }
        };
        SytaRexPlugin plugin = new SytaRexPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, dart));
        // The activity is given through a lambda; without one the plugin answers NO_ACTIVITY.
        plugin.onAttachedToActivity(() -> activity);

        // Without permissions this answers PERMISSION_REQUIRED and the plugin requests both.
        call("isSupported", null);
        System.out.println("-- the user grants the permissions; the device has mobile data and a validated network");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // An empty appKey is rejected with INVALID_PARAMS; the call with a key succeeds.
        call("initialize", Map.of("appKey", ""));
        call("initialize", Map.of("appKey", "demo-app-key"));
        // A .pdf link is shown through a PDF viewer page with the link encoded as a parameter; the
        // .html link is used as is.
        call("setProtocols", List.of(
                Map.of("fullName", "用户协议", "fileUrl", "https://agreements.example/user.pdf"),
                Map.of("fullName", "隐私政策", "fileUrl", "https://agreements.example/privacy.html")));
        call("isSupported", null);
        call("preLogin", null);
        // No reply at once: the answer comes from the SDK's token listener, and the login page
        // config read next is already set.
        call("performLogin", null);
        // getInstance returns the shared helper the plugin configured.
        AuthUIConfig page = PhoneNumberAuthHelper.getInstance(app, null).authUIConfig;
        System.out.println("   the login page shows " + page.get("appPrivacyOne") + " and " + page.get("appPrivacyTwo"));
        System.out.println("-- the SDK's callbacks arrive on the main thread");
        // Running the looper delivers the SDK's callbacks, which answer the waiting calls and send
        // their track events.
        shadowOf(Looper.getMainLooper()).idle();
        call("quitLoginPage", null);
        // Not a method of this plugin, so it answers notImplemented.
        call("getPlatformVersion", null);
        plugin.onDetachedFromActivity();
        // Detaching from the engine clears the handler; a login still waiting would get no reply.
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(app, dart));
    }

    private void call(String method, Object arguments) {
        System.out.println("-- " + method + (arguments != null ? " " + arguments : ""));
        // Replies print when they come, which for the login calls is after the looper runs.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("   " + method + " -> success " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("   " + method + " -> error " + errorCode + ": " + errorMessage);
            }

            public void notImplemented() {
                System.out.println("   " + method + " -> notImplemented");
            }
        });
    }
}
