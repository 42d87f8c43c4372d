/*
 * Sends a heartbeat command to the device in repeated rounds while the service runs. Each round is
 * a TimerCheckTask whose doTimerCheckWork sends a heartbeat when heartbeats are not stopped and
 * the device's last heartbeat is recent enough; otherwise it exits the timer. When a round times
 * out it posts a message to handler, which starts the next round. Only one timer is held in the
 * field, and onDestroy exits it.
 */
package com.belberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.device.protocol.CommandEncoder;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.TimerCheckTask;

import java.util.Date;

/**
 * 心跳服务
 */
public class HeartbeatService extends Service {
	
	private String logTag = HeartbeatService.class.getName();
	
	private TimerCheckTask timer;
	
	private final int checkTimerId = 1001;
	
	private final int heartbeatMessageId = 4001;
	
	/**
	 * 激活定时器
	 */
	private void scheduleHeartbeat() {
		// Each heartbeat round is one timer run of 10 ticks, 3000 ms apart. When it finishes, the
		// next round is scheduled.
		startTimer(checkTimerId, 10, 3000, heartbeatMessageId);
	}
	
	/**
	 * 心跳结束
	 */
	private void onHeartbeatTick() {
		scheduleHeartbeat();
	}
	
	/**
	 *  主线程程序事务处理
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case heartbeatMessageId:
				// Runs on the main looper, because handler was built with the no-argument
				// constructor on the service's thread; timer callbacks start the next round only
				// through this message.
				onHeartbeatTick();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		scheduleHeartbeat();
	}

	/**
	 * 启动定时器
	 * @param timerId 定时器id
	 * @param checkCount 检查次数
	 * @param intervalTime 间隔时间
	 * @param messageId 传递给主线程的消息id
	 */
	private void startTimer(final int timerId, final int checkCount, final int intervalTime, final int messageId) {
		// Exiting the previous timer first keeps a single round active, so repeated starts do not
		// stack heartbeat senders.
		if (timer != null) {
			timer.exit();
		}
		
		timer = new TimerCheckTask() {
			
			@Override
			public void doTimerCheckWork() {
				// Only the heartbeat timer id sends; any other id, or a stopped heartbeat, exits
				// the timer instead.
				boolean sending = timerId == checkTimerId && !AnalyticsManager.getInstance().isHeartbeatStopped();
				if (sending) {
					// ...send Heartbeat...
					Logger.logDebug(HeartbeatService.this.logTag, "timercheck ...send heartbeat...");
					
					boolean onlineFlag = isPuOnline();
					if (onlineFlag) {
						int userNetLevel = AnalyticsManager.getInstance().getUserNetLevel();
						byte[] bs = CommandEncoder.encode(Constant.TYPE_SEND_HEARTBEAT, "");
						DeviceCommander.send(userNetLevel, bs);
					}
				}
				else {
					exit();
					Logger.logDebug(HeartbeatService.this.logTag, "timerCheck ...send heartbeat end");
				}
			}

			@Override
			public void doTimeOutWork() {
				exit();
				// The next round is started through the handler rather than from inside the timer
				// callback.
				handler.obtainMessage(messageId).sendToTarget();
			}
		};
		timer.start(checkCount, intervalTime);
	}	
	
	/**
	 * 判断PU是否已经连接上服务器
	 */
	private boolean isPuOnline() {
		// 判断当前时间与最近心跳时间
		long nowTimeStamp = (new Date()).getTime();
		// Online means the last heartbeat is under 12000 ms old: 9000 ms gives true, and exactly
		// 12000 ms gives false.
		long recentHbTimeStamp = AnalyticsManager.getInstance().getLastHeartbeatTime();
		long diffTime = (nowTimeStamp - recentHbTimeStamp);
		if (diffTime > 12000L) {
			Logger.logError(logTag, "检测PU状态 心跳时间：" + (diffTime / 1000) + ">" + (12000L / 1000));
		}
		else {
			Logger.logError(logTag, "检测PU状态 心跳时间：" + (diffTime / 1000) + "<" + (12000L / 1000));
		}
		return diffTime < 12000L;
	}
	
	/**
	 * 停止心跳
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.exit();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
	}
}
