/*
 * Keeps login accounts and per-device or per-user counters on the device. The account data lives
 * in one Config object read and written through ConfigService. getConfigUser decides which stored
 * account is active from the active user type. Feed times, feed amounts and unread counts are kept
 * in SharedPreferences files. Their names are an id or a user name followed by "feed_info" or
 * "user_info", so each device or user gets its own file. Writers commit each value synchronously,
 * and readers fall back to fixed defaults when a key was never saved.
 */
package com.belberex.hp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;

import org.json.JSONObject;

/**
 * 缓存管理的管理
 * 
 */
public class O2obCacheManager {
	private static String TAG = "O2obCacheManager";

	/**
	 * Changes are made only to the returned object; this method never calls updateConfig, so
	 * nothing is stored.
	 */
	public static Config getConfigUser() {
		Config configUser = ConfigService.getInstance().getConfig();
		// 自己用户登录，使用手机账号登录方式
		String usertype = configUser.getActiveUsertype();
		// PHONE logins keep the active account and only copy it to the shown user.
		if ("PHONE".equals(usertype)) {
			configUser.setShowUser(configUser.getActiveUser());
		} else if ("SinaWeibo".equals(usertype) || "QQ".equals(usertype) || "WEIXIN".equals(usertype)) {
			configUser.setShowUser(configUser.getThirdPartyUser());
			// For the three third-party types, the third-party name and password replace the
			// active ones, so the active pair always matches the shown account. Any other type
			// leaves the Config as read.
			configUser.setActiveUser(configUser.getThirdPartyUser());
			configUser.setActiveUserPsd(configUser.getThirdPartyUserPsd());
		} else if ("MAIN_ACCOUNT".equals(usertype)) {
			configUser.setShowUser(configUser.getMainUser());
			configUser.setActiveUser(configUser.getMainUser());
			configUser.setActiveUserPsd(configUser.getMainUserPsd());
		}
		// This is the same instance ConfigService returned, already adjusted.
		return configUser;
	}

	/**
	 * 缓存当前登录用户信息
	 * 
	 * @param user
	 * @param pasd
	 * @param usertype
	 */
	public static void cacheUserInfo(String user, String pasd, String usertype) {
		Log.e(TAG, "cacheUserInfo");
		Config configUser = ConfigService.getInstance().getConfig();
		// The four writers below start from an empty Config when none is stored, and the whole
		// object goes to updateConfig.
		if (configUser == null) {
			configUser = new Config();
		}
		configUser.setActiveUser(user);
		configUser.setActiveUserPsd(pasd);
		configUser.setActiveUsertype(usertype);
		// Only the active fields change; the third-party and main-account fields are kept as they
		// were.
		ConfigService.getInstance().updateConfig(configUser);
	}

	/**
	 * 缓存第三方用户信息
	 * 
	 * @param user
	 * @param pasd
	 * @param usertype
	 */
	public static void cacheThridPartUserInfo(String user, String pasd, String usertype) {
		Log.e(TAG, "cacheThridPartUserInfo");
		Config configUser = ConfigService.getInstance().getConfig();
		if (configUser == null) {
			configUser = new Config();
		}
		configUser.setThirdPartyUser(user);
		configUser.setThirdPartyUserPsd(pasd);
		configUser.setThirdPartyUsertype(usertype);
		// Setting the active type as well makes getConfigUser later copy these third-party details
		// into the active fields.
		configUser.setActiveUsertype(usertype);
		ConfigService.getInstance().updateConfig(configUser);
	}

	/**
	 * 缓存主账号用户信息
	 * 
	 * @param user
	 * @param pasd
	 * @param usertype
	 */
	public static void cacheMainUserInfo(String user, String pasd, String usertype) {
		Log.e(TAG, "cacheMainUserInfo");
		Config configUser = ConfigService.getInstance().getConfig();
		if (configUser == null) {
			configUser = new Config();
		}
		configUser.setMainUser(user);
		configUser.setMainUserPsd(pasd);
		// getConfigUser maps this to the main account only when usertype is "MAIN_ACCOUNT"; other
		// values leave the active fields as they are.
		configUser.setActiveUsertype(usertype);
		ConfigService.getInstance().updateConfig(configUser);
	}

	/**
	 * 修改密码
	 * 
	 * @param pasd
	 */
	public static void updateCacheUserPassword(String pasd) {
		Config configUser = ConfigService.getInstance().getConfig();
		if (configUser == null) {
			configUser = new Config();
		}
		configUser.setActiveUserPsd(pasd);
		ConfigService.getInstance().updateConfig(configUser);
	}

	/**
	 * 修改用户类型
	 * 
	 * @param usertype
	 */
	public static void updateCacheUserTypt(String usertype) {
		Config configUser = ConfigService.getInstance().getConfig();
		if (configUser == null) {
			configUser = new Config();
		}
		configUser.setActiveUsertype(usertype);
		ConfigService.getInstance().updateConfig(configUser);
	}
	
	/**
	 * 保存 上次设备照片上传 时间
	 * 
	 * @param deviceUser
	 * @param time
	 */
	public static void saveTakePictureTime(String deviceUser, String time) {
		// Every device user shares one "lastPhotoTime" file, and the device user is the key.
		SharedPreferences sp = O2obApplication.getInstance().getSharedPreferences("lastPhotoTime", Context.MODE_PRIVATE);
		sp.edit().putString(deviceUser, time).commit();
	}
	
	/**
	 * 获取对设备用户对应的上次拍照时间
	 * 
	 * @param deviceUser
	 * @return
	 */
	public static String getTakePictureTime(String deviceUser) {
		SharedPreferences sp = O2obApplication.getInstance().getSharedPreferences("lastPhotoTime", Context.MODE_PRIVATE);
		// Returns "" when no time has been saved for this device user.
		return sp.getString(deviceUser, "");
	}
	
	/**
	 * 监控喂食记录
	 * 
	 * @param puid
	 * @param lastFeedTimeJobj
	 * @param nextFeedTimeJobj
	 * @param todayFeedCount
	 */
	public static void saveFeedInfo(String puid, JSONObject lastFeedTimeJobj, JSONObject nextFeedTimeJobj, String todayFeedCount) {

		String nextfeedDate = nextFeedTimeJobj.optString("feedDate");
		String nextfeedAmount = nextFeedTimeJobj.optString("feedAmount");
		String lastfeedDate = lastFeedTimeJobj.optString("feedDate");
		String lastfeedAmount = lastFeedTimeJobj.optString("feedAmount");

		// 加入puid 区分不同用户信息
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(puid.toLowerCase() + "feed_info", Context.MODE_PRIVATE);

		// The file is named from puid, while the getters below name it from deviceId. They see
		// these values only when both ids are equal; puid is lower-cased like Device.getDeviceId().
		feedInfo.edit().putString("lastFeedTime", lastfeedDate).commit();
		feedInfo.edit().putString("lastFeedAmount", lastfeedAmount).commit();
		feedInfo.edit().putString("nextFeedTime", nextfeedDate).commit();
		feedInfo.edit().putString("nextFeedAmount", nextfeedAmount).commit();
		feedInfo.edit().putString("todayFeedCount", todayFeedCount).commit();
		// The broadcast is sent after all five synchronous commits, so receivers read the new
		// values.
		O2obApplication.getInstance().sendBroadcast(new Intent(O2obCommonValues.ACTION_REFRESH_FEED_INFO));
	}

	/**
	 * 获得设备今日投了多少次食
	 * 
	 * @param deviceId
	 * @return
	 */
	public static String getTodayFeedTimes(String deviceId) {
		// The file name is deviceId followed by "feed_info", the same scheme saveLastFeedRecords
		// uses, so both refer to the same store.
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);

		// Null when no count was saved; saveLastFeedRecords never writes this key, so only
		// saveFeedInfo supplies it.
		String todayFeedCount = feedInfo.getString("todayFeedCount", null);
		return todayFeedCount;
	}

	/**
	 * 设备下次喂食时间
	 * 
	 * @param deviceId
	 */
	public static String getNextFeedTime(String deviceId) {
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);
		String nextFeedTime = feedInfo.getString("nextFeedTime", "");
		// Both "0" and a missing value give null instead of a date; any other value is converted
		// from a timestamp, so "0" never reaches the converter.
		if (!"0".equals(nextFeedTime) && !"".equals(nextFeedTime)) {
			nextFeedTime = O2obUtil.timestampConvertToDateStr(nextFeedTime);
		} else {
			nextFeedTime = null;
		}
		return nextFeedTime;
	}

	/**
	 * 设备上次喂食时间
	 * 
	 * @param deviceId
	 */
	public static String getLastFeedTime(String deviceId) {
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);

		String lastFeedTime = feedInfo.getString("lastFeedTime", "");
		// There is no "0" or empty check here; whatever is stored, including the "" default, goes
		// to the converter.
		lastFeedTime = O2obUtil.timestampConvertToDateStr(lastFeedTime);
		return lastFeedTime;
	}

	/**
	 * 设备上次喂食量
	 * 
	 * @param deviceId
	 */
	public static String getLastFeedAmount(String deviceId) {
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);

		// Amounts default to the string "0" rather than null or "".
		String lastFeedAmount = feedInfo.getString("lastFeedAmount", "0");
		return lastFeedAmount;
	}

	/**
	 * 设备下次喂食量
	 * 
	 * @param deviceId
	 */
	public static String getNextFeedAmount(String deviceId) {
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);

		String nextFeedAmount = feedInfo.getString("nextFeedAmount", "0");
		return nextFeedAmount;
	}

	/**
	 * 是否接受消息
	 * 
	 * @param username
	 * @return
	 */

	public static int getAccepMessagePushStatus(String username) {
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		// A user with no stored setting reads 1.
		int AccepMessagePushStatus = userinfo.getInt("accepMessagePushStatus", 1);
		return AccepMessagePushStatus;
	}

	public static void setAccepMessagePushStatus(String username, int AccepMessagePushStatus) {
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		userinfo.edit().putInt("accepMessagePushStatus", AccepMessagePushStatus).commit();
	}

	/**
	 * 设备保存所有喂食记录
	 * 
	 * @param deviceId
	 * @param lastFeedTime
	 * @param lastFeedAmount
	 * @param nextFeedTime
	 * @param nextFeedAmount
	 */
	public static void saveLastFeedRecords(String deviceId, String lastFeedTime, String lastFeedAmount, String nextFeedTime, String nextFeedAmount) {
		// 加入设备id 区分不同设备信息
		SharedPreferences feedInfo = O2obApplication.getInstance().getSharedPreferences(deviceId + "feed_info", Context.MODE_PRIVATE);

		// Each value is committed on its own, synchronously. Unlike saveFeedInfo, this method
		// leaves todayFeedCount untouched and sends no broadcast.
		feedInfo.edit().putString("lastFeedTime", lastFeedTime).commit();
		feedInfo.edit().putString("lastFeedAmount", lastFeedAmount).commit();
		feedInfo.edit().putString("nextFeedTime", nextFeedTime).commit();
		feedInfo.edit().putString("nextFeedAmount", nextFeedAmount).commit();
		
	}

	/**
	 * 保存用户未阅读配置信息
	 * 
	 * @param username
	 * @param UnreadCuVersionInfo
	 */
	public static void cacheUnreadCuVersionInfo(String username, int UnreadCuVersionInfo) {
		// 加入username 区分不同用户信息
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		// Cu and Pu counts are separate keys in the same per-user file, and
		// getUnReadVersionInfoRemount reads both.
		userinfo.edit().putInt("UnreadCuVersionInfo", UnreadCuVersionInfo).commit();
	}

	public static int getUnreadCuVersionInfo(String username) {
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		int UnreadVersionInfo = userinfo.getInt("UnreadCuVersionInfo", 0);
		return UnreadVersionInfo;
	}

	public static void cacheUnreadPuVersionInfo(String username, int UnreadPuVersionInfo) {
		// 加入username 区分不同用户信息
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		userinfo.edit().putInt("UnreadPuVersionInfo", UnreadPuVersionInfo).commit();
	}

	public static int getUnreadPuVersionInfo(String username) {
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		int UnreadPuVersionInfo = userinfo.getInt("UnreadPuVersionInfo", 0);
		return UnreadPuVersionInfo;
	}

	/**
	 * 保存用户未阅读消息信息
	 * 
	 * @param username
	 * @param UnreadCuMessageInfo
	 */
	public static void cacheUnreadMessageInfo(String username, int UnreadCuMessageInfo) {
		// 加入username 区分不同用户信息
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		userinfo.edit().putInt("UnreadCuMessageInfo", UnreadCuMessageInfo).commit();
	}

	/**
	 * 获取用户未阅读消息总数
	 * 
	 * @param username
	 * @return
	 */

	public static int getUnreadMessageAmount(String username) {
		SharedPreferences userinfo = O2obApplication.getInstance().getSharedPreferences(username + "user_info", Context.MODE_PRIVATE);
		// Reads the key cacheUnreadMessageInfo writes; the default is 0 when none was stored.
		int UnreadMessageAmount = userinfo.getInt("UnreadCuMessageInfo", 0);
		return UnreadMessageAmount;
	}

	/**
	 * 获取用户未阅读配置信息总和
	 * 
	 * @param username
	 * @return
	 */

	public static int getUnReadVersionInfoRemount(String username) {
		int cuVersionInfoAmount = getUnreadCuVersionInfo(username);
		int puVersionInfoAmount = getUnreadPuVersionInfo(username);
		// Missing counts read as 0, so stored counts of 3 and 2 give 5, and a new user gives 0.
		int versionInfoAmount = cuVersionInfoAmount + puVersionInfoAmount;
		return versionInfoAmount;
	}

}
