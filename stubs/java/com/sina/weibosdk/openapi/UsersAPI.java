// Stand-in for the Weibo demo's open-API helper com.sina.weibosdk.openapi.UsersAPI: reads a user's profile from Weibo.
package com.sina.weibosdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * The profile of the user as JSON, as users/show answers: {id, idstr, screen_name, name}. The
     * token must be valid and be the token of that user (this machine's Weibo user knows only
     * itself); otherwise this throws WeiboException, as the SDK does when a request fails.
     */
    public String showSync(long uid) {
        if (accessToken == null || !accessToken.isSessionValid()) {
            throw new WeiboException("no valid access token for users/show of " + uid);
        }
        if (!String.valueOf(uid).equals(accessToken.getUid())) {
            throw new WeiboException("users/show of " + uid + " with the token of " + accessToken.getUid()
                    + " (app " + appKey + ")");
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", uid);
            user.put("idstr", String.valueOf(uid));
            user.put("screen_name", "Weibo user " + uid);
            user.put("name", "Weibo user " + uid);
            return user.toString();
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage());
        }
    }
}
