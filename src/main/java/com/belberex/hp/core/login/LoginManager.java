/*
 * Checks whether push can reach the user: the system notification switch and the push service's
 * own state must both be on. The combined answer goes to the callback synchronously.
 */
package com.belberex.hp.core.login;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.umeng.message.PushAgent;

/**
 * 登录相关的检查
 */
public class LoginManager {

	/**
	 * 推送可用：系统允许本应用显示通知，且推送服务已开启。结果交给 onResult(boolean)
	 */
	public static void checkPushPermission(ConfirmCallback callback) {
		// Uses the application context, so it can be called without an Activity.
		Context context = O2obApplication.getInstance();
		boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
				&& PushAgent.getInstance(context).isEnabled();
		callback.onResult(enabled);
	}
}
