// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest): a share request.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    /** Identifies the request. */
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
