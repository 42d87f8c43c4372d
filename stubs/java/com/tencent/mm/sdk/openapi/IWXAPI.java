// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi.IWXAPI): the app's link to the WeChat client.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
