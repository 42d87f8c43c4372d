// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK): creates the share API.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context, appKey);
    }

    /**
     * Neither the Weibo client nor the web share page can be reached here: a client share is
     * refused (false), and a web share reports onWeiboException to its listener on the main thread.
     */
    private static class ShareApi implements IWeiboShareAPI {
        private static final String TAG = "WeiboShareSDK";
        private static final String WEIBO_PACKAGE = "com.sina.weibo";

        private final Context context;
        private final String appKey;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            return isClientInstalled();
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            String problem = check(request);
            if (problem == null) {
                problem = isClientInstalled() ? "the weibo client did not take the request"
                        : "not install weibo client!";
            }
            Log.w(TAG, "share " + (request == null ? null : request.transaction) + " not sent: " + problem);
            return false;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, final WeiboAuthListener listener) {
            String problem = check(request);
            if (problem == null) {
                problem = TextUtils.isEmpty(token)
                        ? "web authorization of " + appKey + " is not available here"
                        : "the weibo share page is not available here";
            }
            final String message = problem;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWeiboException(new WeiboException(message));
                    }
                });
            }
            return false;
        }

        private String check(SendMultiMessageToWeiboRequest request) {
            if (request == null || request.multiMessage == null) {
                return "no message";
            }
            boolean hasText = request.multiMessage.textObject != null
                    && !TextUtils.isEmpty(request.multiMessage.textObject.text);
            boolean hasImage = request.multiMessage.imageObject != null
                    && request.multiMessage.imageObject.imageData != null;
            return hasText || hasImage ? null : "empty message";
        }

        private boolean isClientInstalled() {
            try {
                context.getPackageManager().getApplicationInfo(WEIBO_PACKAGE, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
