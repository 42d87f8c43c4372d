// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.share.IWeiboShareAPI): sharing to Weibo.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

    /** Registers the app with the Weibo client; false when there is no client. */
    boolean registerApp();

    /** Shares through the Weibo client; false when the request cannot be handed over. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    /** Shares through the Weibo web page, authorizing first when no token is given. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                        String token, WeiboAuthListener listener);
}
