/*
 * Blocking HTTP helpers that return the response body as one string, with its lines joined and no
 * separators. On a non-200 status or an exception, doGet and doGetDirect return a small JSON
 * status object instead: "-1" in general, and "-2" from doGet when the host connection fails.
 * doGet builds a client with 10-second connect and read timeouts. doGetDirect uses a default
 * client. doPost sends a UTF-8 form body, through a proxy taken from Configuration when the APN
 * type is not 1. Each call creates its own client, and callers must run these methods off the
 * Android main thread, as HttpAsyncTaskRequest does in doInBackground.
 */
package com.belberex.hp.util.http;

import android.util.Log;

import com.belberex.hp.core.Configuration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnect{
	private static final String TAG = HttpConnect.class.getName();
	
	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects, so each is 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;
	
	private static final int REQUEST_TIMEOUT = 10*1000;//set the request timeout to 10 second
	/** 200,连接正常 */
	private static final int RESULT_OK = 200;
	
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	
	/**
	 * Socket buffer size in bytes, applied only to doGet's client.
	 */
	private static final int bufferSize = 8192;  
	
	
	// 请求网络
			public static String doGet(String getUrl) {

				StringBuffer sb = new StringBuffer();
				// 得到请求输入/输出流
				InputStream inputStream = null;
				InputStreamReader inputStreamReader = null;
				BufferedReader reader = null;

				HttpClient httpClient = null;

				Log.i(TAG,"getUrl=" + getUrl);
				try {

					HttpParams httpParameters = new BasicHttpParams();  
				    
				    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);  
				    HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);  
				    HttpConnectionParams.setSocketBufferSize(httpParameters, bufferSize);  
				    // Stale checking is off. Every call builds a new client, so no pooled
				    // connection from an earlier call is ever reused.
				    HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);  
				    httpClient = new DefaultHttpClient(httpParameters);
				    
					HttpGet request = new HttpGet(getUrl);
					
					HttpResponse response = httpClient.execute(request);
					// Only status 200 is read. Any other status gives {"statusCode":"-1"}, and
					// abort releases the connection without reading the body.
					if (response.getStatusLine().getStatusCode() == RESULT_OK) {

						inputStream = response.getEntity().getContent();

						// No charset is given, so the body is decoded with the platform default
						// charset.
						inputStreamReader = new InputStreamReader(inputStream);

						reader = new BufferedReader(inputStreamReader);

						String tempString = null;

						// readLine drops line terminators, so a body "a\nb" comes back as "ab".
						while ((tempString = reader.readLine()) != null) {
							sb.append(tempString);
						}
						
						reader.close();
						inputStream.close();
					} else {
						
						sb.append("{\"statusCode\":\"-1\"}");
						request.abort();
					}

				} catch (org.apache.http.conn.ConnectTimeoutException e) {
					// httpClient is already built when execute throws, so shutting down its
					// connection manager here is reached with a non-null client.
					httpClient.getConnectionManager().shutdown();
					// Connection timed out
					e.printStackTrace();
					sb.append("{\"statusCode\":\"-1\"}");
				} catch (SocketTimeoutException e) {
					// Connection timed out
					sb.append("{\"statusCode\":\"-1\"}");
					e.printStackTrace();
				}catch (HttpHostConnectException e){
					// 和主机链接异常
					sb.append("{\"statusCode\":\"-2\"}");
					e.printStackTrace();
				} catch (Exception e) {
					  // sb is not cleared, so if reading fails partway, any text already read
					  // stays in front of the status object.
					  sb.append("{\"statusCode\":\"-1\"}");
					  e.printStackTrace();
				}

				return sb.toString();

			}

	/**
	 * Same flow as doGet but with a default client and none of doGet's timeout or buffer settings.
	 * A host connection failure falls into the generic catch and gives "-1", not "-2".
	 */
	public static String doGetDirect(String getUrl) {

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		Log.i(TAG, "getUrl=" + getUrl);
		
		HttpClient httpClient = null;
		try {
		    httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(getUrl);
			HttpResponse response = httpClient.execute(request);
			// Prints the status code to standard output as well as logging the body below.
			System.out.println(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == RESULT_OK) {
				inputStream = response.getEntity().getContent();
				inputStreamReader = new InputStreamReader(inputStream);

				reader = new BufferedReader(inputStreamReader);

				String tempString = null;

				while ((tempString = reader.readLine()) != null) {
					sb.append(tempString);
				}
				
				reader.close();
				inputStream.close();
			} else {
				sb.append("{\"statusCode\":\"-1\"}");
				request.abort();
			}
			Log.i(TAG, "doGet:" + sb.toString());

		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			sb.append("{\"statusCode\":\"-1\"}");
			httpClient.getConnectionManager().shutdown();
			// Connection timed out
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// Connection timed out
			sb.append("{\"statusCode\":\"-1\"}");
			e.printStackTrace();
		} catch (Exception e) {
			sb.append("{\"statusCode\":\"-1\"}");
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Posts parms as form fields and returns the body. For a non-200 status it returns an empty
	 * string rather than a status object, and any exception gives {"statusCode":"-1"}.
	 */
	public static String doPost(String postServerUrl,Map<String,String> parms) {
		
		List<NameValuePair> entity = new ArrayList<NameValuePair>();
		
		final StringBuffer sb = new StringBuffer();

		Set<String> set = parms.keySet();  
        Iterator<String> iterator=set.iterator();  
        while(iterator.hasNext()){  
               String key=iterator.next();  
               String value=parms.get(key);
               // Logs every key and value sent, to standard output.
               System.out.println("entity:"+key+" "+value);
               entity.add(new BasicNameValuePair(key, value));   
        }
		InputStream is = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		try {
			HttpPost request = new HttpPost(postServerUrl);
			HttpClient client = new DefaultHttpClient();
			
			// "http.route.default-proxy" is the HttpClient parameter key for the default proxy, so
			// requests go through Configuration's host and port whenever the APN type is not 1.
			if(Configuration.getAPNType() != 1){
			   HttpHost proxy = new HttpHost(Configuration.getHostName(),Configuration.getHostPort());
               client.getParams().setParameter("http.route.default-proxy", proxy);
			}
			
			// The form entity URL-encodes the names and values as UTF-8 in the request body.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(entity,"UTF-8");
			request.setEntity(formEntity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == RESULT_OK) {
				is = response.getEntity().getContent();
				inputStreamReader = new InputStreamReader(is);
				reader = new BufferedReader(inputStreamReader);
				String temp = null;
				while ((temp = reader.readLine()) != null) {
					sb.append(temp);
				}
			}

			Log.i(TAG, "doPost:" + sb.toString());
		} catch (Exception e) {
			sb.append("{\"statusCode\":\"-1\"}");
			e.printStackTrace();
		}

		return sb.toString();

	}
}
