/*
 * Shows the failure screen of the add-device flow, choosing its body text from the
 * CONNECT_FAIL_ITEM code in the fragment arguments. onCreateView inflates the layout and then
 * calls initView, bindEvent and initData. bindEvent reads the arguments and sets text on views, so
 * initView must have found those views first. Both the close button, once the user confirms a
 * dialog, and the next-step button close the socket client handler and finish the activity.
 */
package com.belberex.hp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;

import java.util.HashMap;
import java.util.Map;

public class ConnectFailFragment extends BaseFragment {

	private static final String TAG = "ConnectFailActivity";
	
	private View view;
	
	private ImageView mTitleBack;
	private ImageView mTitleClose;
	private TextView mTitleName;
	private TextView bodyTextView;
	private String connectFailItem;
	private Button nextStepButton;
	private boolean reconnectAPResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.connect_fail_layout, container, false);
		initView();
		bindEvent();
		initData();
		return view;
	}

	@Override
	public void initView() {
		mTitleName = (TextView) view.findViewById(R.id.common_title_name);
		mTitleName.setText(R.string.menu_add_dev);

		// The title's back arrow is hidden, so the close button on the right is the on-screen way
		// out.
		view.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);

		mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
		mTitleClose.setVisibility(View.VISIBLE);
		
		bodyTextView = (TextView) view.findViewById(R.id.connect_fail_body);
		nextStepButton = (Button) view.findViewById(R.id.next_step);
	
	}
	private void goToMainActivity() {
		// The socket client handler is closed before the activity finishes. Here the slide-right
		// transition is set before finish is called.
		O2obApplication.closeSocketClientHandler();
		getActivity().overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
		getActivity().finish();
	}

	@Override
	public void bindEvent() {
		
		mTitleClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<String, String> map = new HashMap<String, String>();
				map.put("title", getResources().getString(R.string.message_dialog_system_alert));
				map.put("content", getResources().getString(R.string.confirm_calcel_device_title));

				DialogUtil.showMessageDialog(getActivity(), map, true, new GeneralCallback() {

					@Override
					public void getReturn(boolean isResult) {
						// Only a confirmed dialog (true) closes the flow; cancelling leaves this
						// screen in place.
						if(isResult){
							goToMainActivity();
						}
					}
				});
			}
		});
		Bundle mBundle = getArguments();
		// The arguments and this key must be present, because equals is called on the value
		// directly. A code that matches no branch leaves the layout's default body text.
		connectFailItem= mBundle.getString(O2obCommonValues.CONNECT_FAIL_ITEM);
		if (connectFailItem.equals(O2obCommonValues.AP_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_product_fail_body);
		} else if (connectFailItem.equals(O2obCommonValues.AP_SEARCH_FAIL)) {
			bodyTextView.setText(R.string.search_wifiap_fail_body);
		} else if (connectFailItem.equals(O2obCommonValues.NETWORK_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_network_fail_body);
			// For network, network-test and Wi-Fi failures, the reconnect result is read from the
			// arguments NetworkConnectFragment wrote it to, defaulting to false. For other codes it
			// stays false.
			reconnectAPResult = mBundle.getBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);
		} else if (connectFailItem.equals(O2obCommonValues.TEST_NETWORK_FAIL)) {
			bodyTextView.setText(R.string.test_network_fail_body);
			reconnectAPResult = mBundle.getBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);
		} else if (connectFailItem.equals(O2obCommonValues.WIFI_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_wifi_fail_body);
			reconnectAPResult = mBundle.getBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);
		} else if (connectFailItem.equals(O2obCommonValues.ACCOUNT_SERVICE_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_account_service_fail_body);
		}
		else if (connectFailItem.equals(O2obCommonValues.ADDING_DEVICE_USER_NOT_EXISTS)) {
			bodyTextView.setText(R.string.adding_device_user_not_exists);
		} else if (connectFailItem.equals(O2obCommonValues.ADDING_DEVICE_ALREAY_ADD)) {
			bodyTextView.setText(R.string.adding_device_alreay_add);
		} else if (connectFailItem.equals(O2obCommonValues.ADDING_DEVICE_FAIL)) {
			bodyTextView.setText(R.string.adding_device_fail);
		}
		
		// Unlike close, the next-step button shows no confirmation dialog.
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextStepFunction();
			}
		});
	}

	@Override
	public void initData() {
		
	}
	
	private void nextStepFunction() {
		// Next step does the same as a confirmed close: it makes no retry and just closes the
		// handler and finishes the activity.
		goToMainActivity();
	}
}
