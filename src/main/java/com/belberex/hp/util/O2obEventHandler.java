/*
 * Lazily creates one shared registry. Both the instance creation and the handler field are guarded
 * by locks, so registration and lookup never interleave.
 */
package com.belberex.hp.util;

import android.os.Handler;

/**
 * 设备应答事件的接收者登记：只保存一个 Handler，后登记的替换先登记的，设为 null 即注销。
 * ConnecMethod 把设备应答（what 901、903、911、922、936、937）发给这里登记的 Handler。
 */
public class O2obEventHandler {

	private static O2obEventHandler instance = null;

	private Handler mHandler = null;

	public static synchronized O2obEventHandler getInstance() {
		if (instance == null) {
			instance = new O2obEventHandler();
		}
		return instance;
	}

	public synchronized void setHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized Handler getHandler() {
		// May return null, so callers must check before sending.
		return mHandler;
	}
}
