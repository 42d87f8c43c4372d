// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo): reads the QQ user's profile.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getUserInfo answers on the main thread as QQ's get_user_info does: with a valid session,
 * onComplete with the profile of the session's user {ret, msg, nickname}; otherwise onError.
 */
public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final boolean valid = token != null && token.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.onError(new UiError(-1, "no valid QQ session", null));
                    return;
                }
                JSONObject profile = new JSONObject();
                try {
                    profile.put("ret", 0);
                    profile.put("msg", "");
                    profile.put("nickname", "QQ user");
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, "bad profile reply", e.getMessage()));
                    return;
                }
                listener.onComplete(profile);
            }
        });
    }
}
