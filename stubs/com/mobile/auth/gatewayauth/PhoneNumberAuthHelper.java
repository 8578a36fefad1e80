// Stand-in for the phone-number login SDK, a sign-in service that is not rebuilt here. It reaches
// no carrier and can show no auth page: a login answers 600002 and a pre-login fails, each later
// on the main thread as the SDK's callbacks come. It keeps what it is given in fields, so that
// only a test's own call can play another outcome through the listeners.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    private static PhoneNumberAuthHelper instance;

    public String sdkInfo;
    public AuthUIConfig authUIConfig;
    public TokenResultListener authListener;
    public AuthUIControlClickListener uiClickListener;
    public PreLoginResultListener preLoginListener;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        if (listener != null) {
            instance.authListener = listener;
        }
        return instance;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    /**
     * Empty here, whereas the SDK runs the check and reports its result through the token
     * listener.
     */
    public void checkEnvAvailable(int serviceType) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void getLoginToken(Context context, int timeoutMs) {
        final TokenResultListener listener = authListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onTokenFailed("{\"code\":\"600002\",\"msg\":\"no auth page: no carrier is reached\"}"));
        }
    }

    public void accelerateLoginPage(int timeoutMs, PreLoginResultListener listener) {
        preLoginListener = listener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onTokenFailed("", "no carrier is reached"));
    }

    /**
     * Does nothing here; the SDK closes its auth page, which this stub never opens.
     */
    public void quitLoginPage() {
    }
}
