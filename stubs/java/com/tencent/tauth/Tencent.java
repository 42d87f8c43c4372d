// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent): QQ login and the session it keeps.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per app id keeps the session (openid, access token, expiry). The QQ client and the
 * QQ login page cannot be reached here, so login() reports onError to its listener on the main
 * thread; a session set through setAccessToken/setOpenId is kept and used as the SDK's would be.
 */
public class Tencent {

    /** The error code the SDK gives when the login cannot be started. */
    public static final int ERROR_LOGIN_UNAVAILABLE = -6;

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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_LOGIN_UNAVAILABLE, "QQ login is not available here",
                        "neither the QQ client nor the QQ login page can be reached (app "
                                + qqToken.getAppId() + ")"));
            }
        });
        return ERROR_LOGIN_UNAVAILABLE;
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
