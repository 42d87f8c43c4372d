/*
 * Groups shared constant strings by use: socket client states, setup dialogue keywords, add-device
 * steps, failure reasons, extra keys and broadcast actions.
 */
package com.belberex.hp.util;

/**
 * 公用常量：配网时与设备（喂食器热点上的 TCP 服务）往来的口令、失败原因、参数键名和广播动作。
 * 每个字符串的值就是它的常量名，且没有一个值是另一个值的子串，因为应答是用 contains 匹配的。
 * TCP_PORT 是固定端口：应用连设备热点的网关 IP:TCP_PORT，配网设备的替身（stubs）也在这个端口上监听。
 */
public class O2obCommonValues {

	/** 设备热点上配网服务的 TCP 端口，应用与配网替身共用 */
	public static final int TCP_PORT = 8899;

	// socket 客户端状态
	public static final String SETUP_CLIENT_SUCCESS = "SETUP_CLIENT_SUCCESS";
	/**
	 * SETUP_CLIENT_SUCCESS and SETUP_CLIENT_FAIL share a prefix, but neither contains the other,
	 * so a contains check still tells them apart.
	 */
	public static final String SETUP_CLIENT_FAIL = "SETUP_CLIENT_FAIL";

	// 与设备的对话口令
	public static final String SOCKET_CLIENT_READY = "SOCKET_CLIENT_READY";
	/**
	 * Changing any keyword text changes what is sent or matched on the wire, so the device side
	 * must use the same text.
	 */
	public static final String SOCKET_SERVER_READY = "SOCKET_SERVER_READY";
	public static final String START_WIFI_SETTING = "START_WIFI_SETTING";
	public static final String TEST_INTERNET_START = "TEST_INTERNET_START";
	public static final String CONNECT_NETWORK_SUCCESS = "CONNECT_NETWORK_SUCCESS";
	public static final String CONNECT_NETWORK_END = "CONNECT_NETWORK_END";

	// 添加设备的步骤
	public static final String ADDING_DEVICE_START = "ADDING_DEVICE_START";
	/**
	 * Example of the substring rule: ADDING_DEVICE_FAIL is not contained in
	 * ADDING_DEVICE_USER_NOT_EXISTS, so a reply holding the latter matches only its own constant.
	 */
	public static final String ADDING_DEVICE_SUCCESS = "ADDING_DEVICE_SUCCESS";
	public static final String ADDING_DEVICE_FAIL = "ADDING_DEVICE_FAIL";
	public static final String ADDING_DEVICE_USER_NOT_EXISTS = "ADDING_DEVICE_USER_NOT_EXISTS";
	public static final String ADDING_DEVICE_ALREAY_ADD = "ADDING_DEVICE_ALREAY_ADD";

	// 失败原因（CONNECT_FAIL_ITEM 的值）
	public static final String AP_CONNECT_FAIL = "AP_CONNECT_FAIL";
	/**
	 * A new reason must be checked against every other value here for the substring rule before it
	 * is added.
	 */
	public static final String AP_SEARCH_FAIL = "AP_SEARCH_FAIL";
	public static final String NETWORK_CONNECT_FAIL = "NETWORK_CONNECT_FAIL";
	public static final String TEST_NETWORK_FAIL = "TEST_NETWORK_FAIL";
	public static final String WIFI_CONNECT_FAIL = "WIFI_CONNECT_FAIL";
	public static final String ACCOUNT_SERVICE_CONNECT_FAIL = "ACCOUNT_SERVICE_CONNECT_FAIL";

	// 参数键名
	public static final String CONNECT_FAIL_ITEM = "CONNECT_FAIL_ITEM";
	public static final String RECONNECT_AP_RESULT_IF_NETWORK_FAIL = "RECONNECT_AP_RESULT_IF_NETWORK_FAIL";
	public static final String ENTRY_KEY = "ENTRY_KEY";

	// 广播动作
	public static final String ACTION_REFRESH_FEED_INFO = "ACTION_REFRESH_FEED_INFO";
	/**
	 * Broadcast actions are bare names with no package prefix, so an intent filter must use
	 * exactly these strings.
	 */
	public static final String ACTION_ACCPT_PUSH_MESSAGE = "ACTION_ACCPT_PUSH_MESSAGE";
	public static final String ACTION_STOP_WAIT_TEXTVIEW = "ACTION_STOP_WAIT_TEXTVIEW";
}
