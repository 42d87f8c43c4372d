package com.belberex.hp.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 手机热点管理
 * The phone cannot be a hotspot and join a Wi-Fi network at once, so WifiAdmin turns the hotspot
 * off before it switches Wi-Fi on. The hotspot calls are hidden WifiManager methods, reached by
 * reflection; where a platform lacks them or forbids them, nothing is changed.
 */
public class WifiApAdmin {

	private static final String TAG = "WifiApAdmin";

	public static void closeWifiAp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !isWifiApEnabled(wifiManager)) {
			return;
		}
		try {
			Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled",
					android.net.wifi.WifiConfiguration.class, boolean.class);
			setWifiApEnabled.invoke(wifiManager, null, false);
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
		}
	}

	private static boolean isWifiApEnabled(WifiManager wifiManager) {
		try {
			Method isWifiApEnabled = wifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) isWifiApEnabled.invoke(wifiManager);
		} catch (Exception e) {
			Logger.logDebug(TAG, "isWifiApEnabled unavailable: " + e);
			return false;
		}
	}
}
