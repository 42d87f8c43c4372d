/*
 * Shared singleton holding the session flag and the request signature parameter.
 */
package com.belberex.hp.core.connection;

import com.belberex.hp.util.O2obUtil;

/**
 * 与服务器的会话状态。connected 表示 XMPP 会话已认证，由登录、SessionManager 的状态检测和连接断开时更新。
 */
public class ConnectionState {

	private static final ConnectionState instance = new ConnectionState();

	/**
	 * Written from SessionManager's worker and listener threads; volatile so readers on other
	 * threads see the latest value.
	 */
	public volatile boolean connected = false;

	public static ConnectionState getInstance() {
		return instance;
	}

	/**
	 * 接口请求的签名参数，以 "&" 开头，直接拼在已有的查询串后面
	 */
	public String getTokenParam() {
		return O2obUtil.getAuthParam();
	}

	/**
	 * Returns the same string as getTokenParam.
	 */
	public String getSessionParams() {
		return getTokenParam();
	}
}
