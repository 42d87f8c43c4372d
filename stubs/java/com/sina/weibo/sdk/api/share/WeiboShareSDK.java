// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK): creates the share API.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context, appKey);
    }

    /**
     * A client share is handed to the Weibo client when it is installed (true; the client answers
     * the sending activity, not a listener), refused otherwise (false). A web share answers its
     * listener on the main thread as the web share page does once this machine's Weibo user has
     * posted it: onComplete with the token used {uid, access_token, expires_in}, authorizing first
     * (a new token) when none is given; onWeiboException when the message cannot be sent (an
     * image object without image data fails, as the SDK's argument check does).
     */
    private static class ShareApi implements IWeiboShareAPI {
        private static final String TAG = "WeiboShareSDK";
        private static final String WEIBO_PACKAGE = "com.sina.weibo";
        /** Seconds an access token lasts. */
        private static final String EXPIRES_IN = "2592000";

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
            if (problem == null && isClientInstalled()) {
                return true;
            }
            Log.w(TAG, "share " + (request == null ? null : request.transaction) + " not sent: "
                    + (problem == null ? "not install weibo client!" : problem));
            return false;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, final WeiboAuthListener listener) {
            final String problem = check(request);
            final Bundle values = new Bundle();
            values.putString("uid", String.valueOf(appKey.hashCode() & 0x7fffffff));
            values.putString("access_token", TextUtils.isEmpty(token) ? UUID.randomUUID().toString().replace("-", "") : token);
            values.putString("expires_in", EXPIRES_IN);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (problem != null) {
                            listener.onWeiboException(new WeiboException(problem));
                        } else {
                            listener.onComplete(values);
                        }
                    }
                });
            }
            return problem == null;
        }

        private String check(SendMultiMessageToWeiboRequest request) {
            if (request == null || request.multiMessage == null) {
                return "no message";
            }
            boolean hasText = request.multiMessage.textObject != null
                    && !TextUtils.isEmpty(request.multiMessage.textObject.text);
            boolean hasImage = request.multiMessage.imageObject != null
                    && request.multiMessage.imageObject.imageData != null;
            if (request.multiMessage.imageObject != null && !hasImage) {
                return "the image object has no image data";
            }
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
