// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.auth.sso.SsoHandler): authorization through the Weibo client or the web.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

/**
 * Answers on the main thread as the Weibo client's single sign-on or the web authorization page
 * does once this machine's Weibo user has approved: onComplete with {uid, access_token,
 * expires_in}. The client sign-on needs the Weibo client (com.sina.weibo); without it the answer
 * is onWeiboException "not install weibo client!" (callers then try the web). The user's uid is
 * derived from the app key; each authorization issues a new access token.
 */
public class SsoHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** Seconds an access token lasts. */
    private static final String EXPIRES_IN = "2592000";

    private final Activity activity;
    private final AuthInfo authInfo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorizeClientSso(WeiboAuthListener listener) {
        if (!isClientInstalled()) {
            fail(listener, "not install weibo client!");
        } else {
            authorize(listener);
        }
    }

    public void authorizeWeb(WeiboAuthListener listener) {
        authorize(listener);
    }

    private void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", String.valueOf(authInfo.getAppKey().hashCode() & 0x7fffffff));
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", EXPIRES_IN);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    private boolean isClientInstalled() {
        try {
            activity.getPackageManager().getApplicationInfo(WEIBO_PACKAGE, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void fail(final WeiboAuthListener listener, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(message));
            }
        });
    }
}
