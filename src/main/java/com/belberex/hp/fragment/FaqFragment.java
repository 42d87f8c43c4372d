package com.belberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belberex.hp.R;

/**
 * 常见问题
 * Opened from the feedback screen onto the back stack; the back button returns there.
 */
public class FaqFragment extends BaseFragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_faq, container, false);
		bindEvent();
		return view;
	}

	@Override
	public void bindEvent() {
		view.findViewById(R.id.common_title_button_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}
}
