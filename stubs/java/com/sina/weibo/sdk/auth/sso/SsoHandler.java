// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.auth.sso.SsoHandler): authorization through the Weibo client or the web.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Neither the Weibo client's single sign-on nor the web authorization page can be reached here,
 * so each request ends in onWeiboException on the main thread: "not install weibo client" when the
 * client is missing (callers then try the web), otherwise the reason the sign-in cannot happen.
 */
public class SsoHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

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
            fail(listener, "the weibo client gave no authorization for " + authInfo.getAppKey());
        }
    }

    public void authorizeWeb(WeiboAuthListener listener) {
        fail(listener, "web authorization of " + authInfo.getAppKey() + " is not available here");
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
