/*
 * Scroll view that loads more content when the user drags to the very bottom and lifts the finger.
 * On first touch it appends an inflated footer to its child layout. When a drag ends at the
 * bottom, it switches the footer to a loading look and calls the listener. The caller must then
 * call onLoadComplete() to allow the next load.
 */
package com.belberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belberex.hp.R;

public class LoadDataScrollView extends ScrollView {

	// 下拉框依附的view
	private ViewGroup parentView = null;
	// 上拉框布局
	private LinearLayout footView = null;
	private final static int DONE = 3; // 完成状态
	private final static int LOADING = 4; // 加载中状态
	private static final int REFRESHING = 2; // 刷新中状态
	/**
	 * Only DONE and LOADING are assigned in this class. LOADING blocks any further load until
	 * onLoadComplete().
	 */
	private int state;
	private boolean isRecored; // 是否开始纪录
	private int startY;
	private OnLoadListener loadListener;
	// 是否查看头部
	private boolean isSeeHead = false;
	/**
	 * Set by any move during the current gesture, so a plain tap at the bottom does not trigger a
	 * load.
	 */
	private boolean isScroll;
	// 上拉控件
	private ProgressBar moreProgressBar;
	private TextView loadMoreView;

	public interface OnLoadListener {
		public void onLoad();
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		this.loadListener = loadListener;

	}

	public LoadDataScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public LoadDataScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoadDataScrollView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 加载上拉布局
		footView = (LinearLayout) inflater.inflate(R.layout.listfooter_more,
				null);
		moreProgressBar = (ProgressBar) footView
				.findViewById(R.id.pull_to_refresh_progress);
		loadMoreView = (TextView) footView.findViewById(R.id.load_more);
		state = DONE;
		isRecored = false;
		isSeeHead = false;
		isScroll = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (parentView == null) {
			// Expects the scroll view's single child to be a ViewGroup. The footer is added once,
			// since parentView is then non-null.
			parentView = (ViewGroup) getChildAt(0);
			parentView.addView(footView);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (getScrollY() == 0 && !isRecored) {
				startY = (int) ev.getY();
				isRecored = true;
			}

			break;

		case MotionEvent.ACTION_UP:
			
			isRecored = false;
			isSeeHead = false;
			if (parentView != null) {
				int viewHeight = parentView.getHeight();
				int height = getHeight();
				int y = getScrollY();
				// True only at the exact bottom. For example, content 2000, viewport 800 and
				// scrollY 1200 give 2000-1200-800 = 0.
				if (viewHeight - y - height == 0 && isScroll) {
					if (state != REFRESHING && state != LOADING) {
						onLoad();
					}
				}
			}
			isScroll = false;

			break;

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) ev.getY();
			if (!isScroll) {
				isScroll = true;
			}

			if (!isRecored && getScrollY() == 0) {
				isRecored = true;
				startY = tempY;

			}

			// Moving up lowers startY, so it tracks the highest finger position reached.
			if ((tempY - startY) < 0) { // 向上拉
				startY = tempY;
			}
			break;
		}
		if (isSeeHead) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * With no listener set nothing changes and state stays DONE.
	 */
	private void onLoad() {
		if (loadListener != null) {
			state = LOADING;
			footView.setVisibility(View.VISIBLE);
			moreProgressBar.setVisibility(View.VISIBLE);
			loadMoreView
					.setText(getResources().getString(
							R.string.message_loading_more));
			loadListener.onLoad();
		}
	}

	/**
	 * Leaves the footer visible but hides the progress bar and restores the "check more" text.
	 */
	public void onLoadComplete() {
		state = DONE;
		moreProgressBar.setVisibility(View.GONE);
		loadMoreView.setText(getResources().getString(
				R.string.message_check_more));
	}
}
