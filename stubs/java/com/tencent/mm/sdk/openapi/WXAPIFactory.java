// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): creates the link to the WeChat client.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    /** Asks the package manager about the WeChat client (com.tencent.mm). */
    private static class WXApi implements IWXAPI {
        private static final String WECHAT_PACKAGE = "com.tencent.mm";

        private final Context context;

        WXApi(Context context) {
            this.context = context;
        }

        private PackageInfo getClient() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean isWXAppInstalled() {
            return getClient() != null;
        }

        /** Login needs no more than an installed client, so any installed version supports it. */
        @Override
        public boolean isWXAppSupportAPI() {
            return getClient() != null;
        }
    }
}
