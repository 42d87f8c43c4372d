package com.belberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.O2obCacheManager;

import java.util.List;

/**
 * 版本信息
 * Shows the installed app version and each of the current user's feeders with its firmware
 * version, each with the update state the account sync last recorded: the app's unread version
 * flag (1 when the server offers a newer app) and the device's firmware status ("1" when the
 * server says its firmware needs an update).
 */
public class VersionInfoFragment extends BaseFragment implements View.OnClickListener {

	private View view;
	private View mBtn_Back;
	private TextView mTxt_Title;
	private TextView mTxt_AppVersion;
	private TextView mTxt_AppState;
	private LinearLayout mDeviceVersions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_version_info, container, false);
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
		mTxt_Title.setText(R.string.frag_version_title);
		mTxt_AppVersion = (TextView) view.findViewById(R.id.txt_version_app);
		mTxt_AppState = (TextView) view.findViewById(R.id.txt_version_app_state);
		mDeviceVersions = (LinearLayout) view.findViewById(R.id.ll_version_devices);
	}

	@Override
	public void bindEvent() {
		mBtn_Back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		String username = Configuration.getO2OBUser().getUsername();
		mTxt_AppVersion.setText(getString(R.string.frag_version_app,
				getString(R.string.app_name), AppUtils.getVersionName(getActivity())));
		mTxt_AppState.setText(O2obCacheManager.getUnreadCuVersionInfo(username) > 0
				? R.string.frag_version_app_update : R.string.frag_version_app_latest);

		List<Device> devices = DeviceService.getInstance().loadAllDevice(username);
		mDeviceVersions.removeAllViews();
		if (devices.isEmpty()) {
			addDeviceRow(getString(R.string.frag_version_no_device));
		}
		for (Device device : devices) {
			String state = getString("1".equals(device.getDeviceFirmwareStatus())
					? R.string.frag_version_device_update : R.string.frag_version_device_latest);
			addDeviceRow(getString(R.string.frag_version_device, device.getDeviceName(),
					device.getDeviceFirmwareVersion(), device.getDeviceVersionCode(), state));
		}
	}

	private void addDeviceRow(String text) {
		TextView row = (TextView) LayoutInflater.from(getActivity())
				.inflate(R.layout.layout_version_info_item, mDeviceVersions, false);
		row.setText(text);
		mDeviceVersions.addView(row);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left:
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		default:
			break;
		}
	}
}
