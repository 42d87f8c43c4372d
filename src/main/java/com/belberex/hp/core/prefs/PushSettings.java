/*
 * Reads and writes push preferences. The device-wide enabled flag lives in a private
 * "push_settings" file, while per-account states go through O2obCacheManager.
 */
package com.belberex.hp.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.util.O2obCacheManager;

/**
 * 推送设置：本机是否已开启推送（通知权限和推送服务），以及每个帐号是否接收消息推送（1 接收，0 不接收）。
 */
public class PushSettings {

	private static final String PREFS_NAME = "push_settings";

	private static final String KEY_PUSH_ENABLED = "pushEnabled";

	private static SharedPreferences getPreferences() {
		return O2obApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isPushEnabled() {
		// Returns false until setPushEnabled has stored a value.
		return getPreferences().getBoolean(KEY_PUSH_ENABLED, false);
	}

	public static void setPushEnabled(boolean enabled) {
		// commit writes synchronously, so the next isPushEnabled call sees the new value.
		getPreferences().edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
	}

	/**
	 * 帐号的消息推送状态，默认 1（接收）
	 */
	public static int getPushState(String username) {
		return O2obCacheManager.getAccepMessagePushStatus(username);
	}

	public static void setPushState(String username, int state) {
		O2obCacheManager.setAccepMessagePushStatus(username, state);
	}
}
