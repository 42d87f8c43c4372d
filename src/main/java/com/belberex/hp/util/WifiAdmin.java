/*
 * Manages the device's Wi-Fi station through WifiManager: turns Wi-Fi on, scans, builds and saves
 * network configurations and connects to them. A subclass supplies the actual broadcast
 * registration through the two abstract methods, while registerReceiver and unRegisterReceiver
 * guard it with a small state machine. Scanning runs as a self-rescheduling loop in an inner
 * Handler; scan results reach mWifiList both from startScan and from the broadcast receiver. The
 * stored lists and mWifiInfo are snapshots that later calls overwrite or read.
 */
package com.belberex.hp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belberex.hp.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WifiAdmin {
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;
	private List<WifiConfiguration> mWifiConfigList;
	private WifiManager.WifiLock mWifiLock;
	private String mSSID;
	private String mPasswd;
	private WifiScannerHandler mScanner;
	private boolean mIsScanAviable = false;

	private Context mContext = null;
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_WPA_PSK = 3;
	public static final int SECURITY_WPA2_PSK = 4;
	public static final int SECURITY_EAP = 5;
	public static final int SECURITY_WAPI_PSK = 6;
	public static final int SECURITY_WAPI_CERT = 7;

	/**
	 * Drawable state set for encrypted networks; STATE_NONE is the empty set used otherwise.
	 */
	public static final int[] STATE_SECURED = { R.attr.state_encrypted };
	public static final int[] STATE_NONE = {};

	/**
	 * Registration states guarded by synchronized(this); the transient -ING values are only set
	 * inside the lock before the subclass call.
	 */
	private final int STATE_REGISTING = 1001;
	private final int STATE_REGISTED = 1002;
	private final int STATE_UNREGISTING = 1003;
	private final int STATE_UNREGISTED = 1004;

	private int mCurrentState = STATE_UNREGISTED;

	private IntentFilter mFilter;
	private final String wifiLockTag = "wifiadmin";

	public WifiAdmin(Context context) {
		Log.d(TAG, "WifiAdmin");
		mContext = context;
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Captured once here, so the address and id getters below report the connection as it was
		// at construction.
		mWifiInfo = mWifiManager.getConnectionInfo();
		// The access point is turned off before station Wi-Fi is turned on.
		WifiApAdmin.closeWifiAp(context);
		openWifi();
		// Created on the constructing thread, so the scan loop runs on that thread's Looper.
		mScanner = new WifiScannerHandler();
	}

	public abstract void wifiUnregisterReceiver(
			BroadcastReceiver mWifiStateReceiver);

	public abstract void wifiRegisterReceiver(
			BroadcastReceiver mWifiStateReceiver, IntentFilter mFilter);

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}

	}

	public void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	public void registerReceiver(IntentFilter filter) {
		synchronized (this) {
			// Registering only from an unregistered state keeps the receiver from being registered
			// twice.
			if (mCurrentState == STATE_UNREGISTED || mCurrentState == STATE_UNREGISTING) {
				mCurrentState = STATE_REGISTING;
				Log.d(TAG, "registerReceiver");
				wifiRegisterReceiver(mWifiStateReceiver, filter);
				mCurrentState = STATE_REGISTED;
			}
		}
	}

	public void unRegisterReceiver() {
		synchronized (this) {
			// Skipping when already unregistered avoids the IllegalArgumentException Android
			// throws for a receiver that is not registered.
			if (mCurrentState == STATE_REGISTED || mCurrentState == STATE_REGISTING) {
				mCurrentState = STATE_UNREGISTING;
				Log.d(TAG, "unRegisterReceiver");
				wifiUnregisterReceiver(mWifiStateReceiver);
				mCurrentState = STATE_UNREGISTED;
			}
		}
	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
			// Drops the broadcast registration when this object is garbage collected.
			unRegisterReceiver();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "WifiAdmin, mWifiStateReceiver,action= "
					+ intent.getAction());
			// A signal-strength change restarts the scan loop; resume adds a message only when
			// none is pending.
			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
				mScanner.resume();
			} else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			} else if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			} else if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// WiFi扫描结果已经有了。
				// 更新wifi信号值
				mWifiList = mWifiManager.getScanResults();
				// getScanResults here returns the results of the scan that just finished,
				// replacing those read in startScan.
				for (int i = 0 ; i < mWifiList.size(); i++) {
					Log.d(TAG, "Scan Result_" + i + ": " + mWifiList.get(i).SSID);
				}
			}
		}
	};

	private final static String TAG = "WifiAdmin";
	private Timer mTimer;
	private long mDelay = 1000 * 30;
	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			unRegisterReceiver();
		}
	};

	/**
	 * Any previous timer is cancelled first; the new daemon timer calls unRegisterReceiver once
	 * after time milliseconds, e.g. mDelay is 30,000 ms.
	 */
	private void startTimer(long time) {
		if (mTimer != null) {
			stopTimer();
		}
		mTimer = new Timer(true);
		mTimer.schedule(mTimerTask, time);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public int addNetWork(WifiConfiguration wcg) {
		return mWifiManager.addNetwork(wcg);
	}

	public boolean addToNetWork(String ssid, String passwd, int security) {
		// Rejects a null or empty SSID, a null password for any secured type, and the EAP and WAPI
		// types, which setWifiConfiguration cannot build (the saved network stays). Open networks
		// (SECURITY_NONE) are accepted with a null password.
		if ((ssid == null || ssid.equals("")) || security > SECURITY_WPA2_PSK ||
			((passwd == null || security == SECURITY_NONE) && security != SECURITY_NONE)) {
			return false;
		}

		// setWifiConfiguration also removes any saved network with the same SSID before the new
		// one is added.
		WifiConfiguration wcg = setWifiConfiguration(ssid, passwd, security);
		int wcgID = addNetWork(wcg);
		Log.d(TAG, "netId = " + wcgID);
		// Passing true to enableNetwork disables the other saved networks so the device tries this
		// one.
		return mWifiManager.enableNetwork(wcgID, true);
	}

	public boolean addToNetWork(ScanResult result, String passwd) {
		// The security type comes from the scan capabilities, so a WAPI or EAP network is rejected
		// by the overload above.
		return addToNetWork(result.SSID, passwd, getSecurity(result));
	}

	public WifiConfiguration setWifiConfiguration(String ssid, String password,
			int security) {
		WifiConfiguration wificonfig = new WifiConfiguration();

		wificonfig.allowedAuthAlgorithms.clear();
		wificonfig.allowedGroupCiphers.clear();
		wificonfig.allowedKeyManagement.clear();
		wificonfig.allowedPairwiseCiphers.clear();
		wificonfig.allowedProtocols.clear();
		// Saved SSIDs are stored in double quotes; getExsitWifiConfig compares in the same quoted
		// form.
		wificonfig.SSID = "\"" + ssid + "\"";
		Log.d(TAG, "ssid = " + ssid);
		Log.d(TAG, "wificonfig.SSID = " + wificonfig.SSID);
		Log.d(TAG, "security type = " + security);

		WifiConfiguration tempConfig = this.getExsitWifiConfig(ssid);
		if (tempConfig != null) {
			mWifiManager.removeNetwork(tempConfig.networkId);
		}

		switch (security) {
		case SECURITY_NONE:
			wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case SECURITY_WEP:
			wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wificonfig.wepTxKeyIndex = 0;
			if (password != null) {
				int len = password.length();
				// Hex keys of 10, 26 or 58 digits are stored raw; anything else is quoted as an
				// ASCII key, e.g. "12345" becomes "\"12345\"".
				if ((len == 10 || len == 26 || len == 58) &&
						password.matches("[0-9A-Fa-f]*")) {
					wificonfig.wepKeys[0] = password;
				} else {
					wificonfig.wepKeys[0] = '"' + password + '"';
				}
			}
			break;
		case SECURITY_PSK:
		case SECURITY_WPA_PSK:
		case SECURITY_WPA2_PSK:
			wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (password != null) {
				// Exactly 64 hex digits is taken as a raw key; any other password is quoted as a
				// passphrase.
				if (password.matches("[0-9A-Fa-f]{64}")) {
					wificonfig.preSharedKey = password;
				} else {
					wificonfig.preSharedKey = '"' + password + '"';
				}
				Log.d(TAG, "preSharedKey set");
			}
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wificonfig.status = WifiConfiguration.Status.ENABLED;
			break;
		default:
			Log.d(TAG, "wificonfig = null");
			// EAP and WAPI types produce no configuration, so callers must check for null.
			wificonfig = null;
		}

		return wificonfig;
	}

	private WifiConfiguration getExsitWifiConfig(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();

		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Returns the first match; if several saved entries share an SSID only that one is
				// found.
				if (config.SSID.equals("\"" + ssid + "\"")) {
					return config;
				}
			}
		}
		return null;
	}

	public void connectWifi(int index) {
		// mWifiConfigList is set only by startScan, so startScan must have run before this call.
		if (index < mWifiConfigList.size()) {
			mWifiManager.enableNetwork(
					mWifiConfigList.get(index).networkId, true);
		}
	}

	public void disconnectWifi(int netID) {
		mWifiManager.disableNetwork(netID);
		mWifiManager.disconnect();
	}

	public void reconnect() {
		mWifiManager.disconnect();
		mWifiManager.reconnect();
	}

	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void creatWifiLock() {
		// Must be called before aquireWifiLock or releaseWifiLock, which use mWifiLock directly.
		mWifiLock = mWifiManager.createWifiLock(wifiLockTag);
	}

	public void aquireWifiLock() {
		mWifiLock.acquire();
	}

	public void releaseWifiLock() {
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	public boolean startScan() {
		// The results read right after the request are from the previous scan; fresh ones arrive
		// later through SCAN_RESULTS_AVAILABLE_ACTION.
		boolean startScanCmdSucceed = mWifiManager.startScan();
		mWifiList = mWifiManager.getScanResults();
		mWifiConfigList = mWifiManager.getConfiguredNetworks();
		return startScanCmdSucceed;
	}

	public List<WifiConfiguration> getConfigurationList() {
		return mWifiConfigList;
	}

	// 得到网络列表
	public List<ScanResult> getWifiList() {
		return mWifiList;
	}

	public String getMacAddress() {
		return (mWifiInfo == null) ? null : mWifiInfo.getMacAddress();
	}

	public String getBSSID() {
		return (mWifiInfo == null) ? null : mWifiInfo.getBSSID();
	}

	public int getIpAddress() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	public int getNetWorkId() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}

	/**
	 * Order matters because the checks are substring tests: "[WAPI-PSK]" contains "PSK" but yields
	 * SECURITY_WAPI_PSK, and "[WPA2-PSK-CCMP][ESS]" yields SECURITY_PSK. WEP is checked before PSK
	 * and EAP; no match means an open network.
	 */
	public static int getSecurity(ScanResult scanned) {
		int security = 0;
		String capabilities = scanned.capabilities;
		if (capabilities.contains("WAPI-PSK")) {
			security = SECURITY_WAPI_PSK;
		} else if (capabilities.contains("WAPI-CERT")) {
			security = SECURITY_WAPI_CERT;
		} else if (capabilities.contains("WEP")) {
			security = SECURITY_WEP;
		} else if (capabilities.contains("PSK")) {
			security = SECURITY_PSK;
		} else if (capabilities.contains("EAP")) {
			security = SECURITY_EAP;
		} else {
			security = SECURITY_NONE;
			Log.d(TAG, scanned.SSID.toString() + " : " + "SECURITY_NONE");
		}
		return security;
	}

	/**
	 * Same mapping and order as the ScanResult overload, without the log line.
	 */
	public static int getSecurity(String capabilities) {
		if (capabilities.contains("WAPI-PSK")) {
			return SECURITY_WAPI_PSK;
		} else if (capabilities.contains("WAPI-CERT")) {
			return SECURITY_WAPI_CERT;
		} else if (capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (capabilities.contains("PSK")) {
			return SECURITY_PSK;
		} else if (capabilities.contains("EAP")) {
			return SECURITY_EAP;
		} else {
			return SECURITY_NONE;
		}
	}

	public void resume() {
		if (mScanner != null) {
			mScanner.resume();
		}
	}

	public void pause() {
		if (mScanner != null) {
			mScanner.pause();
		}
		if (mWifiList != null) {
			// Clears the shared list in place, so a list obtained earlier from getWifiList also
			// becomes empty.
			mWifiList.clear();
		}
	}

	public void forceScan() {
		if (mScanner != null) {
			mScanner.forceScan();
		}
	}

	/**
	 * Drives repeated scans: each handled MSG_RESTART_SCAN calls startScan and queues the next one
	 * 5 seconds later until pause removes it or retries run out.
	 */
	private class WifiScannerHandler extends Handler {
		private static final int MSG_RESTART_SCAN = 0;

		private static final int SCAN_RETRY_TIMES = 3;
		private static final int SCAN_DELAY_DURATION = 5000;

		private int mRetry = 0;

		void resume() {
			Log.d(TAG, "WifiScannerHandler,resume");
			// Leaves a pending scan alone, so repeated resume calls do not stack messages.
			if (!hasMessages(MSG_RESTART_SCAN)) {
				sendEmptyMessage(MSG_RESTART_SCAN);
			}
		}

		void forceScan() {
			Log.d(TAG, "WifiScannerHandler,forceScan");
			// Dropping the pending message first makes the scan happen now instead of after its
			// delay.
			removeMessages(MSG_RESTART_SCAN);
			sendEmptyMessage(MSG_RESTART_SCAN);
		}

		void pause() {
			Log.d(TAG, "WifiScannerHandler,pause");
			// Resetting the counter gives the next resume a full set of retries.
			mRetry = 0;
			removeMessages(MSG_RESTART_SCAN);
		}

		@Override
		public void handleMessage(Message message) {
			Log.d(TAG, "WifiScannerHandler,handleMessage,mRetry= " + mRetry);
			if (startScan()) {
				mRetry = 0;
			} else if (++mRetry >= SCAN_RETRY_TIMES) {
				mRetry = 0;
				return;
			}
			sendEmptyMessageDelayed(MSG_RESTART_SCAN, SCAN_DELAY_DURATION);
		}
	}
}
