/*
 * A daemon Timer per start; each tick runs only while exited is false and its own Timer is still
 * current, so ticks from an earlier start stop.
 */
package com.belberex.hp.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时检查任务：start(count, delay) 后每隔 delay 毫秒在后台线程调用一次 doTimerCheckWork，
 * 第一次也在 delay 之后；检查了 count 次仍未 exit() 时调用一次 doTimeOutWork。
 * exit() 可重复调用，也可在两个回调里调用，调用后不再有回调。
 */
public abstract class TimerCheckTask {

	private volatile Timer timer = null;

	private volatile boolean exited = true;

	public abstract void doTimerCheckWork();

	public abstract void doTimeOutWork();

	public synchronized void start(final int count, int delay) {
		exit();
		exited = false;
		final Timer current = new Timer(true);
		timer = current;
		current.schedule(new TimerTask() {
			private int ticks = 0;

			@Override
			public void run() {
				// 已退出，或已被新的 start 取代
				if (exited || timer != current) {
					cancel();
					return;
				}
				try {
					doTimerCheckWork();
					ticks++;
					// E.g. count 3, delay 1000: checks at 1, 2, 3 s, then the timeout; count 0
					// times out after the first check.
					if (!exited && timer == current && ticks >= count) {
						exit();
						doTimeOutWork();
					}
				} catch (Exception e) {
					// A throwing check is logged and not counted; the Timer keeps running.
					Logger.logThrowable("TimerCheckTask", e);
				}
			}
		}, delay, delay);
	}

	public void exit() {
		exited = true;
		Timer t = timer;
		if (t != null) {
			t.cancel();
		}
	}
}
