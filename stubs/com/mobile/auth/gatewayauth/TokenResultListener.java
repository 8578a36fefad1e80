// Stand-in for the phone-number login SDK, a sign-in service that is not rebuilt here.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String jsonString);

    void onTokenFailed(String jsonString);
}
