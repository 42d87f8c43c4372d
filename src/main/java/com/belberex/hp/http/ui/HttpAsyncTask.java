/*
 * Runs an InvokeRequest off the UI thread through HttpHelper.invoke and hands the result to a
 * ResponseProcesser on the UI thread. A non-cancelable HttpDialog is shown only when a progress
 * message is given, and it is cancelled when the call returns. Exceptions at each stage are
 * printed rather than rethrown.
 */
package com.belberex.hp.http.ui;

import android.app.Activity;
import android.os.AsyncTask;

import com.belberex.hp.http.HttpHelper;
import com.belberex.hp.http.InvokeRequest;
import com.belberex.hp.http.InvokeResponse;
import com.belberex.hp.util.StringUtils;
import com.belberex.hp.view.dialog.HttpDialog;

/**
 * Http请求
 * 
 * 
 */
public class HttpAsyncTask extends AsyncTask<InvokeRequest, Object, InvokeResponse> {

	private String			progressMsg		= null;
	private HttpDialog		dialog			= null;
	private ResponseProcesser	resProcessor	= null;
	private Activity			context			= null;

	/**
	 * With no context and no message, no dialog is shown.
	 */
	public HttpAsyncTask(ResponseProcesser resProcessor) {
		this(null, null, resProcessor);
	}

	public HttpAsyncTask(Activity context, String progressMsg, ResponseProcesser resProcessor) {
		this.context = context;
		this.progressMsg = progressMsg;
		this.resProcessor = resProcessor;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (!StringUtils.isEmpty(progressMsg)) {
				dialog = new HttpDialog(context);
				dialog.setMessage(progressMsg);
				dialog.setCancelable(false);
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected InvokeResponse doInBackground(InvokeRequest... args) {
		InvokeResponse res = null;
		try {
			InvokeRequest req = args[0];
			if (null != req) {
				res = HttpHelper.invoke(req);// 数据请求接口
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the request was null or invoke threw; onPostExecute then calls disposeFail.
		return res;
	}

	@Override
	protected void onPostExecute(InvokeResponse response) {
		super.onPostExecute(response);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			if (resProcessor != null) {
				Object obj = null;
				if (response != null && response.success()) {
					String resPonseStr = response.getResponseContent();
					// A body that is empty, or is the literal text null or NULL, counts as success
					// without data.
					if (StringUtils.isEmpty(resPonseStr) || "null".equals(resPonseStr) || "NULL".equals(resPonseStr)) {
						resProcessor.disposeSuccessButNoData();
					} else {
						// A parse or view error is only printed, and disposeFail is not called for
						// it.
						try {
							obj = resProcessor.getReturn(resPonseStr);
							resProcessor.updateView(obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					resProcessor.disposeFail();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
