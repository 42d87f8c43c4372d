/*
 * Runs the first pairing step. It reads the scanned QR JSON from the fragment arguments, shows its
 * hotspot tag, and records the device user and an active pairing flag on the shared
 * AnalyticsManager instance. The continue button replaces this step with
 * PairingConnectProductFragment and passes the same arguments on. resumeCount tracks resumes, so a
 * second resume without a reset moves on to AddDeviceToAccountFragment instead. The title bar's
 * back button pops the back stack or closes the activity, and its cancel button asks for
 * confirmation before it clears the pairing flag and closes.
 */
package com.belberex.hp.fragment;

import android.os.Bundle;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.util.DialogManager;
import com.belberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类说明  配对连接第一步(点一点)
 */

public class PairingClickMeFragment extends BaseFragment {
	private View rootView;
	private ImageView backButton;// 后退按钮
	private ImageView rightButton;// 右侧取消按钮

	private Button continueButton;
	private TextView descText;
	private Bundle argBundle = null;

	/**
	 * Counts onResume calls since the last reset. The first one, when the step is first shown, is
	 * not treated as a return.
	 */
	private int resumeCount = 0;

	public boolean isSwipeBackEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("PairingClickMeFragment", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.layout_click_me, container, false);
		initViews();
		initTitleBar();
		// parseQrContent runs after initViews because it writes into descText.
		parseQrContent();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCount++;
		// Any resume after the first opens the result step with the same arguments, for example
		// when returning to the app. The count is reset so that popping back from the result step
		// counts as a first resume.
		if (resumeCount > 1) {
			resumeCount = 0;
			AddDeviceToAccountFragment newFragment = new AddDeviceToAccountFragment();
			newFragment.setArguments(getArguments());
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, newFragment);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}


	/**
	 * @函数名 initViews
	 * @功能描述 初始化各控件
	 */
	public void initViews() {
		descText = (TextView) rootView.findViewById(R.id.click_me_desc3);
		continueButton = (Button) rootView
				.findViewById(R.id.pairing_intro_btn_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is reset before leaving. Popping back from the connect step then gives
				// a count of one and does not jump ahead to the result step.
				resumeCount = 0;
				PairingConnectProductFragment newFragment = new PairingConnectProductFragment();

				// Passing the same arguments carries the QR content on to the next step.
				newFragment.setArguments(getArguments());

				// No custom fragment animations: framework transactions take animators, not the
				// push_* view animations, which play as the activity transition below.
				FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, newFragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	public void initTitleBar() {
		((TextView) rootView.findViewById(R.id.common_title_name)).setText(R.string.menu_add_dev); // 标题文字

		// 设置左侧按钮
		backButton = (ImageView) rootView
				.findViewById(R.id.common_title_button_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popBackStackImmediate returns false when the back stack is empty. With no
				// earlier step to return to, the activity is closed.
				if(!getActivity().getFragmentManager().popBackStackImmediate()){
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				}
			}
		});

		rightButton = (ImageView) rootView
				.findViewById(R.id.common_title_button_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("title",
						getResources().getString(R.string.message_dialog_system_alert));
				parameter.put("content",
						getResources().getString(R.string.confirm_calcel_device_title));

				// Only a confirmed cancel clears the pairing flag set in parseQrContent and closes
				// the activity. Declining keeps the pairing going.
				DialogManager.showConfirmDialog(getActivity(), parameter, true,
						new ConfirmCallback() {
							@Override
							public void onResult(boolean confirm) {

								if (confirm) {
									AnalyticsManager.getInstance().pairing = false;
									getActivity().finish();
									getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
								}
							}
						});
			}
		});
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * @函数名 parseQrContent
	 * @功能描述 解析二维码中设备热点信息
	 */
	public void parseQrContent() {
		// Expects the arguments to hold a QRCodeContent JSON string. optString gives an empty
		// string for a missing key, so a QR code without the tag shows empty text.
		argBundle = getArguments();
		String qrcontent = argBundle.getString("QRCodeContent");
		JSONObject jsObject;
		try {
			jsObject = new JSONObject(qrcontent);
			String wifiTag = jsObject.optString("WIFI_AP_TAG");
			String deviceUser=jsObject.optString("DEVICE_USER");
			AnalyticsManager.getInstance().deviceUser=deviceUser;
			AnalyticsManager.getInstance().pairing = true;
			descText.setText(wifiTag);
		} catch (JSONException e) {
			// On invalid JSON only the exception is logged. The description keeps its layout text,
			// and this call sets neither the pairing flag nor the device user.
			Logger.logThrowable("PairingClickMeFragment", e);
		}
	}
}
