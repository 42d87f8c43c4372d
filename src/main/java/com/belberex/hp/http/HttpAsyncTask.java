/*
 * Runs a single InvokeRequest off the UI thread through HttpHelper.invoke and hands the outcome to
 * a ResponseProcesser back on the UI thread. A non-cancelable HttpDialog is shown only when a
 * non-empty progress message was given, and it is closed before the processor is consulted. A
 * successful response with real text goes to getReturn and then updateView. An empty, "null" or
 * "NULL" body goes to disposeSuccessButNoData, and a null or unsuccessful response goes to
 * disposeFail. Exceptions at each stage are printed and swallowed.
 */
package com.belberex.hp.http;

import android.app.Activity;
import android.os.AsyncTask;

import com.belberex.hp.http.ui.ResponseProcesser;
import com.belberex.hp.util.StringUtils;
import com.belberex.hp.view.dialog.HttpDialog;

public class HttpAsyncTask extends AsyncTask<InvokeRequest, Object, InvokeResponse> {
	private HttpDialog dialog;
	private String progressMsg = null;
	private ResponseProcesser resProcessor;
	private Activity context;

	public HttpAsyncTask(Activity context, String progressMsg,
			ResponseProcesser resProcessor) {
		this.context = context;
		this.progressMsg = progressMsg;
		this.resProcessor = resProcessor;
	}

	/**
	 * With no context and no message, onPreExecute never builds a dialog.
	 */
	public HttpAsyncTask(ResponseProcesser resProcessor) {
		this(null, null, resProcessor);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try{
			if (!StringUtils.isEmpty(this.progressMsg)) {
				this.dialog = new HttpDialog(context);
				this.dialog.setMessage(progressMsg);
				this.dialog.setCancelable(false);
				this.dialog.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected InvokeResponse doInBackground(InvokeRequest... item) {
		InvokeResponse response = null;
		try {
			// Only the first request is used. An empty argument list throws here, the exception is
			// caught, and null is returned, which later leads to disposeFail.
			InvokeRequest request = item[0];
			if (null != request) {
				response = HttpHelper.invoke(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	@Override
	protected void onPostExecute(InvokeResponse response) {
		super.onPostExecute(response);
		try{ 
			if(dialog!=null && dialog.isShowing()){
				dialog.cancel();
			}

			// Without a processor, the task only closes the dialog.
			if (this.resProcessor == null) {
				return;
			}
	
			if (response != null && response.success()) {
				String responseString = response.getResponseContent();
				if (!StringUtils.isEmpty(responseString)
						&& !"null".equals(responseString) && !"NULL".equals(responseString)) {
					try {
						Object obj = this.resProcessor.getReturn(responseString);
						this.resProcessor.updateView(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if(this.resProcessor.disposeSuccessButNoData()){
						return;
					}
					// 执行到这里说明是没有数据，比如说查询记录数是0
				}
			} else {
				// 执行到这里说明是有异常信息返回
				if(this.resProcessor.disposeFail()){
					return;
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
