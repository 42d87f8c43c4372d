// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): a share of text and image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
