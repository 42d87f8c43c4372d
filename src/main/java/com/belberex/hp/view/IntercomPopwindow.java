/*
 * Shows a small popup containing an image that cycles through four drawables every 300 ms, as an
 * intercom-in-progress animation. show() builds the popup once and places it two thirds of the way
 * down the screen. It then starts a Timer whose background thread posts the shared frame counter
 * to mHandler. The handler swaps the image and advances the counter. dismiss() stops the timer and
 * releases the popup, and isShow() calls dismiss() whenever the popup is not on screen.
 */
package com.belberex.hp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.util.O2obUtil;

import java.util.Timer;
import java.util.TimerTask;

public class IntercomPopwindow {
	
	private View popView;
	private PopupWindow popupWindow;
	private ImageView imgIntercom;
	private Timer mTimer;
	private int count = 0;
	private boolean isRunning = false;
	
	public void show( Activity mActivity){
		if (popupWindow == null) {
			isRunning = true;
			Context mContext = O2obApplication.getInstance();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popView = inflater.inflate(R.layout.yiixn_intercom_dialog_layout, null);
			imgIntercom = (ImageView)popView.findViewById(R.id.img_intercom);
			// Created once and reused, so a repeated show() before dismiss() re-shows the same
			// window at the size measured the first time.
			popupWindow = new PopupWindow(popView, getWidth(), getHight());
		}
		popupWindow.setFocusable(false);
		// PopupWindow needs a background drawable for outside-touch handling to apply, so the
		// empty BitmapDrawable pairs with setOutsideTouchable(true).
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// With TOP gravity the y offset is counted from the top of the window. On a 1920 px screen
		// it is 1920*2/3 = 1280 px. The title view only supplies the window token.
		popupWindow.showAtLocation((View) mActivity.findViewById(R.id.room_detail_roomTitle),
				Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, O2obUtil.getScreenHeight(mActivity)*2/3);
		// A timer left from an earlier show() is cancelled before it is replaced.
		if(mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread, so it passes the counter as the message code and
				// leaves the image change to the handler.
				mHandler.sendEmptyMessage(count);
			}
		},300l, 300l);
	}
	
	public void dismiss(){
		if(mTimer != null){
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
			// Nulled only when it was showing, so a later show() rebuilds the popup in that case.
			popupWindow = null;
		}
	}
	
	private int getWidth() {
		// UNSPECIFIED specs let the content report its natural size with no limit from a parent.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		popView.measure(w, h);
		return popView.getMeasuredWidth();
	}

	private int getHight() {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		popView.measure(w, h);
		return popView.getMeasuredHeight();
	}
	
	public boolean isShow(){
		if(popupWindow != null && popupWindow.isShowing()){
			return true;
		}
		// Also stops any leftover timer when the window is already gone.
		dismiss();
		return false;
	}
	
	/**
	 * Bound to the looper of the thread that constructs this object, so image changes run on that
	 * thread.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Frames advance 0→1→2→3 and case 3 resets count to 0, so the four drawables repeat in
			// order.
			case 0:
				count ++;
				imgIntercom.setImageResource(R.drawable.intercom_process_1);
				break;
			case 1:
				count ++;
				imgIntercom.setImageResource(R.drawable.intercom_process_2);
				break;
			case 2:
				count ++;
				imgIntercom.setImageResource(R.drawable.intercom_process_3);
				break;
			case 3:
				count = 0;
				imgIntercom.setImageResource(R.drawable.intercom_process_4);
				break;
			default:
				break;
			}
			
		}
	};

}
