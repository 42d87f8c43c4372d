package com.belberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.R;

/**
 * ListView with one pull-to-refresh header row and a load-more footer. Pulling the header down
 * past its height and letting go calls onRefresh; scrolling to the footer calls onLoadMore while
 * more data is said to exist. Both states end with onLoadComplete. Because of the header, item
 * positions in click callbacks are one ahead of the data.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private OnRefreshListener onRefreshListener;
	private TextView headerView, footerView;
	private int headerHeight, padding, headerTop;
	private float downY = -1;
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	private boolean hasMore = true;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = (int) (15 * getResources().getDisplayMetrics().density);
		headerView = createTextView(context, R.string.refresh_list_pull);
		footerView = createTextView(context, R.string.refresh_list_load_more);
		addHeaderView(headerView, null, false);
		addFooterView(footerView, null, false);
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		setHeaderPadding(-headerHeight);
		setOnScrollListener(this);
	}

	private TextView createTextView(Context context, int textId) {
		TextView textView = new TextView(context);
		textView.setPadding(0, padding, 0, padding);
		textView.setGravity(Gravity.CENTER);
		textView.setText(textId);
		return textView;
	}

	/**
	 * top is where the header's top edge sits: -headerHeight hides it, 0 shows all of it.
	 */
	private void setHeaderPadding(int top) {
		headerTop = top;
		headerView.setPadding(0, top + padding, 0, padding);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Ends a refresh or a load; hasMore decides whether the footer offers more.
	 */
	public void onLoadComplete(boolean hasMore) {
		this.hasMore = hasMore;
		isRefreshing = false;
		isLoading = false;
		setHeaderPadding(-headerHeight);
		headerView.setText(R.string.refresh_list_pull);
		footerView.setText(hasMore ? R.string.refresh_list_load_more : R.string.refresh_list_no_more);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The header follows half the pull, only while the list is at its top.
			if (!isRefreshing && downY >= 0 && getFirstVisiblePosition() == 0 && ev.getY() > downY) {
				int top = (int) (ev.getY() - downY) / 2 - headerHeight;
				setHeaderPadding(top);
				headerView.setText(top > 0 ? R.string.refresh_list_release : R.string.refresh_list_pull);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (!isRefreshing) {
				if (headerTop > 0 && onRefreshListener != null) {
					isRefreshing = true;
					setHeaderPadding(0);
					headerView.setText(R.string.refresh_list_refreshing);
					onRefreshListener.onRefresh();
				} else {
					setHeaderPadding(-headerHeight);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more once the user stops scrolling with the footer in view.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& hasMore && !isLoading && !isRefreshing && onRefreshListener != null) {
			isLoading = true;
			footerView.setText(R.string.refresh_list_loading);
			onRefreshListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
