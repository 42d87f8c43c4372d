// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.net.RequestListener): the result of an open-API request.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
