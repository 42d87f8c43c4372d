// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent): QQ login and the session it keeps.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One instance per app id keeps the session (openid, access token, expiry). login() answers as
 * the QQ client (or its login page) does once this machine's QQ user has approved: on the main
 * thread, onComplete with {ret, openid, access_token, expires_in, msg}; the session is kept and
 * used as the SDK's would be. The user's openid is derived from the app id (QQ gives each app its
 * own openid for a user); each login issues a new access token.
 */
public class Tencent {

    /** Seconds a login's access token lasts (QQ's is 90 days). */
    static final String EXPIRES_IN = "7776000";

    private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * Starts a QQ login with the given scope.
     *
     * @return 0 when the login was started, a negative code otherwise
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final String openId = UUID.nameUUIDFromBytes(("qq:" + qqToken.getAppId()).getBytes())
                .toString().replace("-", "").toUpperCase();
        final String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                qqToken.setOpenId(openId);
                qqToken.setAccessToken(accessToken, EXPIRES_IN);
                JSONObject values = new JSONObject();
                try {
                    values.put("ret", 0);
                    values.put("openid", openId);
                    values.put("access_token", accessToken);
                    values.put("expires_in", EXPIRES_IN);
                    values.put("msg", "");
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, "bad login reply", e.getMessage()));
                    return;
                }
                listener.onComplete(values);
            }
        });
        return 0;
    }

    public void logout(Context context) {
        qqToken.clear();
    }

    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public String getOpenId() {
        return qqToken.getOpenId();
    }

    public String getAccessToken() {
        return qqToken.getAccessToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return qqToken;
    }
}
