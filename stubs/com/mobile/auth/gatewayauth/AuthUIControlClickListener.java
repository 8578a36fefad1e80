// Stand-in for the phone-number login SDK, a sign-in service that is not rebuilt here.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
