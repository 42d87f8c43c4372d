/*
 * Keeps a periodic heartbeat going to the connected device while Configuration.isCapture is set.
 * Each start builds a TimerCheckTask with count 10 and delay 3000 ms. On each tick, the task exits
 * if capture has stopped. Otherwise, it sends a TYPE_SEND_HEARTBEAT command through
 * OpenFireManager, provided the last heartbeat reply (recorded by
 * ConnecMethod.handleHeartbeatResponse) is under 12 s old. When the task's timeout work runs, it
 * posts SEND_HEARTBEAT_END to mTimerHandler, which starts the next task.
 */
package com.belberex.hp.signalling.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.TimerCheckTask;

import java.util.Date;

public class HeartbeatService extends Service {
	private String TAG = HeartbeatService.class.getName();
	private TimerCheckTask timerCheck;
	private final int SEND_HEARTBEAT_TIMER = 1001;
	private final int SEND_HEARTBEAT_END = 4001;
	
	/**
	 * Created on the main thread with the service, so restarts triggered by the timer's timeout
	 * run on the main looper.
	 */
	private Handler mTimerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEND_HEARTBEAT_END:
					_continue();
					break;
			}
		}
		
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		start();
	}
	
	private void start() {
		setTimerCheck(SEND_HEARTBEAT_TIMER, 10, 3000, SEND_HEARTBEAT_END);
	}
	
	private void _continue() {
		start();
	}
	
	/**
	 * Exits any running task first, so repeated starts never leave two timers ticking. which
	 * selects the stop condition, and what is the message posted on timeout.
	 */
	private void setTimerCheck(final int which, final int count, int delay, final int what) {
		if (timerCheck != null) {
			timerCheck.exit();
		}
		timerCheck = new TimerCheckTask() {
			
			@Override
			public void doTimerCheckWork() {
				boolean flag = false;
				if (which == SEND_HEARTBEAT_TIMER) {
					flag = Configuration.isCapture == false ? true : false;
				}
				if (flag) {
					exit();
					Log.d(TAG, "timerCheck ...send heartbeat end");
				} else {
					Log.d(TAG, "timercheck ...send heartbeat...");
					if (check()) {
						OpenFireManager.sendMsg(Configuration.getConnectDeviceId(), ConnecMethod.packageCommand(Constant.TYPE_SEND_HEARTBEAT, ""));
					}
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
	
	/**
	 * Returns false once 12 000 ms or more have passed since the last reply: a gap of 11 999 ms
	 * still sends, while 12 000 ms does not. Sending then depends on something refreshing the
	 * heartbeat time.
	 */
	private boolean check() {
		long currTime = new Date().getTime();
		long heartThrobTime = Configuration.getHeartbeatTime();
		long breakTime = 12*1000;
		if( currTime - heartThrobTime > breakTime) {
			System.out.println("检测PU状态 心跳时间：" + ((currTime - heartThrobTime)/1000) + ">" + breakTime/1000);
		} else {
			System.out.println("检测PU状态 心跳时间：" + ((currTime - heartThrobTime)/1000) + "<" + breakTime/1000);
		}
		if( currTime - heartThrobTime >= breakTime) {
			return false;
		}
		return true;
	}
	
	private void cancleTimerCheckTask(){
		if(timerCheck != null ){
			timerCheck.exit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancleTimerCheckTask();
	}

}
