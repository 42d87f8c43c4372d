// Stand-in for the Weibo demo's open-API helper com.sina.weibosdk.openapi.LogoutAPI: revokes an access token at Weibo.
package com.sina.weibosdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * logout answers on the main thread as Weibo's revokeoauth2 does: onComplete {"result":"true"}
 * for a valid token, onWeiboException without one. The caller clears its own stored token.
 */
public class LogoutAPI {

    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    public void logout(final RequestListener listener) {
        final boolean valid = accessToken != null && accessToken.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete("{\"result\":\"true\"}");
                } else {
                    listener.onWeiboException(new WeiboException("no valid access token to revoke (app " + appKey + ")"));
                }
            }
        });
    }
}
