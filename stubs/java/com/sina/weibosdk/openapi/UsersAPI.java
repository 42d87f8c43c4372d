// Stand-in for the Weibo demo's open-API helper com.sina.weibosdk.openapi.UsersAPI: reads a user's profile from Weibo.
package com.sina.weibosdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

public class UsersAPI {

    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * The profile of the user as JSON. The Weibo open API cannot be reached here, so this throws
     * WeiboException, as the SDK does when a request fails.
     */
    public String showSync(long uid) {
        if (accessToken == null || !accessToken.isSessionValid()) {
            throw new WeiboException("no valid access token for users/show of " + uid);
        }
        throw new WeiboException("the Weibo open API is not available here (users/show " + uid
                + ", app " + appKey + ")");
    }
}
