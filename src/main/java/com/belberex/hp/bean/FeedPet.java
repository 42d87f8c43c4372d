/*
 * Shows a feeding animation on a button by cycling four progress backgrounds, then restores its
 * normal selector. startfeed keeps the button and starts a TimerCheckTask. Each tick posts
 * repeatCount to the Handler, which draws frame repeatCount+1 and moves the counter on, so frames
 * run 1, 2, 3, 4, 1 and so on. A timeout posts -1, which falls through to stopFeet.
 */
package com.belberex.hp.bean;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.belberex.hp.R;
import com.belberex.hp.util.TimerCheckTask;

public class FeedPet {
	private Button mView;
	private int repeatCount = 0;
	private TimerCheckTask timerCheck = null;

	private final int START_FEED_TIMER = 1001;
	private final int END_FEED_TIMER = 1003;

	private boolean isFeeding = false;

	public void startfeed(Button view) {
		isFeeding = true;
		mView = view;
		setTimerCheck(START_FEED_TIMER, 20, 300, END_FEED_TIMER);
	}

	private void setTimerCheck(int whatWork, int count, int delay,
			int whatTimeOut) {
		// Only one timer runs at a time: a second startfeed exits the old task before replacing
		// it.
		if (null != timerCheck) {
			timerCheck.exit();
		}

		timerCheck = new TimerCheckTask() {
			@Override
			public void doTimerCheckWork() {
				if (isFeeding) {
					mHandler.sendEmptyMessage(repeatCount);
				} else {
					isFeeding = false;
					exit();
				}
			}

			@Override
			public void doTimeOutWork() {
				exit();
				mHandler.sendEmptyMessage(-1);
			}
		};

		timerCheck.start(count, delay);
	}

	/**
	 * Handler() binds to the looper of the thread that creates FeedPet, so button changes run on
	 * that thread and not inside the timer callbacks.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// cycles through the four progress frames, any other value ends feeding
			switch (msg.what) {
			case 0:
				repeatCount++;
				mView.setBackgroundResource(R.drawable.feedpet_progress_1);
				break;
			case 1:
				repeatCount++;
				mView.setBackgroundResource(R.drawable.feedpet_progress_2);
				break;
			case 2:
				repeatCount++;
				mView.setBackgroundResource(R.drawable.feedpet_progress_3);
				break;
			case 3:
				repeatCount = 0;
				mView.setBackgroundResource(R.drawable.feedpet_progress_4);
				break;
			default:
				stopFeet();
				break;
			}
		};
	};

	/**
	 * startfeed must have run first, or mView is null. Clearing isFeeding makes the next timer
	 * tick exit the task.
	 */
	public void stopFeet() {
		isFeeding = false;
		mView.setBackgroundResource(R.drawable.selector_feedpet);
	}

}
