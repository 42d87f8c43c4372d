/*
 * Retries the XMPP login in the background and reports failure by broadcast. Each start resets the
 * attempt count and calls loginServer, which checks the connection through OpenFireManager. When
 * offline, it counts an attempt, calls OpenFireManager.init and starts a TimerCheckTask (count 10,
 * delay 1000 ms) that exits as soon as Configuration.isLogin is true. The task's timeout work
 * posts LOGIN_SERVER_END, and mTimerHandler then either retries or gives up. When already online,
 * loginServer starts no timer.
 */
package com.belberex.hp.signalling.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.TimerCheckTask;
import com.belberex.hp.util.http.GeneralCallback;

public class OpenFireConnectService extends Service {
	private final String TAG = OpenFireConnectService.class.getName();
	
	private TimerCheckTask timerCheck;
	private final int LOGIN_SERVER_TIMER = 1001;
	private final int LOGIN_SERVER_END = 4001;
	/**
	 * Counts offline checks since the last start or the last give-up.
	 */
	private int reConnectOpenfireCount = 0;
	
	private Handler mTimerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOGIN_SERVER_END:
					// Gives up after two attempts unless a device is being added. The sequence
					// runs: start → attempt 1 → end, and since 1 < 2 it retries → attempt 2 → end.
					// Now 2 ≥ 2, so the count resets and "com.belberex.hp.openfire_login" is sent
					// with isLogin false. While Configuration.isAddDevice is true, it keeps
					// retrying.
					if (reConnectOpenfireCount >= 2 && Configuration.isAddDevice == false) {
						reConnectOpenfireCount = 0;
						Intent mIntent = new Intent("com.belberex.hp.openfire_login");
						mIntent.putExtra("isLogin", false);
						O2obApplication.getInstance().sendBroadcast(mIntent);
					} else {
						Log.d(TAG, "再次請求登錄");
						loginServer();
					}
					break;
			}
		};
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service after killing it. Each
	 * explicit start resets the count.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		reConnectOpenfireCount = 0;
		loginServer();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void loginServer() {
		OpenFireManager.checkConnectXmpp(new GeneralCallback() { // 验证是否连通OpenFire服务器
			@Override
			public void getReturn(boolean online) {
				if (!online) {
					reConnectOpenfireCount++;
					// The init result is not used here; success is detected only by the timer
					// polling Configuration.isLogin.
					OpenFireManager.init(new GeneralCallback() {
						@Override
						public void getReturn(boolean result) {
							super.getReturn(result);
						}
					});
					setTimerCheck(LOGIN_SERVER_TIMER, 10, 1000, LOGIN_SERVER_END);
				}
			}
		});
	}
	
	private void setTimerCheck(final int which, final int count, int delay, final int what) {
		if (timerCheck != null) {
			timerCheck.exit();
		}
		timerCheck = new TimerCheckTask() {
			
			@Override
			public void doTimerCheckWork() {
				boolean flag = false;
				if (which == LOGIN_SERVER_TIMER) {
					flag = Configuration.isLogin;
				}
				if (flag) {
					exit();
					Log.d(TAG, "timerCheck ...logging succeed");
				} else {
					Log.d(TAG, "timercheck ...logging...");
				}
			}
			
			@Override
			public void doTimeOutWork() {
				exit();
				mTimerHandler.obtainMessage(what).sendToTarget();
			}
			
		};
		timerCheck.start(count, delay);
	}
	
	private void cancleTimerCheckTask(){
		if(timerCheck != null ){
			timerCheck.exit();
		}
	}
	
	/**
	 * Exits the running task so it stops ticking.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		cancleTimerCheckTask();
	}

}
