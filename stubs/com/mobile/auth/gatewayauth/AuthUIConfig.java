// Stand-in for the phone-number login SDK, a sign-in service that is not rebuilt here: the auth
// page's settings, each kept under its setter's name (setAppPrivacyOne as "appPrivacyOne"), so that
// what the page would show can be read back.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A setting never set gives null here, whereas the SDK's own config falls back to its defaults
     * for unset settings and is read through typed getters, not by name.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setStatusBarHidden(boolean value) {
            return set("statusBarHidden", value);
        }

        public Builder setStatusBarColor(int value) {
            return set("statusBarColor", value);
        }

        public Builder setLightColor(boolean value) {
            return set("lightColor", value);
        }

        public Builder setBottomNavColor(int value) {
            return set("bottomNavColor", value);
        }

        public Builder setNavHidden(boolean value) {
            return set("navHidden", value);
        }

        public Builder setNavColor(int value) {
            return set("navColor", value);
        }

        public Builder setNavReturnImgPath(String value) {
            return set("navReturnImgPath", value);
        }

        public Builder setNavReturnScaleType(ImageView.ScaleType value) {
            return set("navReturnScaleType", value);
        }

        public Builder setNavReturnImgWidth(int value) {
            return set("navReturnImgWidth", value);
        }

        public Builder setNavReturnImgHeight(int value) {
            return set("navReturnImgHeight", value);
        }

        public Builder setNavText(String value) {
            return set("navText", value);
        }

        public Builder setNavTextSize(int value) {
            return set("navTextSize", value);
        }

        public Builder setNavReturnHidden(boolean value) {
            return set("navReturnHidden", value);
        }

        public Builder setPageBackgroundPath(String value) {
            return set("pageBackgroundPath", value);
        }

        public Builder setLogoImgPath(String value) {
            return set("logoImgPath", value);
        }

        public Builder setLogoWidth(int value) {
            return set("logoWidth", value);
        }

        public Builder setLogoHeight(int value) {
            return set("logoHeight", value);
        }

        public Builder setSloganHidden(boolean value) {
            return set("sloganHidden", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return set("numFieldOffsetY", value);
        }

        public Builder setNumberColor(int value) {
            return set("numberColor", value);
        }

        public Builder setNumberSize(int value) {
            return set("numberSize", value);
        }

        public Builder setLogBtnText(String value) {
            return set("logBtnText", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return set("logBtnTextColor", value);
        }

        public Builder setLogBtnBackgroundPath(String value) {
            return set("logBtnBackgroundPath", value);
        }

        public Builder setLogBtnTextSize(int value) {
            return set("logBtnTextSize", value);
        }

        public Builder setLogBtnWidth(int value) {
            return set("logBtnWidth", value);
        }

        public Builder setLogBtnHeight(int value) {
            return set("logBtnHeight", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return set("logBtnOffsetY", value);
        }

        public Builder setSwitchAccText(String value) {
            return set("switchAccText", value);
        }

        public Builder setSwitchAccTextColor(int value) {
            return set("switchAccTextColor", value);
        }

        public Builder setSwitchAccTextSize(int value) {
            return set("switchAccTextSize", value);
        }

        public Builder setSwitchOffsetY(int value) {
            return set("switchOffsetY", value);
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            return set("appPrivacyColor", new int[] {baseColor, linkColor});
        }

        public Builder setPrivacyState(boolean value) {
            return set("privacyState", value);
        }

        public Builder setPrivacyOffsetY_B(int value) {
            return set("privacyOffsetY_B", value);
        }

        public Builder setWebNavColor(int value) {
            return set("webNavColor", value);
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return set("appPrivacyOne", Arrays.asList(name, url));
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return set("appPrivacyTwo", Arrays.asList(name, url));
        }

        public Builder setPrivacyAlertIsNeedShow(boolean value) {
            return set("privacyAlertIsNeedShow", value);
        }

        public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
            return set("privacyAlertIsNeedAutoLogin", value);
        }

        public Builder setPrivacyAlertMaskIsNeedShow(boolean value) {
            return set("privacyAlertMaskIsNeedShow", value);
        }

        public Builder setPrivacyAlertAlignment(int value) {
            return set("privacyAlertAlignment", value);
        }

        public Builder setPrivacyAlertBackgroundColor(int value) {
            return set("privacyAlertBackgroundColor", value);
        }

        public Builder setPrivacyAlertWidth(int value) {
            return set("privacyAlertWidth", value);
        }

        public Builder setPrivacyAlertHeight(int value) {
            return set("privacyAlertHeight", value);
        }

        public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
            return set("privacyAlertCornerRadiusArray", value);
        }

        public Builder setPrivacyAlertTitleContent(String value) {
            return set("privacyAlertTitleContent", value);
        }

        public Builder setPrivacyAlertContentTextSize(int value) {
            return set("privacyAlertContentTextSize", value);
        }

        public Builder setPrivacyAlertContentColor(int value) {
            return set("privacyAlertContentColor", value);
        }

        public Builder setPrivacyAlertContentBaseColor(int value) {
            return set("privacyAlertContentBaseColor", value);
        }

        public Builder setPrivacyAlertContentHorizontalMargin(int value) {
            return set("privacyAlertContentHorizontalMargin", value);
        }

        public Builder setPrivacyAlertContentAlignment(int value) {
            return set("privacyAlertContentAlignment", value);
        }

        public Builder setPrivacyAlertContentVerticalMargin(int value) {
            return set("privacyAlertContentVerticalMargin", value);
        }

        public Builder setPrivacyAlertOneColor(int value) {
            return set("privacyAlertOneColor", value);
        }

        public Builder setPrivacyAlertTwoColor(int value) {
            return set("privacyAlertTwoColor", value);
        }

        public Builder setPrivacyAlertThreeColor(int value) {
            return set("privacyAlertThreeColor", value);
        }

        public Builder setPrivacyAlertOperatorColor(int value) {
            return set("privacyAlertOperatorColor", value);
        }

        public Builder setPrivacyAlertBefore(String value) {
            return set("privacyAlertBefore", value);
        }

        public Builder setPrivacyAlertEnd(String value) {
            return set("privacyAlertEnd", value);
        }

        public Builder setPrivacyAlertBtnContent(String value) {
            return set("privacyAlertBtnContent", value);
        }

        public Builder setPrivacyAlertBtnTextColor(int value) {
            return set("privacyAlertBtnTextColor", value);
        }

        public Builder setPrivacyAlertBtnTextSize(int value) {
            return set("privacyAlertBtnTextSize", value);
        }

        public Builder setPrivacyAlertBtnWidth(int value) {
            return set("privacyAlertBtnWidth", value);
        }

        public Builder setPrivacyAlertBtnHeigth(int value) {
            return set("privacyAlertBtnHeigth", value);
        }

        public Builder setPrivacyAlertBtnHorizontalMargin(int value) {
            return set("privacyAlertBtnHorizontalMargin", value);
        }

        public Builder setPrivacyAlertBtnVerticalMargin(int value) {
            return set("privacyAlertBtnVerticalMargin", value);
        }

        public Builder setPrivacyAlertBtnOffsetY(int value) {
            return set("privacyAlertBtnOffsetY", value);
        }

        public Builder setPrivacyAlertCloseBtnShow(boolean value) {
            return set("privacyAlertCloseBtnShow", value);
        }

        public Builder setPrivacyAlertCloseScaleType(ImageView.ScaleType value) {
            return set("privacyAlertCloseScaleType", value);
        }

        public Builder setPrivacyAlertCloseImgWidth(int value) {
            return set("privacyAlertCloseImgWidth", value);
        }

        public Builder setPrivacyAlertCloseImgHeight(int value) {
            return set("privacyAlertCloseImgHeight", value);
        }

        public Builder setPrivacyAlertEntryAnimation(String value) {
            return set("privacyAlertEntryAnimation", value);
        }

        public Builder setPrivacyAlertExitAnimation(String value) {
            return set("privacyAlertExitAnimation", value);
        }

        public Builder setPrivacyAlertBtnBackgroundImgDrawable(Drawable value) {
            return set("privacyAlertBtnBackgroundImgDrawable", value);
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(new HashMap<>(values));
        }
    }
}
