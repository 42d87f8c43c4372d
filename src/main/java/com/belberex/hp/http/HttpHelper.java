/*
 * Sends requests built from InvokeRequest and wraps the outcome in an InvokeResponse. invoke is
 * the entry point. Requests with file fields go to the multipart post, image download types go to
 * downloadImage, and everything else is form-posted through an HttpClient from ConnectionManager,
 * with timeouts and buffer size taken from the request. Auth fields from O2obUtil (key, timestamp,
 * nonce, and a signature over that nonce and timestamp) go into the form body, are appended to the
 * multipart URL, or are added to the request by addBaseParams. In the InvokeResponse methods,
 * failures become status 404 instead of being thrown.
 */
package com.belberex.hp.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.ImageHelper;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.PlatformException;
import com.belberex.hp.util.StringUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求辅助类
 */
public class HttpHelper {
	public static final String LOG_TAG = "[HttpHelper]";
	
	public static final String DEFAULT_ENCODING = "UTF-8"; // 默认字符集编码

	/**
	 * Shared set of codes counted as success by post(url, parameters): 200, 201 and 202. Any other
	 * code, such as 204, leaves the returned text null.
	 */
	public static Set<Integer> STATUS_SUCCESS = new HashSet<Integer>();
	static {
		STATUS_SUCCESS.add(HttpStatus.SC_OK);
		STATUS_SUCCESS.add(HttpStatus.SC_CREATED);
		STATUS_SUCCESS.add(HttpStatus.SC_ACCEPTED);
	}

	/**
	 * 发送post请求
	 *
	 * @param url
	 * @param parameters
	 *            请求参数（可选）
	 * @return
	 */
	public static String post(String url, Map<String, String> parameters) {
		// Fresh BasicHttpParams set no timeouts, unlike invoke.
		HttpClient httpclient = ConnectionManager
				.getNewHttpClient(new BasicHttpParams());
		HttpPost post = new HttpPost(url);
		String responseText = null;
		try {
			// 携带参数信息
			if (parameters != null && parameters.size() > 0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>(
						parameters.size());
				for (String param : parameters.keySet()) {
					params.add(new BasicNameValuePair(param, parameters
							.get(param)));
				}
				post.setEntity(new UrlEncodedFormEntity(params, DEFAULT_ENCODING));
			}
			HttpResponse response = httpclient.execute(post);
			// A non-success status returns null rather than throwing. Only exceptions raised while
			// building or executing the request become a PlatformException with code 2L.
			if (STATUS_SUCCESS.contains(response.getStatusLine()
					.getStatusCode())) {
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			throw new PlatformException("发送post请求时发生异常："+e.getMessage(),e, 2L);			
		}

		return responseText;
	}

	/**
	 * Returns null for a missing file or an empty one. Read errors are swallowed, so the result
	 * holds whatever was read before the error.
	 */
	private static String readFromFile(String filePath) {
		File readFile = new File(filePath);
		String content = null;

		if (!readFile.exists()) {
			return null;
		} else {
			FileReader fReader = null;
			StringBuilder contentBuffer = new StringBuilder(8192);
			try {
				fReader = new FileReader(readFile);
				char[] chars = new char[1 * 1024];
				int length = 0;
				while ((length = fReader.read(chars)) > -1) {
					String temp = new String(chars, 0, length);
					contentBuffer.append(temp);
				}
			} catch (Exception e) {
			} finally {
				try {
					fReader.close();
				} catch (Exception e) {
				}
			}
			// An empty buffer maps to null, so callers never receive "".
			content = (contentBuffer.length() > 0 ? contentBuffer.toString()
					: null);
		}

		return content;
	}

	/**
	 * Returns true only when the write and flush both finished. A failing close turns the result
	 * into false.
	 */
	private static boolean writeToFile(String destPath, String content) {

		File writeFile = new File(destPath);
		boolean flag = false;
		FileWriter fWriter = null;
		try {
			fWriter = new FileWriter(writeFile);
			fWriter.write(content);
			fWriter.flush();
			flag = true;
		} catch (Exception e) {
		} finally {
			try {
				fWriter.close();
			} catch (Exception e) {
				return false;
			}
		}
		return flag;
	}

	public static InvokeResponse invoke(InvokeRequest request) {
		InvokeResponse response = null;
		// File fields take priority, so a download-type request with files still goes through the
		// multipart post.
		if (request != null && request.hasFileFields()) {
			response = post(request);
		} else if (request != null && (request.getRequestType() == InvokeRequest.TYPE_DOWNLOAD_IMAGE || request.getRequestType() == InvokeRequest.TYPE_DOWNLOAD_DSF_IMAGE)) {
			response = downloadImage(request);
		} else {
			HttpPost post;
			HttpParams httpParam = new BasicHttpParams();
		
			// The connect timeout comes from getTimeout and the socket read timeout from
			// getCtimeout.
			HttpConnectionParams.setConnectionTimeout(httpParam,request.getTimeout());
			HttpConnectionParams.setSoTimeout(httpParam, request.getCtimeout());
			HttpConnectionParams.setSocketBufferSize(httpParam, request.getBufferSize());
			
			HttpClient httpclient = ConnectionManager.getNewHttpClient(httpParam);
			 
			// The method name is appended only when the base URL is non-empty; for example,
			// "base/" plus "getUser" gives "base/getUser".
			String path = request.getServiceUrl();
			if (StringUtils.isNotEmpty(path)) {
				path += request.getRequestMethod();
			}
			post = new HttpPost(path);
			 
			post.setHeader("RANGE", "bytes=");
			 
			Log.e(LOG_TAG, "invoke - path:" + path);

			response = new InvokeResponse();
			try {
				// The list is sized from getParameters() before hasParameters is checked, so the
				// map must be non-null even when it is empty.
				List<NameValuePair> params = new ArrayList<NameValuePair>(request
						.getParameters().size());
				if (request.hasParameters()) {
					for (String param : request.getParameters().keySet()) {
						params.add(new BasicNameValuePair(param, request
								.getParameters().get(param)));
					}
				}
				
				// Nonce and timestamp are fetched once, so the signature is computed over the
				// exact values that are sent with it.
				if(request.isHasAuthParam()){
					String nonce = O2obUtil.getAuthNonce();
					String tm = O2obUtil.getAuthTimeStamp();
				
					params.add(new BasicNameValuePair("auth_key", O2obUtil.getAuthKey()));
					params.add(new BasicNameValuePair("auth_timestamp", tm));
					params.add(new BasicNameValuePair("auth_nonce", nonce));
					params.add(new BasicNameValuePair("auth_signature", O2obUtil.getAuthSignature(nonce, tm)));
				}
				
				post.setEntity(new UrlEncodedFormEntity(params, DEFAULT_ENCODING));
				HttpResponse httpResponse = httpclient.execute(post);
				HttpEntity httpEntity = httpResponse.getEntity();

				// The status is stored first, so response.success() reflects the HTTP code while
				// the body is handled below.
				int code = httpResponse.getStatusLine().getStatusCode();
				response.setStatus(code);
				// TODO 处理用二进制流传输的response
				if (request.isMultiFile()) {
					if (STATUS_SUCCESS.contains(code)) {
						response.saveMultiFile(httpEntity.getContent(),
								request.getStreamPath());
					}
				} else if (request.isStream()) {
					if (STATUS_SUCCESS.contains(code)) {
					}
				} else {
					// Decoded with the request's own encoding rather than DEFAULT_ENCODING. The
					// body is kept even for error codes.
					String content = new String(
							EntityUtils.toByteArray(httpEntity),
							request.getEncoding());
					response.setResponseContent(content);
				}
			} catch (Exception e) {
				// Every failure is reported as 404. A connect timeout is also flagged, so callers
				// can tell the two apart.
				response.setStatus(HttpStatus.SC_NOT_FOUND);
				if(e instanceof ConnectTimeoutException){
					response.setTimeOut(true);
					}
				Log.e(LOG_TAG, "invoke - error:" + e.getMessage());
			} finally {
				// Logs the server URL, service type, current username and any body the server
				// returned, for each unsuccessful call.
				if (null != response && (!response.success())) {
					StringBuffer buffer = new StringBuffer(1024);
					buffer.append("\n server url:").append(
							request.getServiceUrl());
					buffer.append("\n service:").append(
							request.getServiceType());
					buffer.append("\n username:").append(
							Configuration.getO2OBUser().getUsername());
					buffer.append("\n response content:\n").append(
							response.getResponseContent());
					Log.e(LOG_TAG , "调用服务时发生异常:" + buffer.toString());
				}
			}
		}
	
		return response;
	}

	@SuppressWarnings("unused")
	public static InvokeResponse downloadImage(InvokeRequest request) {
		InvokeResponse response = new InvokeResponse();
		Bitmap mBitmap;
		URL imgUrl = null;
		FileOutputStream fos = null;

		HttpURLConnection connHttp = null;

		try {
			String urlString = null;
			// The DSF type takes the full URL from the "imageUrl" parameter. Otherwise the
			// parameters are appended as &key=value, each value URL-encoded.
			if(request.getRequestType() == InvokeRequest.TYPE_DOWNLOAD_DSF_IMAGE){
				urlString = request.getParameters().get("imageUrl");
			}else{
				urlString = request.getServiceUrl();
				if (StringUtils.isNotEmpty(urlString)) {
					urlString += request.getRequestMethod();
				}
				if (request.hasParameters()) {
					for (String param : request.getParameters().keySet()) {
						urlString += "&" + param + "=" + URLEncoder.encode(request.getParameters().get(param), DEFAULT_ENCODING);
					}
				}
			}
			String imgpath = request.getImageCachePath();

			imgUrl = new URL(urlString);
			connHttp = (HttpURLConnection) imgUrl.openConnection();
			
			connHttp.setDoInput(true);

			connHttp.connect();

			InputStream is = connHttp.getInputStream();
			// 从服务器获得一个输入流
			mBitmap = BitmapFactory.decodeStream(is);

			try {
				fos = new FileOutputStream(imgpath);
				// Quality 100 is the highest JPEG setting, so the cached copy is re-encoded with
				// the least loss.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				response.setStatus(connHttp.getResponseCode());

				if (response.success()) {
					is = connHttp.getInputStream();
				} else {
					is = connHttp.getErrorStream();
				}

				StringBuilder sb = new StringBuilder();

				// A fixed "{}" body is non-empty, so HttpAsyncTask treats a successful download as
				// data and calls getReturn and updateView.
				response.setResponseContent("{}");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			// Bad URLs, connection errors and decoding failures all end up as 404.
			response.setStatus(HttpStatus.SC_NOT_FOUND);
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}

			if (connHttp != null) {
				try {
					connHttp.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return response;
	}

	/**
	 * Uploads files as multipart/form-data over HttpURLConnection. Parameters are sent both in the
	 * URL query and as text parts, and auth fields are always appended to the URL, whatever
	 * isHasAuthParam says.
	 */
	public static InvokeResponse post(InvokeRequest request)  {
		 
		InvokeResponse response = new InvokeResponse();		 
		HttpURLConnection httpConn = null;
		DataOutputStream dos = null;  
		BufferedReader br = null;

		try {
			// The boundary takes its suffix from System.nanoTime(), so it varies between calls and
			// is unlikely to appear inside the uploaded content.
			String BOUNDARY = "-------------------------" + System.nanoTime()+ "";

			String twoHypeLine = "--";
			String lineStr = "\r\n";
						
			String sendPath = request.getServiceUrl();
			if (StringUtils.isNotEmpty(sendPath)) {
				sendPath += request.getRequestMethod();
			}
			if (request.hasParameters()) {
				for (String param : request.getParameters().keySet()) {
					sendPath += "&" + param + "=" + URLEncoder.encode(request.getParameters().get(param), DEFAULT_ENCODING);
				}
			}
			
			String nonce = O2obUtil.getAuthNonce();
			String tm = O2obUtil.getAuthTimeStamp();
		
			sendPath += "&auth_key=" + O2obUtil.getAuthKey();
			sendPath += "&auth_timestamp=" + tm;
			sendPath += "&auth_nonce=" + nonce;
			sendPath += "&auth_signature=" + O2obUtil.getAuthSignature(nonce, tm);
			
			URL url = new URL(sendPath );
			httpConn = (HttpURLConnection) url.openConnection();
			
			 
			// Only the connect timeout is set, so reading the reply can wait without limit.
			httpConn.setConnectTimeout(request.getTimeout());
			
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);  //不使用缓存
			
			/*
				默认情况下，会先收集所有的写入流数据，然后再一次性提交。如果你写入是大数据，很可能会导致内存溢出。开启ChunkedStreamingMode，HttpUrlConnection就不会收集所有的数据，等写入流足够大的时候，就提交一次。
			
				注：调用conn的setChunkedStreamingMode()就可以开启ChunkedStreamingMode模式。方法参数传0，表示传输拆分长度为默认值。
			*/
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept", "*/*");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			httpConn.setRequestProperty("Accept-Language", "zh-CN");
			httpConn.setRequestProperty("Charset", "UTF-8");
			
			
			httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The reply is read as plain text below, so it is asked for uncompressed.
			httpConn.setRequestProperty("Accept-Encoding", "identity");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			
			// Chunked mode with 8 KiB chunks streams large files instead of buffering the whole
			// body. It must be set before getOutputStream is called.
			httpConn.setChunkedStreamingMode(1024*8);

			StringBuilder sb = new StringBuilder();

			// Each text part reads "--BOUNDARY", CRLF, the Content-Disposition line with the field
			// name, a blank line, then the URL-encoded value and CRLF; for example, "a b" is sent
			// as "a+b".
			for (Map.Entry<String, String> entry : request.getParameters()
					.entrySet()) {
				sb.append(twoHypeLine).append(BOUNDARY).append(lineStr)
						.append("Content-Disposition: form-data; name=\"")
						.append(entry.getKey()).append("\"")
						.append(lineStr).append(lineStr)
						.append(URLEncoder.encode(entry.getValue(),DEFAULT_ENCODING))
						.append(lineStr); 
			}

			{
				OutputStream os = httpConn.getOutputStream();
				dos = new DataOutputStream(os);
				// String.getBytes() with no argument uses the platform default charset for the
				// text parts.
				dos.write(sb.toString().getBytes());
			}

			for (Map.Entry<String, File> entry : request.getFileParameter()
					.entrySet()) {

				dos.writeBytes(twoHypeLine + BOUNDARY + lineStr);

				String path = null;
				String extendsName = entry.getValue().getName();
				// Image files, like any other, are read from the entry's own file.
				if (ImageHelper.isImageFile(extendsName)) {
					File ff = entry.getValue();
					path = ff.getAbsolutePath();
				}

				// Both branches arrive at the entry file's absolute path.
				path = (path != null ? path : entry.getValue()
						.getAbsolutePath());

				FileInputStream fileInputStream = new FileInputStream(path);

				dos.writeBytes("Content-Disposition:form-data;name=\""
						+ entry.getKey() + "\";" + "filename=\"");
				// The name goes between the quotes as plain UTF-8 bytes.
				dos.write(entry.getValue().getName().getBytes(DEFAULT_ENCODING));

				dos.writeBytes("\"" + lineStr);

				dos.writeBytes("Content-Type: application/octet-stream "
						+ lineStr + lineStr);

				byte buf[] = new byte[1024*8];
				int length = 0;
				while ((length = fileInputStream.read(buf)) > -1) {
					dos.write(buf, 0, length);
				}
				fileInputStream.close();
				dos.writeBytes(lineStr);
			}

			// The closing delimiter "--BOUNDARY--" followed by CRLF ends the multipart body, and
			// the server needs it to know all parts have arrived.
			dos.write((twoHypeLine + BOUNDARY + twoHypeLine + lineStr)
					.getBytes());
			dos.flush();

			// getResponseCode finishes sending and waits for the status. That status decides
			// whether the body is read from the normal stream or the error stream.
			response.setStatus(httpConn.getResponseCode());

			InputStream is = null;
			if (response.success()) {
				is = httpConn.getInputStream();
			} else {
				is = httpConn.getErrorStream();
			}

			StringBuilder asb = new StringBuilder();
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(reader);
			String t;
			// readLine drops line terminators, and each line is re-ended with '\n'. CRLF replies
			// therefore come back with LF endings, plus a trailing newline.
			while ((t = br.readLine()) != null) {
				asb.append(t).append('\n');
			}
			// The text is turned back into bytes with the platform default charset and then
			// decoded with request.getEncoding().
			byte[] body  = asb.toString().getBytes();
			
			response.setResponseContent(new String(body, request.getEncoding()));
			
			 
		} catch (Exception ex) {
			// Any failure while building, sending or reading is reported as 404.
			response.setStatus(HttpStatus.SC_NOT_FOUND);

			ex.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}
			
			if(br!=null){
				try{br.close();}catch(Exception e1){}
			}

			if (httpConn != null) {
				try {
					httpConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Adds the same four auth fields to the request's own parameters, for callers that build the
	 * request before sending. If an O2obUtil call throws, the request may be left with only some
	 * of the fields.
	 */
	public static void addBaseParams(InvokeRequest request) {
		try {
			String nonce = O2obUtil.getAuthNonce();
			String tm = O2obUtil.getAuthTimeStamp();
			
			request.addParameter("auth_key", O2obUtil.getAuthKey());
			request.addParameter("auth_timestamp", tm);
			request.addParameter("auth_nonce", nonce );
			request.addParameter("auth_signature",O2obUtil.getAuthSignature(nonce, tm));			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
