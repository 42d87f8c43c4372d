/*
 * Runs one GET request through an AsyncTask and hands the response text to a GeneralCallback on
 * the UI thread. onPreExecute builds the URL on the UI thread: the action, then one "&key=value"
 * pair per map entry with the value URI-encoded, then the auth parameter. doInBackground passes
 * that URL to HttpConnect.doGet, which returns either the body or a small status JSON, and
 * onPostExecute forwards that string unchanged. The first overload can show a non-cancelable
 * dialog and runs on the default executor. The second shows no dialog and uses the thread pool.
 */
package com.belberex.hp.util.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.view.dialog.HttpDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpAsyncTaskRequest {
	/**
	 * When isShowDialog is set, the dialog is created in onPreExecute and dismissed in
	 * onPostExecute before the callback runs, so it stays up for the whole request.
	 */
	public static void execute(final Activity mContext,final String action,final Map<String, String> mMap,final String message,final boolean isShowDialog,final GeneralCallback callBack){
	        new AsyncTask<Context, String, String>() {
	        	
	        	String mUrl = null;
	        	HttpDialog mHttpDialog = null;
	        	
	            @Override
			    protected void onPreExecute() {
			         super.onPreExecute(); 
			         
			         StringBuffer sb = new StringBuffer();
			         sb.append(action);
			         Set<String> set = mMap.keySet();  
			         Iterator<String> iterator=set.iterator();  
			         while(iterator.hasNext()){  
			                String key=iterator.next();  
			                // Values are URL-encoded and must be non-null. For example,
			                // {id=5} adds "&id=5" after action.
			                sb.append("&"+key+"="+Uri.encode(mMap.get(key).toString()));
			         }
			         // The auth parameter always comes after the map entries, and the map keys are
			         // appended as they are, without encoding.
			         sb.append(O2obUtil.getAuthParam());
			         
			         mUrl = sb.toString();
			         if(isShowDialog){
			        	 mHttpDialog = new HttpDialog(mContext).setMessage(message);
			        	 mHttpDialog.setCancelable(false);
			        	 mHttpDialog.showDialog();
			         }
			    }
	            @Override
	            protected String doInBackground(Context... params) {
	            	// mUrl is written in onPreExecute, which AsyncTask finishes before
	            	// doInBackground starts, so it is already set here.
	            	return HttpConnect.doGet(mUrl);
	            }
	            @Override
	            protected void onPostExecute(String result) {
	            	// mHttpDialog is non-null only when isShowDialog was true, so the dismiss must
	            	// stay behind the same flag.
	            	if(isShowDialog){
	            	   mHttpDialog.dismiss();
	            	}
	            	callBack.getReturn(result);
	            }
	        }.execute();
	}
	
	/**
	 * Same request with no dialog, run on AsyncTask's shared thread pool. It therefore does not
	 * queue behind AsyncTasks on the default serial executor.
	 */
	public static void execute(final Activity mContext,final String action,final Map<String, String> mMap,final GeneralCallback callBack){
        new AsyncTask<Context, String, String>() {
        	
        	String mUrl = null;
        	
            @Override
		    protected void onPreExecute() {
		         super.onPreExecute(); 
		         
		         StringBuffer sb = new StringBuffer();
		         sb.append(action);
		         Set<String> set = mMap.keySet();  
		         Iterator<String> iterator=set.iterator();  
		         while(iterator.hasNext()){  
		                String key=iterator.next();  
		                // Same construction as the dialog overload, so a null map value fails here
		                // as well.
		                sb.append("&"+key+"="+Uri.encode(mMap.get(key).toString()));
		         }
		         
		         sb.append(O2obUtil.getAuthParam());
		         
		         mUrl = sb.toString();
		    }
            
            @Override
            protected String doInBackground(Context... params) {
            	return HttpConnect.doGet(mUrl);
            }
            
            @Override
            protected void onPostExecute(String result) {
            	// The callback receives whatever doGet returned, including a status object such as
            	// {"statusCode":"-1"} on failure.
            	callBack.getReturn(result);
            }
            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
}
