package com.belberex.hp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView of titled groups: each group shows a title row followed by its item rows. A click
 * reports the group and the item index inside it; a click on a title row reports item -1.
 * Subclasses fill it with setGroups.
 */
public class GroupListView extends ListView implements AdapterView.OnItemClickListener {

	public interface OnItemClickListener {
		void onItemClick(GroupListView listView, View groupItem, int groupPosition, int itemPosition);
	}

	private OnItemClickListener onItemClickListener;
	private String[] titles = new String[0];
	private String[][] items = new String[0][];
	/**
	 * Group and item index of each list row; item -1 marks a title row.
	 */
	private int[] rowGroup = new int[0], rowItem = new int[0];

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnItemClickListener(this);
		setAdapter(new GroupAdapter());
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * items[g] holds the row texts of group g, whose title is titles[g].
	 */
	protected void setGroups(String[] titles, String[][] items) {
		this.titles = titles;
		this.items = items;
		int count = titles.length;
		for (String[] group : items) {
			count += group.length;
		}
		rowGroup = new int[count];
		rowItem = new int[count];
		int row = 0;
		for (int g = 0; g < titles.length; g++) {
			for (int i = -1; i < items[g].length; i++, row++) {
				rowGroup[row] = g;
				rowItem[row] = i;
			}
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(this, view, rowGroup[position], rowItem[position]);
		}
	}

	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rowGroup.length;
		}

		@Override
		public Object getItem(int position) {
			return rowItem[position] < 0 ? titles[rowGroup[position]] : items[rowGroup[position]][rowItem[position]];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rowItem[position] < 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new TextView(getContext());
				int padding = (int) (10 * getResources().getDisplayMetrics().density);
				textView.setPadding(padding, padding / 2, padding, padding / 2);
				// Title rows are grey bands; item rows are larger plain text.
				if (getItemViewType(position) == 0) {
					textView.setBackgroundColor(Color.LTGRAY);
				} else {
					textView.setPadding(padding, padding, padding, padding);
					textView.setTextSize(16);
				}
			}
			textView.setText((String) getItem(position));
			return textView;
		}
	}
}
