/*
 * Each start command probes the device link through DeviceCommander, but only while the connection
 * is up, no connect is in progress and checks are not paused. The callback is built on a
 * main-looper Handler. Non-"0" results add to failCount, and from the third on, each further
 * failure asks for a relogin unless relogin is paused.
 */
package com.belberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.core.file.FileManager;
import com.belberex.hp.device.DeviceCommander;

public class DaemonService extends Service {
	
	private int failCount = 0;
	

	@Override
	public void onCreate() {
		super.onCreate();
		FileManager.init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (ConnectionState.getInstance().connected
				&& !DeviceCommander.isConnecting 
				&& !AnalyticsManager.getInstance().checkPaused) {
			
			DeviceCommander.checkConnection(new ConfirmCallback(new Handler(Looper.getMainLooper())) {
				
				@Override
				public void onResult(String callbackInfo) {
					if ("0".equals(callbackInfo)) {
						// Any "0" result clears the streak, so only back-to-back failures reach
						// the relogin threshold.
						failCount = 0;
					}
					else {
						failCount++;
						// 连续失败3次后重新登录
						if (failCount >= 3) {
							if (!AnalyticsManager.getInstance().reloginPaused) {
								DeviceCommander.relogin();
							}
						}
					}
				}
			});
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
