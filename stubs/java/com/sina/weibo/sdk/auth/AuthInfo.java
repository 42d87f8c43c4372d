// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.auth.AuthInfo): the app's key, redirect URL and scope for authorization.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        return "appKey=" + appKey + " redirectUrl=" + redirectUrl + " scope=" + scope;
    }
}
