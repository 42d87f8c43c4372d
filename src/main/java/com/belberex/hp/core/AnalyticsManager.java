/*
 * Holds app-wide run flags as public fields that other code sets and reads directly. It also
 * builds user identifiers from Configuration's current O2obUser. Only the locale is saved, in the
 * "analytics" SharedPreferences; everything else lives in memory and starts over with its defaults
 * in a new process. Page tracking only writes a debug log. The heartbeat, network and
 * heartbeat-time queries just pass through to Configuration.
 */
package com.belberex.hp.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.Logger;

/**
 * 应用运行状态：同步、检测和配对的标志，当前用户的标识与图标名，语言，心跳；页面访问只记日志（没有统计SDK）。
 */
public class AnalyticsManager {

	private static final String TAG = AnalyticsManager.class.getSimpleName();

	private static final String PREFS_NAME = "analytics";

	private static final String KEY_LOCALE = "locale";

	private static AnalyticsManager instance = null;

	/** 需要完整同步帐号数据；同步成功后清除 */
	public boolean needSync = true;

	/** 暂停连接检测 */
	public boolean checkPaused = false;

	/** 暂停自动重新登录 */
	public boolean reloginPaused = false;

	/** 正在重连 */
	public boolean reconnecting = false;

	/** 正在配对设备 */
	public boolean pairing = false;

	/** 正在配对的设备帐号 */
	public String deviceUser = null;

	/** 最近一次同步成功的帐号 */
	private String capId = "";

	/**
	 * Created lazily; synchronized so that two threads calling first at the same time still get
	 * one instance.
	 */
	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	public void trackPage(Context context, String pageName) {
		Logger.logDebug(TAG, "page: " + pageName);
	}

	public void onPageStart(Activity activity, String pageName) {
		trackPage(activity, pageName);
	}

	/**
	 * 最近一次同步成功的帐号
	 */
	public String getCapId() {
		return capId;
	}

	public void setCapId(String capId) {
		// Null is stored as "", so getCapId never returns null.
		this.capId = capId == null ? "" : capId;
	}

	/**
	 * 当前登录的帐号
	 */
	public String getAppId() {
		String username = Configuration.getO2OBUser().getUsername();
		// A null username is returned as "", so callers never get null.
		return username == null ? "" : username;
	}

	/**
	 * 当前用户在本机和服务器上的标识，也是用户图标的文件名：
	 * 用户名_用户类型.png，主帐号按手机帐号（PHONE）命名
	 */
	public String getUserId() {
		O2obUser user = Configuration.getO2OBUser();
		String usertype = user.getUsertype();
		// For example, user "alice" of type MAIN_ACCOUNT gives "alice_PHONE.png", while type EMAIL
		// gives "alice_EMAIL.png".
		if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(usertype)) {
			usertype = PlatfromSupport.PHONE.toString();
		}
		return user.getUsername() + "_" + usertype + ".png";
	}

	public String getUserIconName() {
		// Returns exactly the getUserId string, so icon URLs and cache eviction use the same file
		// name.
		return getUserId();
	}

	/**
	 * 有网络时才同步
	 */
	public boolean isSyncAllowed(Context context) {
		return Configuration.isNetworkConnected(context);
	}

	public void setLocale(String locale) {
		// commit writes the value synchronously before returning.
		getPreferences().edit().putString(KEY_LOCALE, locale).commit();
	}

	/**
	 * 上次设定的语言，未设定时按系统语言："zh_CN" 或 "en_US"
	 */
	public String getLocale() {
		// The default is worked out on each call and never stored, so until setLocale is called
		// the result follows the system locale.
		return getPreferences().getString(KEY_LOCALE, AppUtils.isChinaLocale() ? "zh_CN" : "en_US");
	}

	/**
	 * 心跳只在视频进行时发送
	 */
	public boolean isHeartbeatStopped() {
		return !Configuration.isCapture;
	}

	/**
	 * 用户当前网络：-1 无网络，1 wifi，2 wap，3 net
	 */
	public int getUserNetLevel() {
		return Configuration.getAPNType();
	}

	/**
	 * 最近一次收到设备心跳应答的时间
	 */
	public long getLastHeartbeatTime() {
		return Configuration.getHeartbeatTime();
	}

	private SharedPreferences getPreferences() {
		return O2obApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
