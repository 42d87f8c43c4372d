/*
 * Holds a request's result handlers. The two-argument constructor shows a non-cancelable progress
 * dialog at once, and HttpRequester.finish dismisses it before calling onSuccess or onError.
 */
package com.belberex.hp.core.http;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.belberex.hp.view.dialog.HttpDialog;

import org.json.JSONObject;

/**
 * HttpRequester 的回调。带 (Activity, message) 构造时，请求期间显示进度对话框。
 */
public abstract class HttpCallback {

    /**
     * Null when the no-argument constructor is used. It is package-visible so that
     * HttpRequester.finish can dismiss it.
     */
    HttpDialog dialog;

    public HttpCallback() {
    }

    public HttpCallback(Activity activity, String message) {
        dialog = new HttpDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public abstract void onSuccess(JSONObject result);

    public void onError(VolleyError error) {
    }
}
