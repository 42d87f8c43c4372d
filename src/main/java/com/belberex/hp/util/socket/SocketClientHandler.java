/*
 * Connects the socket client to an Android Handler. The client is created once both a Handler and
 * a device IP are set, in either order. Listener callbacks become Handler messages with what 0 for
 * opening or received text, and 1 for errors.
 */
package com.belberex.hp.util.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obCommonValues;

/**
 * 客户端的状态管理
 * */
public class SocketClientHandler {

	private O2obSocketClient mClient;
	
	private Context mContext;
		
	private boolean connected = false;
	
	private final int MSG_SUCCESS = 0;
	
	private final int MSG_ERROR = 1;
	
	private static final String TAG = "SocketClientHandler" ;
		
	private Handler mClientHandler; 

	private String mResourceName;

	

	public SocketClientHandler(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 设置客户端的Handler类
	 * */
	public void setupClientHandler( Handler handler ) {
		mClientHandler = handler;
	}
	
	
	/**
	 * 设置设备IP（资源名）；Handler 已设置时随即连接
	 * */
	public void setResourceName(String resourceName) {
		mResourceName = resourceName;
		// Connects only if a Handler exists and no client was made yet, so setting the name again
		// does not reconnect.
		if (mClientHandler != null && mClient == null) {
			setupClient(resourceName);
		}
	}

	/**
	 * 设置客户端的Handler类；设备IP已设置时随即连接
	 * */
	public void setHandler(Handler handler) {
		setupClientHandler(handler);
		if (mResourceName != null && mClient == null) {
			setupClient(mResourceName);
		}
	}

	/**
	 * 根据设备IP预备新建客户端
	 * */
	public void setupClient(final String ip) {
		Log.d(TAG, "setupClient " + ip );
		mClient = O2obSocketClient.newInstance(ip, O2obCommonValues.TCP_PORT, 
				new O2obSocketClient.ClientMsgListener () {
			Message msg = null;

			@Override
			public void handleErrorMessage(String errorMsg) {
				connected = false;
				// A fresh Message is obtained for every callback, because a sent Message must not
				// be reused.
				msg = mClientHandler.obtainMessage();
				msg.obj = errorMsg;
				msg.what  = MSG_ERROR;
				mClientHandler.sendMessage(msg);
			}

			@Override
			public void handleMessage(String newMsg) {
				// Set on every handleMessage call; SETUP_CLIENT_FAIL arrives through handleErrorMessage.
				connected = true;
				msg = mClientHandler.obtainMessage();
				msg.obj  = newMsg ;
				msg.what = MSG_SUCCESS;
				mClientHandler.sendMessage(msg);
			}
		});
		mClient.connectServer();
	}

	/**
	 * 发送消息到服务器
	 * */
	public void sentMsg(String msg) {
		// Requires setupClient to have run, because mClient is null until then.
		mClient.sendData(msg);
	}

	/**
	 * 关闭客户端连接
	 * */
	public void close() {
		stopClient();
	}

	/**
	 * socket客户端连接停止
	 * */
	public void stopClient() {
		
		// mClient is not cleared after closing, so setResourceName and setHandler will not create
		// another client on this object.
		if (mClient != null) {
			mClient.closeSocket();

			Configuration.wifiListIndex = 0;
		}
	}
	
}
