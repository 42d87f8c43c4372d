/*
 * Builds an Apache HttpClient from caller-supplied params, adding the protocol version and charset
 * and registering plain and TLS socket factories for the default ports.
 */
package com.belberex.hp.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 创建 HttpClient：http 与 https 两种协议，线程安全的连接管理，HTTP/1.1，UTF-8 内容编码。
 */
public class ConnectionManager {

	/**
	 * 按给定参数（超时、缓冲区等）新建一个 HttpClient
	 */
	public static HttpClient getNewHttpClient(HttpParams params) {
		// These calls write into the caller's params object, so that object keeps these settings
		// if it is reused later.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HttpHelper.DEFAULT_ENCODING);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe manager lets one client serve several threads. Each call creates a new
		// client with its own connection pool.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}
}
