// Stand-in for the Weibo demo's open-API helper com.sina.weibosdk.openapi.LogoutAPI: revokes an access token at Weibo.
package com.sina.weibosdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * The Weibo open API cannot be reached here: logout reports onWeiboException on the main thread,
 * with the reason (no valid token, or no server). The caller clears its own stored token.
 */
public class LogoutAPI {

    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    public void logout(final RequestListener listener) {
        final String message = (accessToken == null || !accessToken.isSessionValid())
                ? "no valid access token to revoke"
                : "the Weibo open API is not available here (app " + appKey + ")";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(message));
            }
        });
    }
}
