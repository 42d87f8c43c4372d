package com.belberex.hp.view.sortlistview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belberex.hp.R;

import java.util.List;

/**
 * Rows of a list sorted by letter. The first row of each letter shows that letter above it, and
 * every row shows its name and its check state.
 */
public class SortAdapter extends BaseAdapter {
	private List<SortModel> list;
	private LayoutInflater inflater;

	public SortAdapter(Activity mContext, List<SortModel> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		CheckBox cbCheck;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.sort_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.sort_list_item_catalog);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.sort_list_item_title);
			viewHolder.cbCheck = (CheckBox) view.findViewById(R.id.sort_list_item_check);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		SortModel model = list.get(position);
		String letter = model.getSortLetters();
		if (position == getPositionForSection(letter.charAt(0))) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(letter);
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(model.getName());
		viewHolder.cbCheck.setChecked(model.getCheckState());
		return view;
	}

	/**
	 * Position of the first row whose sort letter is the given char, or -1 when there is none.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
