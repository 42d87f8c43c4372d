/*
 * Shows an about screen with a back button in the title bar and a label holding the app name, two
 * spaces, then the installed version name. onCreateView inflates the layout and then runs
 * initView, bindEvent and initData in that order, because the later two use views that initView
 * looks up. The back button finishes the host activity with a slide-right transition.
 */
package com.belberex.hp.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberex.hp.R;

public class AboutHappyPetFragment extends BaseFragment implements
		View.OnClickListener {

	private View view;
	private View mBtn_Back;
	private TextView mTxt_Title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.layout_about_app, container, false);
		initView();
		bindEvent();
		initData();
		return view;
	}

	@Override
	public void initView() {
		mBtn_Back = view.findViewById(R.id.common_title_button_left);
		mBtn_Back.setVisibility(View.VISIBLE);
		mTxt_Title = (TextView) view.findViewById(R.id.common_title_name);
		mTxt_Title.setText(R.string.appypat_text);
	}

	@Override
	public void bindEvent() {
		mBtn_Back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		try {
			String appName = getResources().getString(R.string.app_name);
			// The version name comes from the package manager's entry for this app's own package;
			// flags of 0 ask for no extra package details.
			String verision = getVersionName();
			TextView versioncode = (TextView) view.findViewById(R.id.txt_appVersion);
			versioncode.setText(appName + "  " + verision);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	// get version name
	private String getVersionName() {
		String versionName = null;
		try {
			PackageManager pm = getActivity().getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left:
			// The activity is finished first, and then its exit animation is replaced with the
			// push-right pair.
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		default:
			break;
		}
	}
}
