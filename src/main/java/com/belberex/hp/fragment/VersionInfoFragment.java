/*
 * Builds the screen once in onCreateView: initView looks up views, bindEvent wires the back
 * button, and initData fills in text and rows. The app-update decision repeats UpdateAppService's
 * test, so the tappable state and the service agree on whether a download will happen. Viewing the
 * screen zeroes two per-account unread counters and sends a refresh broadcast.
 */
package com.belberex.hp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.belberex.hp.core.service.UpdateAppService;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.O2obCacheManager;

import java.util.List;

/**
 * 版本信息
 * Shows the installed app version and each of the current user's feeders with its firmware
 * version, each with the update state the account sync last recorded: the server's app version
 * and download address (the "app_update" preferences; a tap on the newer version starts
 * UpdateAppService) and the device's firmware status ("1" when the server says its firmware needs
 * an update). Once seen, the drawer's version badges are cleared.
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
		// The order matters, because bindEvent and initData use fields that initView sets.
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
		// The username keys both the device list and the counters cleared at the end.
		String username = Configuration.getO2OBUser().getUsername();
		mTxt_AppVersion.setText(getString(R.string.frag_version_app,
				getString(R.string.app_name), AppUtils.getVersionName(getActivity())));
		SharedPreferences update = getActivity().getSharedPreferences("app_update", Context.MODE_PRIVATE);
		// Example: remote code 15 against installed 14, with a non-empty address, shows the update
		// text. A remote 14, or an empty address, shows the latest-version text.
		boolean hasUpdate = update.getInt("remoteAppVersionCode", 0) > AppUtils.getVersionCode(getActivity())
				&& !"".equals(update.getString("appDownloadAddress", ""));
		mTxt_AppState.setText(hasUpdate ? getString(R.string.screens_version_app_update,
				update.getString("remoteAppVersionName", "")) : getString(R.string.frag_version_app_latest));
		// The state text takes taps only when an update exists. Otherwise any listener is removed.
		mTxt_AppState.setOnClickListener(hasUpdate ? this : null);

		List<Device> devices = DeviceService.getInstance().loadAllDevice(username);
		// Cleared first, so running initData again does not duplicate rows.
		mDeviceVersions.removeAllViews();
		// An empty list gets a single placeholder row, and the loop below then adds nothing.
		if (devices.isEmpty()) {
			addDeviceRow(getString(R.string.frag_version_no_device));
		}
		for (Device device : devices) {
			// Any status other than the string "1", including null, shows as up to date.
			String state = getString("1".equals(device.getDeviceFirmwareStatus())
					? R.string.frag_version_device_update : R.string.frag_version_device_latest);
			// The four format arguments are, in order: name, firmware version, version code and
			// state text.
			addDeviceRow(getString(R.string.frag_version_device, device.getDeviceName(),
					device.getDeviceFirmwareVersion(), device.getDeviceVersionCode(), state));
		}

		// 已查看：清除侧边栏"版本"角标
		O2obCacheManager.cacheUnreadCuVersionInfo(username, 0);
		O2obCacheManager.cacheUnreadPuVersionInfo(username, 0);
		// Sent after both counters are zeroed, so any receiver that reads them sees the new
		// values.
		getActivity().sendBroadcast(new Intent("com.belberex.action.refresh_unread_num"));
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
			// Back closes the whole activity with a right-slide animation rather than popping a
			// fragment.
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.txt_version_app_state:
			// 下载并安装新版本
			getActivity().startService(new Intent(getActivity(), UpdateAppService.class));
			// The listener is removed so that repeated taps do not start the service again while
			// the download runs.
			mTxt_AppState.setText(R.string.screens_version_app_downloading);
			mTxt_AppState.setOnClickListener(null);
			break;
		default:
			break;
		}
	}
}
