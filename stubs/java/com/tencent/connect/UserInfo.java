// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo): reads the QQ user's profile.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The QQ open API cannot be reached here, so getUserInfo reports onError to its listener on the
 * main thread, saying whether the session was valid.
 */
public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final UiError error = (token == null || !token.isSessionValid())
                ? new UiError(-1, "no valid QQ session", null)
                : new UiError(-2, "the QQ open API is not available here", "get_user_info for " + token.getOpenId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
