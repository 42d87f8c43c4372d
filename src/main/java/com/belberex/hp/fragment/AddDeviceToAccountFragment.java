/*
 * Runs the last pairing stage, which attaches a prepared device to the signed-in user while two
 * spinner rows show progress. Every step passes through myAddingHandler on the main thread.
 * initData posts a START message after one second; handling it marks step 1 started, takes the
 * device from Configuration and posts a SUCCESS message one second later. That message completes
 * both steps and calls addDeviceComplete. On success it saves the device and a feed plan locally,
 * sends the plan to the device and finishes the activity; on MSG_ERROR it swaps in
 * ConnectFailFragment. Closing from the title bar, or destroying the fragment, drops any pending
 * handler messages.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddDeviceToAccountFragment extends BaseFragment {

	private static final String TAG = "AddDeviceToAccountActivity";

	/**
	 * These are the handler's what codes. With MSG_SUCCESS, obj holds a progress string (start or
	 * success); with MSG_ERROR, obj holds the failure code that addDeviceComplete maps to a
	 * failure screen.
	 */
	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;

	/**
	 * States for each step row: stopped and started both show transparent grey text, and completed
	 * switches to solid dark grey.
	 */
	private final int STATE_STOP = 0;
	private final int STATE_START = 1;
	private final int STATE_COMPLETED = 2;

	private View view;

	private ImageView mTitleBack;
	private ImageView mTitleClose;
	private TextView mTitleName;

	private TextView mTextStep1;
	private TextView mTextStep2;

	/**
	 * Set from Configuration in startAddDevice and null until then; the success path of
	 * addDeviceComplete dereferences it.
	 */
	private Device mDevice;

	private SpannerImageView mSpannerStep1;

	private SpannerImageView mSpannerStep2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Dropping every callback and message stops a delayed START or SUCCESS message from
		// touching views or finishing the activity after destruction.
		myAddingHandler.removeCallbacksAndMessages(null);
	}

	private void initDeviceAccount() {
		Message msg = myAddingHandler.obtainMessage();
		msg.obj = O2obCommonValues.ADDING_DEVICE_START;
		msg.what = MSG_SUCCESS;
		// With the 1000 ms delay, step 1 is handled one second after the view is built.
		myAddingHandler.sendMessageDelayed(msg, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.pairing_add_device_to_account,
				container, false);
		initView();
		bindEvent();
		initData();
		return view;
	}

	private void initContentView() {
		setupTitleButton();
		initStepView();

		// Step 1 shows as started at once; the START message later sets the same state again.
		step1Changed(STATE_START);
	}

	private void setupTitleButton() {
		mTitleName = (TextView) view.findViewById(R.id.common_title_name);
		mTitleName.setText(R.string.menu_add_dev);

		mTitleBack = (ImageView) view.findViewById(R.id.common_title_button_left);
		mTitleBack.setVisibility(View.GONE);

		mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
		mTitleClose.setVisibility(View.VISIBLE);
		mTitleClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<String, String> map = new HashMap<String, String>();
				map.put("title", getResources().getString(R.string.message_dialog_system_alert));
				map.put("content", getResources().getString(R.string.confirm_calcel_device_title));

				// The callback receives true when the user confirms, and only then is the pairing
				// abandoned; any other answer leaves it running.
				DialogUtil.showMessageDialog(getActivity(), map, true, new GeneralCallback() {

					@Override
					public void getReturn(boolean isResult) {
						if(isResult){
							goToMainActivity();
						}
					}
				});
			}
		});
	}
	/**
	 * Closing abandons the add. The pending step messages are dropped, the socket client handler is
	 * closed and the activity finished without saving the device.
	 */
	private void goToMainActivity() {
		myAddingHandler.removeCallbacksAndMessages(null);
		O2obApplication.closeSocketClientHandler();
		getActivity().overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
		getActivity().finish();
	}

	private void initStepView() {
		LinearLayout step1 = (LinearLayout) view.findViewById(R.id.pairing_add_device_connect_step1);
		mSpannerStep1 = (SpannerImageView) step1.findViewById(R.id.pairing_step_checked);
		mTextStep1 = (TextView) step1.findViewById(R.id.pairing_step_text);
		mTextStep1.setText(R.string.add_device_to_account_going);

		LinearLayout step2 = (LinearLayout) view.findViewById(R.id.pairing_add_device_connect_step2);
		mSpannerStep2 = (SpannerImageView) step2.findViewById(R.id.pairing_step_checked);
		mTextStep2 = (TextView) step2.findViewById(R.id.pairing_step_text);
		mTextStep2.setText(R.string.add_device_to_account_complete);
	}

	private void step1Changed(int state) {
		Resources res = getResources();
		if (state == STATE_STOP) {
			mSpannerStep1.spannerStoped();
			mTextStep1.setTextColor(res
					.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_START) {
			mSpannerStep1.spannerStarted();
			mTextStep1.setTextColor(res
					.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_COMPLETED) {
			mSpannerStep1.spannerCompleted();
			mTextStep1.setTextColor(res.getColor(R.color.dark_grey));
		}
	}

	private void step2Changed(int state) {
		Resources res = getResources();
		if (state == STATE_STOP) {
			mSpannerStep2.spannerStoped();
			mTextStep2.setTextColor(res
					.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_START) {
			mSpannerStep2.spannerStarted();
			mTextStep2.setTextColor(res
					.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_COMPLETED) {
			mSpannerStep2.spannerCompleted();
			mTextStep2.setTextColor(res.getColor(R.color.dark_grey));
		}
	}

	private void startAddDevice() {
		// Get data from Configuration
		mDevice = Configuration.getPrepareAddDevice();
		// username was filled from the cached config in BaseFragment.onCreate, so the device is
		// tagged with the active user.
		mDevice.setDeviceUser(this.username);

		Message msg = myAddingHandler.obtainMessage();
		msg.obj = O2obCommonValues.ADDING_DEVICE_SUCCESS;
		msg.what = MSG_SUCCESS;
		this.myAddingHandler.sendMessageDelayed(msg, 1000);
	}

	private void addDeviceComplete(Message msg) {

		O2obApplication.closeSocketClientHandler();

		// obj must not be null, because toString is called on it before the what code is checked.
		String result = msg.obj.toString();

		if (msg.what == MSG_SUCCESS) {
			DeviceService.getInstance().saveDevice(mDevice);
			//获取新的投喂计划
			List<Puplan> planList = PuPlanService.getPlanTjfa(mDevice.getDeviceNum(), 1);
			PuPlanService.getInstance().saveFeedPlanLists(planList);
			try {
				JSONObject jobj = new JSONObject();
				// The saved plans go into a JSON array under newPlan and are packed with the
				// add-referral command type. If building or sending this fails, the error is only
				// logged, and the device and plans stay saved.
				jobj.put("newPlan", PuPlanService.listConvertToJsonArrray(planList));
				OpenFireManager.sendMsg(mDevice.getDeviceId(), ConnecMethod.packageCommand(Constant.TYPE_ADD_REFERRAL_FEED_PLAN, jobj));
			} catch (Exception e) {
				e.printStackTrace();
			}
			//重新检查设备列表
			Configuration.isInitData = false;
			
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			getActivity().finish();
		}
		if (msg.what == MSG_ERROR) {

			ConnectFailFragment fragment = new ConnectFailFragment();			
			// The bundle this fragment received is reused and passed on, so the failure screen
			// sees all of its keys plus CONNECT_FAIL_ITEM. getArguments must not return null here.
			Bundle mBundle = getArguments();

			// For example, a result of ADDING_DEVICE_ALREAY_ADD is forwarded as is; any code other
			// than the two known ones becomes ADDING_DEVICE_FAIL.
			if (result.equals(O2obCommonValues.ADDING_DEVICE_USER_NOT_EXISTS)) {
				mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM,O2obCommonValues.ADDING_DEVICE_USER_NOT_EXISTS);
			} else if (result.equals(O2obCommonValues.ADDING_DEVICE_ALREAY_ADD)) {
				mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.ADDING_DEVICE_ALREAY_ADD);
			} else {
				mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.ADDING_DEVICE_FAIL);
			}
			fragment.setArguments(mBundle);
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
		    // Because the swap is on the back stack, going back from the failure screen shows this
		    // fragment again.
		    transaction.addToBackStack(null);
		    transaction.commit();
		}
	}

	private Handler myAddingHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The cast assumes every obj is a String, which holds for both the START and SUCCESS
			// messages posted in this class.
			String obj = (String) msg.obj;

			Log.d(TAG,"handleMessage, msg.what = " + msg.what);
			Log.d(TAG, "myAddingHandler, msg.obj = " + msg.obj);

			switch (msg.what) {
			case MSG_SUCCESS:

				if (obj.equals(O2obCommonValues.ADDING_DEVICE_START)) {
					step1Changed(STATE_START);
					startAddDevice();
				} else if (obj.equals(O2obCommonValues.ADDING_DEVICE_SUCCESS)) {
					step1Changed(STATE_COMPLETED);
					step2Changed(STATE_START);
					// Step 2 is started and completed in the same pass, so its spinner ends in the
					// completed look.
					step2Changed(STATE_COMPLETED);
					addDeviceComplete(msg);
				}
				break;
			case MSG_ERROR:
				// An error skips the step updates and goes straight to the failure handling.
				addDeviceComplete(msg);
				break;
			}
		}
	};

	@Override
	public void initView() {
		initContentView();
	}

	@Override
	public void bindEvent() {
		
	}

	@Override
	public void initData() {
		initDeviceAccount();
	}
}
