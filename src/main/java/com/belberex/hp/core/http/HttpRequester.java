/*
 * Sends signed form POSTs through the application's shared Volley queue and saves GET downloads to
 * disk. post copies the caller's params, adds four auth fields, and builds a StringRequest whose
 * getParams returns that copy. A signing failure, an unparseable body and a network error all end
 * in finish, which dismisses the callback's dialog and then calls either onSuccess or onError.
 * download writes the file inside parseNetworkResponse on Volley's network thread and reports
 * through deliverResponse on the main thread.
 */
package com.belberex.hp.core.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.util.O2obUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于 Volley 的接口请求：表单 POST 到 ApiConfig 的 baseUrl + path（带签名参数），应答按 JSON 解析。
 */
public class HttpRequester {

    /**
     * Delegates to post with no change.
     */
    public static void request(String path, Map<String, String> params, HttpCallback callback) {
        post(path, params, callback);
    }

    public static void post(String path, Map<String, String> params, final HttpCallback callback) {
        // Copies params so the auth fields are not written into the caller's map. A null params
        // map throws here, before anything is sent.
        final Map<String, String> body = new HashMap<String, String>(params);
        try {
            // The timestamp and nonce are read once, so the values sent are the same ones used to
            // compute the signature.
            String tm = O2obUtil.getAuthTimeStamp();
            String nonce = O2obUtil.getAuthNonce();
            body.put("auth_key", O2obUtil.getAuthKey());
            body.put("auth_timestamp", tm);
            body.put("auth_nonce", nonce);
            body.put("auth_signature", O2obUtil.getAuthSignature(nonce, tm));
        } catch (Exception e) {
            // A signing failure goes to onError without queuing a request, and the return stops
            // the send.
            finish(callback, null, new VolleyError(e));
            return;
        }
        // The URL is the configured base URL with path appended as is, with no separator added
        // between them.
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.getInstance().getBaseUrl() + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        try {
                            // Any body that is not a JSON object, such as an array or an HTML
                            // error page, goes to onError rather than onSuccess.
                            json = new JSONObject(response);
                        } catch (Exception e) {
                            finish(callback, null, new VolleyError(e));
                            return;
                        }
                        // finish runs outside the try, so an exception thrown by onSuccess is not
                        // turned into an onError call.
                        finish(callback, json, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finish(callback, null, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return body;
            }
        };
        O2obApplication.getInstance().getRequestQueue().add(request);
    }

    private static void finish(HttpCallback callback, JSONObject result, VolleyError error) {
        // The dialog is dismissed first, so it is gone even if the handler throws.
        if (callback.dialog != null) {
            callback.dialog.dismiss();
        }
        // error alone picks the branch. On the response path result is the parsed JSON object.
        if (error == null) {
            callback.onSuccess(result);
        } else {
            callback.onError(error);
        }
    }

    /**
     * GET 下载文件到 savePath（目录不存在时创建），结果在主线程通过 onFinished 回调
     */
    public static void download(String url, final String savePath, final ConfirmCallback callback) {
        // Only the error listener goes to the base class. Success is reported through the
        // deliverResponse override instead.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFinished(false);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                try {
                    File file = new File(savePath);
                    // Creates any missing parent directories. If this or the write throws, the
                    // catch returns an error response, so the error listener reports false.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(response.data);
                    out.close();
                } catch (Exception e) {
                    return Response.error(new VolleyError(e));
                }
                // The bytes are already on disk. The response is passed on only so that Volley
                // calls deliverResponse.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // The byte argument is ignored. Reaching here means the file was written.
                callback.onFinished(true);
            }
        };
        O2obApplication.getInstance().getRequestQueue().add(request);
    }
}
