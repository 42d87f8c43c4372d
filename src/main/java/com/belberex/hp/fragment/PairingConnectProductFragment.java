/*
 * Drives the stage of pairing that joins the product's Wi‑Fi access point described by the scanned
 * QR JSON, opens a socket client to the host address, and pulls the product's Wi‑Fi list in chunks
 * before moving on to WifiChooserFragment. Wi‑Fi broadcasts reach handleEvent through mReceiver,
 * socket replies arrive in mClientHandler, and one TimerCheckTask at a time posts its time-out to
 * mTimerHandler, which swaps in ConnectFailFragment. Flags shared by these callbacks decide when a
 * timer stops. isCanceledPairing, set by the close dialog, makes the socket handler and the
 * broadcast handling drop late events. Three step rows show progress: joining the access point,
 * opening the socket, and receiving the list.
 */
package com.belberex.hp.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.TimerCheckTask;
import com.belberex.hp.util.WifiAdmin;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingConnectProductFragment extends BaseFragment {

	private static final String TAG = "PairingConnectProduct";
	
	private Activity mActivity;
	private View view;
	private ImageView mTitleClose;
	private TextView mTitleName;
	private SpannerImageView mSpannerStep1;
	private SpannerImageView mSpannerStep2;
	private SpannerImageView mSpannerStep3;
	private TextView mTextStep1;
	private TextView mTextStep2;
	private TextView mTextStep3;
	/**
	 * isConnectingAp is set by a CONNECTING broadcast so that only a CONNECTED that follows it
	 * counts as the join; isConnectWifi records the join, which ends the connect timer and stops
	 * onStart from registering the receiver again.
	 */
	private boolean isConnectingAp = false;
	private boolean isConnectWifi = false;
	/**
	 * Flags polled by the timers: setUpWifiReady for SET_WIFI_TIMER (set when step 1 completes),
	 * isSearchWifi for SET_WIFIAP_TIMER, and socketReady for SET_SOCKET_TIMER (set when the last
	 * list chunk arrives). While isSelectedWifi is false, a scan result before the join retries
	 * connectProduct.
	 */
	private boolean isSelectedWifi = false;
	private boolean setUpWifiReady = false;
	private boolean isSearchWifi = false;
	private boolean socketReady = false;
	/**
	 * Reset to false in initData; once true, onStart no longer registers the receiver.
	 */
	private boolean isCanceledPairing;
	/**
	 * Timer kinds passed to setTimerCheck as which; each one picks the flag that doTimerCheckWork
	 * polls.
	 */
	private final int SET_WIFI_TIMER = 1001;
	private final int SET_SOCKET_TIMER = 1002;
	private final int SET_WIFIAP_TIMER = 1003;
	private final int CONNECT_WIFI_TIMER = 1004;
	/**
	 * what codes that a timer's doTimeOutWork sends to mTimerHandler.
	 */
	private final int MSG_CON_PRO_TIME_OUT = 2001;
	private final int MSG_CON_SOCKET_RETRY = 2002;
	private final int MSG_SEARCH_WIFI_END = 2003;
	private final int MSG_CONNECT_WIFI_END = 2004;
	/**
	 * msg.what values that mClientHandler switches on for socket replies.
	 */
	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;
	/**
	 * States taken by step1Changed, step2Changed and step3Changed; any other value changes
	 * nothing.
	 */
	private final int STATE_STOP = 0;
	private final int STATE_START = 1;
	private final int STATE_COMPLETED = 2;
	private IntentFilter mFilter;
	private BroadcastReceiver mReceiver;
	private WifiAdmin mWifiAdmin;
	private TimerCheckTask timerCheck;
	/**
	 * Collects the data field of each list chunk in arrival order; the joined text becomes
	 * WIFI_LIST_CONTENT for WifiChooserFragment.
	 */
	private StringBuffer wifiListBuffer = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The chunk index is static state in Configuration, so each new instance of this page
		// starts the list request again from 0.
		Configuration.wifiListIndex = 0;
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// initView must run first: bindEvent needs mTitleClose, and initData calls step1Changed,
		// which needs the step views.
		view = inflater.inflate(R.layout.pairing_connect_product, container, false);
		initView();
		bindEvent();
		initData();
		return view;
	}

	@Override
	public void initView() {
		view.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);
		mTitleName = (TextView) view.findViewById(R.id.common_title_name);
		mTitleName.setText(R.string.menu_add_dev);
		mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
		LinearLayout step = (LinearLayout) view.findViewById(R.id.pairing_product_connect_step1);
		mSpannerStep1 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep1 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep1.setText(R.string.pairing_connect_product_step1);
		step = (LinearLayout) view.findViewById(R.id.pairing_product_connect_step2);
		mSpannerStep2 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep2 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep2.setText(R.string.pairing_connect_product_step2);
		step = (LinearLayout) view.findViewById(R.id.pairing_product_connect_step3);
		mSpannerStep3 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep3 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep3.setText(R.string.pairing_connect_product_step3);
		mTitleClose.setVisibility(View.VISIBLE);
	}

	@Override
	public void bindEvent() {
		mTitleClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("title", getResources().getString(R.string.message_dialog_system_alert));
				map.put("content", getResources().getString(R.string.confirm_calcel_device_title));
				DialogUtil.showMessageDialog(mActivity, map, true, new GeneralCallback() {
					@Override
					public void getReturn(boolean result) {
						if (result) {
							// The flag is set first so that any socket message or broadcast still
							// queued is dropped. Then the timer, the receiver and the socket are
							// shut before the activity finishes.
							isCanceledPairing = true;
							cancelTimerCheck();
							clearReceiver();
							O2obApplication.closeSocketClientHandler();
							mActivity.finish();
							mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}
					}
				});
			}
		});
	}

	@Override
	public void initData() {
		OpenFireManager.exitOpenfire(null);
		isCanceledPairing = false;
		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// WifiAdmin registers its own receivers through these hooks on the host activity; onStop
		// takes them off with unRegisterReceiver and then pauses it.
		mWifiAdmin = new WifiAdmin(mActivity) {  
            @Override
            public void wifiRegisterReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {  
            	mActivity.registerReceiver(receiver, intentFilter);  
            }              
            // 注销Receiver  
            @Override
            public void wifiUnregisterReceiver(BroadcastReceiver receiver) {  
            	mActivity.unregisterReceiver(receiver);  
            }  
        };
		// The receiver is registered before connectProduct adds the network, so the CONNECTING and
		// CONNECTED broadcasts that follow can reach handleEvent.
		initReceiver();
		connectProduct();
		step1Changed(STATE_START);
		// Starts the connect timer. Each check that still finds isConnectWifi false calls
		// connectProduct again, and running out sends MSG_SEARCH_WIFI_END, which opens the
		// search-failure page. The values 4 and 15000 go to TimerCheckTask.start unchanged.
		setTimerCheck(CONNECT_WIFI_TIMER, 4, 15000, MSG_SEARCH_WIFI_END);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The receiver that onStop takes off is registered again while the product's access point
		// is still awaited.
		if (mReceiver == null && !isConnectWifi && !isCanceledPairing) {
			initReceiver();
		}
	}

	@Override
    public void onStop() {
    	super.onStop();
    	Log.d(TAG, "onStop");
    	// Both receivers come off while the page is stopped. unregisterReceiver throws
    	// IllegalArgumentException for a receiver that is not registered, and the catch logs it.
    	// Nulling mReceiver tells onStart to register again.
    	if (mWifiAdmin != null) {
            mWifiAdmin.unRegisterReceiver();
            mWifiAdmin.pause();
        }
		try {
			if (mReceiver != null) {
				mActivity.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// clearReceiver does nothing here when onStop has already nulled mReceiver.
		cancelTimerCheck();
		clearReceiver();
	}

	private void step1Changed(int state) {
		Log.e(TAG, toString());
		Resources res = getResources();
		if (state == STATE_STOP) {
			mSpannerStep1.spannerStoped();
			mTextStep1.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_START) {
			mSpannerStep1.spannerStarted();
			mTextStep1.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_COMPLETED) {
			// Step 1 completing is the condition SET_WIFI_TIMER polls.
			setUpWifiReady = true;
			mSpannerStep1.spannerCompleted();
			mTextStep1.setTextColor(res.getColor(R.color.deep_blue));
		}
	}

	private void step2Changed(int state) {
		Log.e(TAG, toString());
		Resources res = getResources();
		if (state == STATE_STOP) {
			mSpannerStep2.spannerStoped();
			mTextStep2.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_START) {
			mSpannerStep2.spannerStarted();
			mTextStep2.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_COMPLETED) {
			mSpannerStep2.spannerCompleted();
			mTextStep2.setTextColor(res.getColor(R.color.deep_blue));
		}
	}

	private void step3Changed(int state) {
		Log.e(TAG, toString());
		Resources res = getResources();
		if (state == STATE_STOP) {
			mSpannerStep3.spannerStoped();
			mTextStep3.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_START) {
			mSpannerStep3.spannerStarted();
			mTextStep3.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == STATE_COMPLETED) {
			mSpannerStep3.spannerCompleted();
			mTextStep3.setTextColor(res.getColor(R.color.deep_blue));
		}
	}

	private void initReceiver() {
		Log.d(TAG, "initReceiver");
		// Each call builds a new receiver; onStart calls this only when mReceiver is null.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleEvent(context, intent);
			}
		};
		mActivity.registerReceiver(mReceiver, mFilter);
	}

	private void clearReceiver() {
		Log.d(TAG, "clearReceiver");
		try {
			if (mReceiver != null) {
				mActivity.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	private Handler mClientHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "mClientHandler, msg.what = " + msg.what);
			Log.d(TAG, "mClientHandler, msg.obj = " + msg.obj);
			// After a cancel, every socket reply is dropped, errors included.
			if (isCanceledPairing) {
				Log.d(TAG, "mClientHandler, isCanceledPairing = " + isCanceledPairing);
				return;
			}
			switch (msg.what) {
			case MSG_SUCCESS:
				// The socket is open, so the first chunk is requested with the current index.
				// Starting the socket timer also ends the connect timer, because setTimerCheck
				// exits the previous one.
				if (((String) msg.obj).equals(O2obCommonValues.SETUP_CLIENT_SUCCESS)) {
					Log.d(TAG, "setup client success.");
					sendSocketClentReady();
					setTimerCheck(SET_SOCKET_TIMER, 10, 1000, MSG_CON_SOCKET_RETRY);
				} else if (((String) msg.obj).contains(O2obCommonValues.SOCKET_SERVER_READY)) {
					// Each SOCKET_SERVER_READY reply carries one chunk. The index is raised before
					// parsing, so the next request asks for the following chunk. Starting at 0,
					// the first request ends in ",0". A reply with isEnd 0 raises the index to 1,
					// its data is appended and ",1" is sent. A reply with a non-zero isEnd raises
					// it to 2 and ends the exchange.
					Configuration.wifiListIndex = Configuration.wifiListIndex + 1;
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						// optInt gives 0 when isEnd is absent, so such a reply does not count as
						// the last one. A missing data field throws JSONException, which is
						// printed. No further request is sent, and the outcome is left to the
						// socket timer.
						int isEnd = json.optInt("isEnd");
						Log.e(TAG, json.getString("data"));
						if (isEnd != 0x00) {
							wifiListBuffer.append(json.getString("data"));
							// socketReady lets the socket timer exit on its next check.
							socketReady = true;
							step2Changed(STATE_COMPLETED);
							step3Changed(STATE_START);
							// After the delay of 2000 given to postDelayed, step 3 is marked done
							// and WifiChooserFragment replaces this page, carrying the collected
							// list under WIFI_LIST_CONTENT. When this fragment has an arguments
							// bundle, that same bundle is reused, so the key is written into it
							// too.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										clearReceiver();
										step3Changed(STATE_COMPLETED);
										Bundle mBundle;
										if (getArguments() == null) {
					        				mBundle = new Bundle();
					        			} else {
					        				mBundle = getArguments();
					        			}
										mBundle.putString("WIFI_LIST_CONTENT", wifiListBuffer.toString());
										WifiChooserFragment fragment = new WifiChooserFragment();
										fragment.setArguments(mBundle);
										FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
										transaction.replace(R.id.fragment_container, fragment);
										transaction.addToBackStack(null);
										// commitAllowingStateLoss does not throw if the activity
										// state has already been saved, which matters because this
										// runs from a delayed callback.
										transaction.commitAllowingStateLoss();
										mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 2000);

						} else {
							wifiListBuffer.append(json.getString("data"));
							sendSocketClentReady();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_ERROR:
				// Every error text is shown as a toast. Only SETUP_CLIENT_FAIL goes on to the
				// failure page.
				Toast.makeText(mActivity, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
				if (((String) msg.obj).equals(O2obCommonValues.SETUP_CLIENT_FAIL)) {
					enterInConnectFailActivity();
				}
				break;
			}
		}
	};

	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "mTimerHandler, msg.what= " + msg.what);
			// The time-out code picks the failure reason: MSG_CON_PRO_TIME_OUT and
			// MSG_CON_SOCKET_RETRY lead to AP_CONNECT_FAIL, and the two Wi‑Fi codes lead to
			// AP_SEARCH_FAIL. This handler does not check isCanceledPairing; a cancel stops it
			// through cancelTimerCheck.
			switch (msg.what) {
			case MSG_CON_PRO_TIME_OUT:
				enterInConnectFailActivity();
				break;
			case MSG_CON_SOCKET_RETRY:
				enterInConnectFailActivity();
				break;
			case MSG_SEARCH_WIFI_END:
			case MSG_CONNECT_WIFI_END:
				connectWifiFailActivity();
				break;
			}
		}
	};

	private void enterInConnectFailActivity() {
		Log.d(TAG, "enterInConnectFailActivity");
		// The socket client is closed before leaving. The reason is written into this fragment's
		// arguments bundle when there is one, and ConnectFailFragment then shares that bundle.
		O2obApplication.closeSocketClientHandler();
		ConnectFailFragment fragment = new ConnectFailFragment();
		Bundle mBundle;
		if (getArguments() == null) {
			mBundle = new Bundle();
		} else {
			mBundle = getArguments();
		}
		mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.AP_CONNECT_FAIL);
		fragment.setArguments(mBundle);
		FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void handleEvent(final Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, "handleEvent, action = " + action);
		if (isCanceledPairing) {
			Log.d(TAG, "handleEvent, isCanceledPairing = " + isCanceledPairing);
			return;
		}
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			Parcelable pcl = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (pcl == null) return;
			NetworkInfo nw = (NetworkInfo) pcl;
			NetworkInfo.State wificonstate = nw.getState();
			Toast.makeText(mActivity, "State: " + wificonstate.toString(), Toast.LENGTH_SHORT).show();
			Log.d(TAG, "handleEvent, wifi state = " + wificonstate);
			System.out.println("wifi state = " + wificonstate);
			// 成功连接上指定的wifi
			if (wificonstate.equals(NetworkInfo.State.CONNECTING)) {
				isConnectingAp = true;
			} else if (wificonstate.equals(NetworkInfo.State.CONNECTED)) {
				if (isConnectingAp) {
					step1Changed(STATE_COMPLETED);
					step2Changed(STATE_START);
					// The socket client connects to the host address from O2obUtil and reports to
					// mClientHandler. The receiver is then removed, so later Wi‑Fi broadcasts no
					// longer reach handleEvent.
					String hostIp = O2obUtil.getHostIPAddress(context);
					Toast.makeText(mActivity, "Host IP: " + hostIp, Toast.LENGTH_SHORT).show();
					O2obApplication.setupSocketClientHandler(context, hostIp, mClientHandler);
					clearReceiver();
					isConnectingAp = false;
					// With this set, the next connect-timer check exits the timer.
					isConnectWifi = true;
				}
			} else if (wificonstate.equals(NetworkInfo.State.DISCONNECTED)) {
			}
		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			// Unlike the socket path, this passes the arguments on as they are, with no
			// WIFI_LIST_CONTENT.
			if (isConnectWifi) {
				clearReceiver();
				step3Changed(STATE_COMPLETED);
				WifiChooserFragment fragment = new WifiChooserFragment();
				Bundle mBundle = getArguments();
				fragment.setArguments(mBundle);
				FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
				transaction.replace(R.id.fragment_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				// 尝试返回数条wifi信息的异常处理，重新尝试连接wifi
				if (!isSelectedWifi) {
					connectProduct();
				}
			}
		}
	}
	
	private void sendSocketClentReady() {
		// Sends the value of SOCKET_CLIENT_READY followed by a comma and the chunk index; for
		// example, index 1 gives that value plus ",1".
		O2obApplication.mSocketClientHandler.sentMsg(O2obCommonValues.SOCKET_CLIENT_READY + "," + Configuration.wifiListIndex);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate and onCreateView, so mActivity is set before initData uses
		// it.
		mActivity = activity;
	}
	
	private void setTimerCheck(final int which, int count, int delay, final int what) {
		// Only one timer runs at a time, because a new one exits the previous one. which chooses
		// the polled flag, what is the code that doTimeOutWork posts, and count and delay go to
		// start unchanged.
		if (timerCheck != null) {
			timerCheck.exit();
		}
		timerCheck = new TimerCheckTask() {
			@Override
			public void doTimerCheckWork() {
				boolean flag = false;
				Log.d(TAG, "timerCheck, which= " + which);
				if (which == SET_WIFI_TIMER) {
					flag = setUpWifiReady;
				} else if (which == SET_SOCKET_TIMER) {
					flag = socketReady;
				} else if (which == SET_WIFIAP_TIMER) {
					flag = isSearchWifi;
				} else if (which == CONNECT_WIFI_TIMER) {
					flag = isConnectWifi;
					// The connect timer also retries the network add on every check that finds no
					// join yet.
					if (!flag) {
						Log.d(TAG, "连接wifi。。。");
						connectProduct();
					} else {
						Log.d(TAG, "连接成功。。。");
					}
				}
				// A true flag ends the timer before it can time out.
				if (flag) {
					exit();
					Log.d(TAG, "timerCheck succeed(time check exit): " + which);
				} else {
					Log.d(TAG, "timerCheck ... " + which);
				}
			}
			@Override
			public void doTimeOutWork() {
				exit();
				Log.d(TAG, "Connect product failed.");
				// Posting through mTimerHandler runs the failure page swap on the looper that
				// mTimerHandler was created on.
				mTimerHandler.obtainMessage(what).sendToTarget();
			}
		};
		timerCheck.start(count, delay);
	}
	
	protected void connectWifiFailActivity() {
		Log.d(TAG, "connectWifiFailActivity");
		// Same steps as enterInConnectFailActivity, except that the reason is AP_SEARCH_FAIL.
		O2obApplication.closeSocketClientHandler();
		ConnectFailFragment fragment = new ConnectFailFragment();
		Bundle mBundle;
		if (getArguments() == null) {
			mBundle = new Bundle();
		} else {
			mBundle = getArguments();
		}
		mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.AP_SEARCH_FAIL);
		fragment.setArguments(mBundle);
		FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	private void cancelTimerCheck() {
		Log.d(TAG, "cancelTimerCheck");
		// Only exits the timer; the field keeps its reference.
		if (timerCheck != null) {
			timerCheck.exit();
		}
	}
	
	private void connectProduct() {
		try {
			// The QR content is the "QRCodeContent" argument (PairingClickMeFragment) or else the
			// activity's "content" extra. Missing keys fall back to "" or 0 through opt*. A
			// malformed or missing content is only printed, and the connect timer eventually
			// reports failure.
			Bundle args = getArguments();
			String content = args != null && args.getString("QRCodeContent") != null
					? args.getString("QRCodeContent") : mActivity.getIntent().getStringExtra("content");
			JSONObject jobj = new JSONObject(content);
			String wifiApTag = jobj.optString("WIFI_AP_TAG");
			String productEntryKey = jobj.optString("PRODUCT_ENTRY_KEY");
			String deviceUser = jobj.optString("DEVICE_USER");
			int securityType = jobj.optInt("SECURITY_TYPE");
			// connectProduct runs from initData, from each check of the connect timer that finds
			// no join yet, and from scan results before the join, so the network add and the
			// device preparation below repeat each time.
			mWifiAdmin.addToNetWork(wifiApTag, productEntryKey, securityType);
			Configuration.mScanDeviceId = deviceUser;
			// A fresh device to add, named by the feeder's user: the later steps send it
			// command 28 and its plans, and save it.
			Configuration.setPrepareAddDevice(null);
			Configuration.getPrepareAddDevice().setDeviceId(deviceUser);
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}

}
