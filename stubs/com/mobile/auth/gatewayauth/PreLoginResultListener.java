// Stand-in for the phone-number login SDK, a sign-in service that is not rebuilt here.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String errorMsg);
}
