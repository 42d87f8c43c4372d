/*
 * Routes page messages to a single registered Handler, which delivers them on its own looper's
 * thread.
 */
package com.belberex.hp.core.message;

import android.os.Handler;

/**
 * 页面消息中心：只保存一个 Handler，后登记的替换先登记的。
 * what 921 刷新设备列表（设备在线状态变化）；1000-1004 是称重传感器的应答（见 DeviceCommander.dispatchReply）。
 */
public class MessageCenter {

	private static final MessageCenter instance = new MessageCenter();

	private Handler handler = null;

	public static MessageCenter getInstance() {
		return instance;
	}

	public synchronized void registerHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 发给当前登记的 Handler；没有登记时丢弃
	 */
	public synchronized void post(int what, Object obj) {
		if (handler != null) {
			// obtainMessage binds the message to this handler, so sendToTarget queues it there.
			// Both methods lock the instance, so a post never races a re-registration.
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
