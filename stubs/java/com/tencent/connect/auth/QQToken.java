// Stand-in for the QQ Connect SDK (com.tencent.connect.auth.QQToken): the app id, openid and access token of a QQ session.
package com.tencent.connect.auth;

import android.text.TextUtils;

/**
 * Keeps one QQ session, valid only while token and openid are non-empty and the expiry, set in
 * seconds from now, lies ahead.
 */
public class QQToken {

    private final String appId;
    private String openId;
    private String accessToken;
    private long expireTimeInMillis;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn is in seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        this.expireTimeInMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
                && System.currentTimeMillis() < expireTimeInMillis;
    }

    public void clear() {
        openId = null;
        accessToken = null;
        expireTimeInMillis = 0;
    }
}
