/*
 * Drives the device pairing screen through three steps: the phone hands the home Wi-Fi SSID,
 * password and security type to the device over the app's socket client, then joins that Wi-Fi
 * itself, then reconnects to OpenFire and waits for the device to report how its own network
 * connection ended. Socket replies, Wi-Fi broadcasts, the OpenFire event handler and a polling
 * TimerCheckTask all report progress. Each of them funnels into Handler messages that update three
 * step indicators and finally swap in AddDeviceToAccountFragment or a ConnectFailFragment. Shared
 * boolean flags carry state between these callbacks, and isCanceledPairing makes the checking
 * handlers and receivers drop later events. If the socket client cannot be set up, the fragment
 * rejoins the device's own access point so the failure screen learns whether that worked.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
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

import com.google.gson.Gson;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.TimerCheckTask;
import com.belberex.hp.util.ToastUtil;
import com.belberex.hp.util.WifiAdmin;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.json.AccessPointInfo;
import com.belberex.hp.view.O2obTextView;
import com.belberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides BaseFragment's initView, bindEvent and initData hooks at the end of the class;
 * onCreateView calls them in that order.
 */
public class NetworkConnectFragment extends BaseFragment {

	/**
	 * Log tag used by every Log.d call here; filter logcat on this value, not on the class name.
	 */
	private static final String TAG = "NetworkConnectActivity";
	
	private View view;
	
	private WifiAdmin mWifiAdmin;
	/**
	 * Parsed from the WIFI_ACCESS_POINT argument string and read for the keys SSID, password and
	 * capabilities; capabilities is turned into a security type by WifiAdmin.getSecurity.
	 */
	private JSONObject wifiInfoObj;
	
	/**
	 * Rebuilt each time a receiver is registered; initReceiver and the reconnect path in
	 * networkConnectResult each create their own filter for NETWORK_STATE_CHANGED_ACTION.
	 */
	private IntentFilter mFilter;
	/**
	 * clearReceiver can only unregister the receiver this field currently names, and it nulls the
	 * field afterwards.
	 */
	private BroadcastReceiver mReceiver;
	
	private O2obTextView mSSIDHint;
	private TextView mTitleName;
	private ImageView mTitleBack;
	private ImageView mTitleClose;
	
	/**
	 * What code for mPingHandler; its obj must be an Integer ping result.
	 */
	private final int MSG_PING_RESULT = 1000;
	
	/**
	 * Identify which ready flag a TimerCheckTask polls; setTimerCheck compares its whichTimer
	 * argument against these.
	 */
	private final int SET_SEND_WIFI_TIMER = 1001;
	private final int SET_CONN_WIFI_TIMER = 1002;
	private final int SET_TESTING_INCONNECT_TIMER = 1003;
	private final int SET_RECONNECT_AP_TIMER = 1004;
	
	/**
	 * Posted to mTimerHandler when a timer runs out; each one maps to a single failure screen
	 * there.
	 */
	private final int MSG_SEND_WIFI_TIME_OUT = 2001;
	private final int MSG_CONN_WIFI_TIME_OUT = 2002;
	private final int MSG_TESTING_INCONNECT_TIME_OUT = 2003;
	private final int MSG_RECONNECT_AP_TIME_OUT = 2004;
	
	/**
	 * Only the newest task is kept here, so cancelTimerCheck can reach only that one.
	 */
	private TimerCheckTask timerCheck;
	
	/**
	 * Ready flags polled on each timer tick: setSendWifiReady for SET_SEND_WIFI_TIMER,
	 * setSettingWifiReady for SET_CONN_WIFI_TIMER, setTestingAndInconnectReady for
	 * SET_TESTING_INCONNECT_TIMER and setReconnectAPReady for SET_RECONNECT_AP_TIMER; once one is
	 * true the matching task exits on its next tick.
	 */
	private boolean setSendWifiReady = false;
	private boolean setSettingWifiReady = false;
	private boolean setTestingAndInconnectReady = false;
	private boolean setReconnectAPReady = false;
	
	/**
	 * Set on a CONNECTING broadcast so that only a CONNECTED following it counts as joining the
	 * home Wi-Fi; a CONNECTED arriving on its own, such as the sticky broadcast delivered at
	 * registration, is ignored.
	 */
	private boolean isConnectingWifi = false;
	/**
	 * Home Wi-Fi password from the argument JSON; it is both sent to the device and used when the
	 * phone joins the same network.
	 */
	private String mPassword;
	
	private Handler mPingHandler;
	
	/**
	 * Shared with the socket client and with this fragment's own posts; as final ints with
	 * constant initializers they are compile-time constants, which lets the switch statements
	 * below use them as case labels.
	 */
	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;
	
	/**
	 * Set from the close-button dialog; mClientHandler, mClientReconnectAPHandler and both
	 * broadcast handlers check it and drop events once it is true.
	 */
	private boolean isCanceledPairing = false;
	/**
	 * Reconnect-path counterpart of isConnectingWifi, tracking the device access point instead of
	 * the home Wi-Fi.
	 */
	private boolean isConnectingAp = false;
	/**
	 * Set once a CONNECTED that follows a CONNECTING is seen on either path; after that the
	 * connect timer stops re-issuing the home Wi-Fi join.
	 */
	private boolean isConnectSucess = false;
	/**
	 * Lets CONNECT_NETWORK_END proceed in mClientHandler even after the OpenFire event handler has
	 * been cleared.
	 */
	private boolean isAddSuccess = false;
	
	/**
	 * Device access point and its password, read from the hosting activity's intent in
	 * networkConnectResult and rejoined on every DISCONNECTED seen while reconnecting.
	 */
	ScanResult deviceAPAccessPoint = null;
	String deviceAPPassword = "";
	
	
	/**
	 * Wired by initStepView; the stepNChanged methods dereference them, so initView must run
	 * before any step change.
	 */
	private SpannerImageView mSpannerStep1;
	private SpannerImageView mSpannerStep2;
	private SpannerImageView mSpannerStep3;
	
	private TextView mTextStep1;
	private TextView mTextStep2;
	private TextView mTextStep3;
	
	
	public NetworkConnectFragment() {
		// The no-argument Handler constructor binds to the looper of the thread that creates the
		// fragment, so ping results are handled on that thread whichever thread posts them.
		mPingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PING_RESULT:
					int pingResult = (Integer)msg.obj;	
					// Only a result of 0 completes step 2 and starts step 3; any other value
					// leaves the steps as they are.
					if (pingResult == 0) {
						step2Changed(STATE_COMPLETED);
						step3Changed(STATE_START);
					}
					break;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: initView parses the arguments and finds the step views, which initData's
		// sendHomeWifiToDevice then uses, so sending starts only after the layout is ready.
		this.view = inflater.inflate(R.layout.pairing_set_wifi, container, false);
		initView();
		bindEvent();
		initData();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// The polling task is stopped first so its timeout cannot post a screen change during
		// teardown; then WifiAdmin is paused and the network receiver dropped.
		cancelTimerCheck();
		mWifiAdmin.pause();
        // 清理Receiver
        clearReceiver();
	}


	private void initContentView() {
		// Any failure while finding views or filling the SSID hint is only printed, leaving the
		// screen partly set up instead of crashing.
		try {
			mSSIDHint = (O2obTextView) view.findViewById(R.id.pairing_network_connect_body);
			// 设置标题
			setupTitleButton();
			// 设定显示步骤信息
			initStepView();
			// wifiInfoObj is null when the WIFI_ACCESS_POINT argument was absent, and the hint
			// then keeps its layout text.
			if(wifiInfoObj != null) {
				mSSIDHint.setText(wifiInfoObj.optString("SSID"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 设置标题栏 标题名称，按钮功能，按钮显示状态等
	 */
	private void setupTitleButton() {
		mTitleName = (TextView) view.findViewById(R.id.common_title_name);
		mTitleName.setText(R.string.menu_add_dev);
		mTitleBack = (ImageView) view.findViewById(R.id.common_title_button_left);
		// The left button is hidden, so leaving from the title bar goes through the close button
		// and its confirmation.
		mTitleBack.setVisibility(View.GONE);
		mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
		mTitleClose.setVisibility(View.VISIBLE);
		mTitleClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 提示是否要取消添加设备的操作
	    		Map<String, String> map = new HashMap<String, String>();
	    		map.put("title", getResources().getString(R.string.message_dialog_system_alert));
	    		map.put("content", getResources().getString(R.string.confirm_calcel_device_title));
	    		DialogUtil.showMessageDialog(getActivity(), map, true, new GeneralCallback() {
					@Override
					public void getReturn(boolean isResult) {
						// Declining the dialog changes nothing and pairing continues.
						if(isResult) {
							// 设定取消标志，清理Timer，IntentFilter，Socket Client等
							isCanceledPairing = true;
							// The flag is set before this teardown so any message already queued
							// on the checking handlers is dropped when it arrives.
							cancelTimerCheck();
							clearReceiver();
							O2obApplication.closeSocketClientHandler();
							// 结束Activity并转换场景
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}
					}
	    		});
			}
	    });
	}
	
	/**
	 * Each step row reuses one layout with the same child ids, so views are looked up inside each
	 * row's LinearLayout rather than from the root.
	 */
	private void initStepView() {
		LinearLayout step = (LinearLayout) view.findViewById(R.id.pairing_network_connect_step1);
		mSpannerStep1 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep1 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep1.setText(R.string.pairing_status_setting_up_wifi);
		step = (LinearLayout) view.findViewById(R.id.pairing_network_connect_step2);
		mSpannerStep2 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep2 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep2.setText(R.string.pairing_status_test_network);
		step = (LinearLayout) view.findViewById(R.id.pairing_network_connect_step3);
		mSpannerStep3 = (SpannerImageView) step.findViewById(R.id.pairing_step_checked);
		mTextStep3 = (TextView) step.findViewById(R.id.pairing_step_text);
		mTextStep3.setText(R.string.pairing_status_inconnect);
	}
	
	/**
	 * Maps a STATE_* value to the spinner animation and text color: faded grey while stopped or
	 * running, solid dark grey when done; other values do nothing, and only the completed branch
	 * touches shared state.
	 */
	private void step1Changed(int state) {
		Resources res = getResources();
		// 未设置Wi-Fi
		if(state == STATE_STOP) {
			mSpannerStep1.spannerStoped();
			mTextStep1.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if(state == STATE_START) {
			// Wi-Fi设置中
			mSpannerStep1.spannerStarted();
			mTextStep1.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if(state == STATE_COMPLETED) {
			// Wi-Fi设置完成
			setSettingWifiReady = true;
			mSpannerStep1.spannerCompleted();
			mTextStep1.setTextColor(res.getColor(R.color.dark_grey));
		} 
	}

	/**
	 * Same mapping as step1Changed but wrapped in a try, so a failure such as getResources on a
	 * detached fragment is only printed; unlike steps 1 and 3 it sets no ready flag.
	 */
	private void step2Changed(int state) {
		try {
			Resources res = getResources();
			if(state == STATE_STOP) {
				mSpannerStep2.spannerStoped();
				mTextStep2.setTextColor(res.getColor(R.color.transparent_dark_grey));
			} else if(state == STATE_START) {
				mSpannerStep2.spannerStarted();
				mTextStep2.setTextColor(res.getColor(R.color.transparent_dark_grey));
			} else if(state == STATE_COMPLETED) {
				mSpannerStep2.spannerCompleted();
				mTextStep2.setTextColor(res.getColor(R.color.dark_grey));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 第三步状态改变
	 * @param state 状态
	 */
	private void step3Changed(int state) {
		Resources res = getResources();
		if(state == STATE_STOP) {
			mSpannerStep3.spannerStoped();
			mTextStep3.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if(state == STATE_START) {
			mSpannerStep3.spannerStarted();
			mTextStep3.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if(state == STATE_COMPLETED) {
			// Lets a SET_TESTING_INCONNECT_TIMER task exit on its next tick.
			setTestingAndInconnectReady = true;
			mSpannerStep3.spannerCompleted();
			mTextStep3.setTextColor(res.getColor(R.color.dark_grey));
		}
	}
	
	/**
	 * Resets the per-attempt flags, builds WifiAdmin and parses the arguments; it must run before
	 * anything reads wifiInfoObj or mPassword.
	 */
	private void initPreData() {
        isCanceledPairing = false;
        isConnectingAp = false;
		// 初始化WifiAdmin类，并在WifiAdmin中注册注册接收Wifi-AP广播
		mWifiAdmin = new WifiAdmin(getActivity()) {
			@Override
			public void wifiRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				NetworkConnectFragment.this.getActivity().registerReceiver(receiver, filter);
			}
			@Override
			public void wifiUnregisterReceiver(BroadcastReceiver receiver) {
				NetworkConnectFragment.this.getActivity().unregisterReceiver(receiver);
			}
		};
    	// 获取所需信息
		final Bundle data = getArguments();
		if(data != null) {
			String wifi_info = data.getString("WIFI_ACCESS_POINT");
            try {
                wifiInfoObj = new JSONObject(wifi_info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // optString does not throw on a missing key; it falls back to an empty string.
            mPassword = wifiInfoObj.optString("password");
		}
		// Clearing the event handler keeps CONNECT_NETWORK_END from being acted on until
		// handleEvent's OpenFire reconnect installs eventHandle.
		O2obEventHandler.getInstance().setHandler(null);
	}
	
    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
    	Log.d(TAG, "initReceiver");
        // 注册广播接收器，接收网络状态变化
        mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Log.d(TAG, "mReceiver == null, create it");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	handleEvent(context, intent);
            }
        };
        // Registered on the activity, so clearReceiver unregisters through getActivity as well;
        // this receiver feeds handleEvent for the home Wi-Fi step.
        getActivity().registerReceiver(mReceiver, mFilter);
    }
    
    /**
     * 清理广播接收器
     */
    private void clearReceiver() {
        Log.d(TAG, "clearReceiver");
        // Unregistering can throw, for instance when the receiver was already removed or the
        // fragment is detached; the error is only logged. Nulling the field makes repeated calls
        // do nothing.
        try {
            if (mReceiver != null) {
                getActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }
    
    /**
     * 处理重连AP广播事件
     * @param context
     * @param intent
     */
    private void handleReconnectAPEvent(Context context, Intent intent) {
		// Receiver logic for the reconnect path: it rejoins the device access point and, once
		// connected, opens a socket to it.
		String action = intent.getAction();
        Log.d(TAG, "handleConnectAPEvent, action = " + action);
        // 如果已取消配对则不再处理广播事件
        if(isCanceledPairing) {
        	Log.d(TAG, "handleConnectAPEvent, isCanceledPairing = " + isCanceledPairing);
        } else {
        	if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        		Parcelable pcl = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (pcl != null) {
                    NetworkInfo networkInfo = (NetworkInfo) pcl;
                    NetworkInfo.State wificonstate = networkInfo.getState();  
                    Toast.makeText(getActivity(), "State: " + wificonstate.toString(), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "handleConnectAPEvent, wifi state = " + wificonstate);
                    if (wificonstate.equals(NetworkInfo.State.CONNECTING)) {
                    	isConnectingAp = true;
                    } else if (wificonstate.equals(NetworkInfo.State.CONNECTED)) {
                    	// A CONNECTED without a preceding CONNECTING is ignored, so the state
                    	// current at registration does not open a socket early.
                    	if(isConnectingAp) {
                        	String ip = O2obUtil.getHostIPAddress(context);
                        	Toast.makeText(getActivity(), "IP: " + ip, Toast.LENGTH_SHORT).show();
                        	System.out.println("IP: " + ip);
                    		// The device's replies now go to mClientReconnectAPHandler, which runs
                    		// the ready handshake and picks the failure screen.
                    		O2obApplication.setupSocketClientHandler(context, ip, mClientReconnectAPHandler);
                    		isConnectingAp = false;
                    		isConnectSucess = true;
                    		// The receiver is dropped once the socket is opened so later network
                    		// changes cannot open a second one.
                    		clearReceiver();
                    	}
                    } else if (wificonstate.equals(NetworkInfo.State.DISCONNECTED)) {
                    	// Each disconnect starts a fresh join of the device access point, so a
                    	// dropped or refused association is retried on the next broadcast.
                    	mWifiAdmin.addToNetWork(deviceAPAccessPoint, deviceAPPassword);
                    }
                }
        	} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        	}
        }
    }
    
    /**
     * 处理接收到的广播事件
     * @param context
     * @param intent
     */
    private void handleEvent(Context context, Intent intent) {
		String action = intent.getAction();
        Log.d(TAG, "handleEvent, action = " + action);
        // 如果已取消配对则不再处理广播事件
        if(isCanceledPairing) {
        	Log.d(TAG, "handleEvent, isCanceledPairing = " + isCanceledPairing);
        } else {
        	if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        		Parcelable pcl = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (pcl != null) {
                    NetworkInfo networkInfo = (NetworkInfo) pcl;
                    NetworkInfo.State wificonstate = networkInfo.getState();  
                    Toast.makeText(getActivity(), "State: " + wificonstate.toString(), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "handleEvent, wifi state = " + wificonstate);
                    if (wificonstate.equals(NetworkInfo.State.CONNECTING)) {
                    	isConnectingWifi = true;
                    } else if (wificonstate.equals(NetworkInfo.State.CONNECTED)) {
                    	// Example: CONNECTING sets isConnectingWifi, and the following CONNECTED
                    	// completes step 1, starts step 2 and reconnects OpenFire; the flag is
                    	// reset, so a later success needs another CONNECTING first.
                    	if(isConnectingWifi) {
    	                	// 设定成功标志，步骤更新为完成
    	                	Configuration.isAddDevice = true;
    	                	isConnectingWifi = false;
    	                	isConnectSucess = true;
    	                	step1Changed(STATE_COMPLETED);
    	                	step2Changed(STATE_START);
                    		// 重新连接Openfire，完成后通知连接网络成功
    	                	OpenFireManager.crashReconnect(new GeneralCallback() {
								@Override
								public void getReturn() {
                                    Configuration.isLogin = true;
									Message succMsg = mClientHandler.obtainMessage();
									succMsg.what = MSG_SUCCESS;
									succMsg.obj = O2obCommonValues.CONNECT_NETWORK_SUCCESS;
	    	                    	mClientHandler.sendMessage(succMsg);
	    	                    	O2obEventHandler.getInstance().setHandler(eventHandle);
								}
    	                	});
                    	}
                    } else if (wificonstate.equals(NetworkInfo.State.DISCONNECTED)) {
                    }
                }
        	} else if (action.equals("com.belberex.hp.openfire_login")) {
        	}
        }
    }
 
    /**
     * Step states passed to step1Changed, step2Changed and step3Changed.
     */
    private final int STATE_STOP = 0;
    private final int STATE_START = 1;
    private final int STATE_COMPLETED = 2;
    
    /**
     * 定时器任务
     * @param whichTimer
     * @param loopTime
     * @param delay
     * @param whatMsg
     */
	private void setTimerCheck(final int whichTimer, int loopTime, int delay, final int whatMsg) {
		// Only the newest task stays reachable through timerCheck, so the old one is exited before
		// the field is overwritten.
		if(timerCheck != null) {
			timerCheck.exit();
		}
		timerCheck = new TimerCheckTask() {
			@Override
			public void doTimerCheckWork() {
				boolean flag = false;
				Log.d(TAG, "timerCheck, which= " + whichTimer);
				if(whichTimer == SET_SEND_WIFI_TIMER) {
					flag = setSendWifiReady;
				} else if(whichTimer == SET_CONN_WIFI_TIMER) {
					flag = setSettingWifiReady;
					// Until the home Wi-Fi connects, every tick re-issues the join. The loop ends
					// when step1Changed(STATE_COMPLETED) sets setSettingWifiReady.
					if(!isConnectSucess) {
						// 连接Wi-Fi
						System.out.println("连接wifi");
						try {
							mWifiAdmin.addToNetWork(wifiInfoObj.optString("SSID"), mPassword, WifiAdmin.getSecurity(wifiInfoObj.optString("capabilities")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(whichTimer == SET_RECONNECT_AP_TIMER) {
					flag = setReconnectAPReady;
					if(!isConnectSucess) {
						// 连接Wi-Fi
						System.out.println("连接wifi");
						try {
							mWifiAdmin.addToNetWork(wifiInfoObj.optString("SSID"), mPassword, WifiAdmin.getSecurity(wifiInfoObj.optString("capabilities")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(whichTimer == SET_TESTING_INCONNECT_TIMER) {
					flag = setTestingAndInconnectReady;
				}
				if(flag) {
					exit();
					Log.d(TAG, "timerCheck succeed(time check exit): " + whichTimer);
				}
			}
			@Override
			public void doTimeOutWork() {
				exit();
				Log.d(TAG, "timeout, doTimeOutWork");
				mTimerHandler.obtainMessage(whatMsg).sendToTarget();
			}
		};
		// Arguments go in the order loopTime, delay; callers pass 30 and 1000 while sending the
		// Wi-Fi details and 12 and 10000 while joining it.
		timerCheck.start(loopTime, delay);
	}

	/**
	 * 取消定时检测
	 */
	private void cancelTimerCheck() {
		// Leaves the field set; a later setTimerCheck exits it again before replacing it.
		Log.d(TAG, "cancelTimerCheck");
		if(timerCheck != null) {
			timerCheck.exit();
		}
	}
	
	/**
	 * 主动连接Wi-Fi
	 */
	private void connectNetwork() {
		// Issues the join once now, then arms SET_CONN_WIFI_TIMER, whose ticks repeat it; a
		// failure of this first attempt is only printed.
		Log.d(TAG, "connectNetwork");
		try {
			mWifiAdmin.addToNetWork(wifiInfoObj.optString("SSID"), mPassword, WifiAdmin.getSecurity(wifiInfoObj.optString("capabilities")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTimerCheck(SET_CONN_WIFI_TIMER, 12, 10000, MSG_CONN_WIFI_TIME_OUT);
	}
	
	/**
	 * 封装待发送的接入点信息
	 * @return 接入点信息的JSON字符串
	 */
	private String wrapAccessPointInfo() {
		// Packs the SSID, password, security type and username as device id into AccessPointInfo
		// and lets Gson turn it into the JSON string sent to the device; if filling a field
		// throws, the partly filled object is still serialised.
		AccessPointInfo api = new AccessPointInfo();
		try {
			api.setSSID(wifiInfoObj.optString("SSID"));
			api.setPassword(mPassword);
			api.setSecureType(WifiAdmin.getSecurity(wifiInfoObj.optString("capabilities")));
			api.setDeviceId(username);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Gson().toJson(api);
	}
	
	/**
	 * 通过Socket发送无线热点信息
	 */
	private void sendHomeWifiToDevice() {
		Log.d(TAG, "sendHomeWifiToDevice");
		// With no socket client, nothing is sent, yet step 1 still starts and the timer is armed,
		// so the attempt ends in MSG_SEND_WIFI_TIME_OUT unless START_WIFI_SETTING arrives.
		String json = wrapAccessPointInfo();
		if(O2obApplication.mSocketClientHandler != null) {
			Log.d(TAG, "setProductWifi， O2obApplication.mSocketClientHandler != null");
			// Replies are routed to mClientHandler before the message is sent, so the device's
			// answer has a receiver.
			O2obApplication.mSocketClientHandler.setupClientHandler(mClientHandler);
			O2obApplication.mSocketClientHandler.sentMsg(json);
		}
		// 步骤信息更新
		step1Changed(STATE_START);
		setTimerCheck(SET_SEND_WIFI_TIMER, 30, 1000, MSG_SEND_WIFI_TIME_OUT);
	}

	/**
	 * 设备连接网络结果
	 * @param networkResult
	 */
	private void networkConnectResult(boolean networkResult) {
		// mClientHandler calls this with false when SETUP_CLIENT_FAIL arrives.
		Log.d(TAG, "networkConnectResult, networkResult= " + networkResult);
 		if(networkResult) {
 			O2obApplication.closeSocketClientHandler();
 			enterInToAddDevice();
 		} else {
			// The running timer is stopped, so its timeout cannot end the reconnect.
			cancelTimerCheck();
			O2obApplication.closeSocketClientHandler();
			// 添加Intent过滤器
			mFilter = new IntentFilter();
			mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);				
			// 清理Receiver并定义新Receiver
	        clearReceiver();
        	Log.d(TAG, "mReceiver == null, create it");
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	handleReconnectAPEvent(context, intent);
                }
            };
            getActivity().registerReceiver(mReceiver, mFilter);
            // The device access point comes from the hosting activity's intent, not from this
            // fragment's arguments; without it there is nothing to rejoin, and the failure screen
            // is shown with reconnectAPResult false.
            Bundle device_ap_data = getActivity().getIntent().getBundleExtra("com.belberex.hp.WIFI_ACCESS.DEVICE");
        	if(device_ap_data != null) {
        		Log.d(TAG, "get device_ap_data to reconnect");
        		deviceAPAccessPoint = (ScanResult) device_ap_data.getParcelable("WIFI_ACCESS_POINT");
        		deviceAPPassword = device_ap_data.getString(O2obCommonValues.ENTRY_KEY);
        		// When the bundle holds no ScanResult, no join is started here.
        		if(deviceAPAccessPoint != null) {
        			mWifiAdmin.addToNetWork(deviceAPAccessPoint, deviceAPPassword);
        		}
        	} else {
        		enterInConnectFailActivity(false);
        	}
 		}
	}
	
	/**
	 * 设备连接网络成功, 进入添加设备界面
	 */
	 private void networkConnectSuccess() {
		// The socket is closed before leaving, so the next screen does not inherit this fragment's
		// client.
		O2obApplication.closeSocketClientHandler();
		enterInToAddDevice();
	 }
	 
	/**
	 * 网络连接测试超时
	 */
	private void networkTestTimeOut() {
		// Shows the same AP_CONNECT_FAIL screen as a send-Wi-Fi timeout.
		enterInConnectPuFailActivity();
	}
	
	/**
	 * 连接Wi-Fi失败
	 */
	private void wifiConnectFail() {
		// Pattern shared by the failure screens below: close the socket, drop the receiver, add
		// the failure kind to this fragment's own argument bundle, and hand that same bundle to
		// ConnectFailFragment, so it also carries WIFI_ACCESS_POINT.
		Log.d(TAG, "wifiConnectFail");
		O2obApplication.closeSocketClientHandler();
		// 清理Receiver
        clearReceiver();
    	// 切换界面并传递参数
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle mBundle = getArguments();
        mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.WIFI_CONNECT_FAIL);
        // Fixed to true here, unlike enterInConnectFailActivity, which takes the value as a
        // parameter.
        mBundle.putBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, true);
        fragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, fragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the switch happen even after the activity has saved its
        // state, for example when a timeout fires in the background; the change is then not part
        // of that saved state.
        transaction.commitAllowingStateLoss();  
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 网络测试失败
	 */
	private void networkTestFail() {
		// Same as wifiConnectFail except for the TEST_NETWORK_FAIL item.
		Log.d(TAG, "networkTestFail");
		O2obApplication.closeSocketClientHandler();
		// 清理Receiver
        clearReceiver();
    	// 切换界面并传递参数
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle mBundle = getArguments();
        mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.TEST_NETWORK_FAIL);
        mBundle.putBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, true);
        fragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, fragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();  
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 进入网络连接失败界面
	 */
	private void enterInConnectFailActivity(boolean reconnectAPResult) {
		// reconnectAPResult is true only when mClientReconnectAPHandler saw SOCKET_SERVER_READY;
		// setup failure, missing access point data and the reconnect timeout pass false.
		Log.d(TAG, "enterInConnectFailActivity");
		O2obApplication.closeSocketClientHandler();
		// 清理Receiver
        clearReceiver();
    	// 切换界面并传递参数
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle mBundle = getArguments();
        mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.NETWORK_CONNECT_FAIL);
        mBundle.putBoolean(O2obCommonValues.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, reconnectAPResult);
        fragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, fragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();  
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 添加设备至帐号失败
	 */
	private void addDeviceFailure() {
		// Unlike wifiConnectFail this writes no reconnect flag, so the bundle keeps any value an
		// earlier failure screen stored there.
		Log.d(TAG, "addDeviceFailure");
		O2obApplication.closeSocketClientHandler();
		// 清理Receiver
        clearReceiver();
    	// 切换界面并传递参数
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle mBundle = getArguments();
        mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.ADDING_DEVICE_FAIL);
        fragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, fragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();  
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * 连接超时
	 */
	private void enterInConnectPuFailActivity() {
		// Reached from the send-Wi-Fi and network-test timeouts; like addDeviceFailure, it writes
		// no reconnect flag.
		Log.d(TAG, "enterInConnectFailActivity");
		O2obApplication.closeSocketClientHandler();
		// 清理Receiver
        clearReceiver();
    	// 切换界面并传递参数
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle mBundle = getArguments();
        mBundle.putString(O2obCommonValues.CONNECT_FAIL_ITEM, O2obCommonValues.AP_CONNECT_FAIL);
        fragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, fragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();  
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * 进入添加设备到账户界面
	 */
	private void enterInToAddDevice() {
	    // 切换界面并传递参数
		AddDeviceToAccountFragment addDeviceToAccountFragment = new AddDeviceToAccountFragment(); 
        // This fragment's arguments are passed on unchanged; closing the socket is left to the
        // callers, which do it before calling.
        Bundle mBundle = getArguments();
        addDeviceToAccountFragment.setArguments(mBundle);
		// 开启fragment事务  
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();  
        // 使用当前Fragment的布局替代fragment_container的控件  
        transaction.replace(R.id.fragment_container, addDeviceToAccountFragment);
        // 往Fragment添加一个栈
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 重连AP消息处理器
	 */
	private Handler mClientReconnectAPHandler = new Handler() {
		// Replies on the reconnect path are matched with equals, so the text must be exactly one
		// of the constants.
		public void handleMessage(Message msg) {
			Log.d(TAG, "mClientReconnectAPHandler, msg.what = " + msg.what);
			Log.d(TAG, "mClientReconnectAPHandler, msg.obj = " + msg.obj);
			// 如果已取消配对则不再处理广播事件
	        if(isCanceledPairing) {
	        	Log.d(TAG, "mClientReconnectAPHandler, isCanceledPairing = " + isCanceledPairing);
	        } else {
	            switch (msg.what) {
	                case MSG_SUCCESS: {
	                	// Handshake: once the client is up the phone sends SOCKET_CLIENT_READY;
	                	// the device's SOCKET_SERVER_READY shows the access point is reachable
	                	// again and opens the failure screen with reconnectAPResult true.
	                	if(((String)msg.obj).equals(O2obCommonValues.SETUP_CLIENT_SUCCESS)) {
	                		Log.d(TAG, "setup client success.");
	                		O2obApplication.mSocketClientHandler.sentMsg(O2obCommonValues.SOCKET_CLIENT_READY);
	                	} else if (((String)msg.obj).equals(O2obCommonValues.SOCKET_SERVER_READY)) {
	                		setReconnectAPReady = true;
	                		enterInConnectFailActivity(true);
	                	}
	                }
	                break;
	                case MSG_ERROR: {
	                	// Every error string is shown as a toast; only SETUP_CLIENT_FAIL and
	                	// CONNECT_NETWORK_END switch screens.
	                	Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
	                	if (((String)msg.obj).equals(O2obCommonValues.SETUP_CLIENT_FAIL)) {
	                		enterInConnectFailActivity(false);
	                	} else if (((String)msg.obj).equals(O2obCommonValues.CONNECT_NETWORK_END)) {
	                		addDeviceFailure();
	                	}
	                }
	                break;
	            }
	        }
		};
	};

	/**
	 * Wi-Fi连接消息处理器
	 */
	private Handler mClientHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages posted here must carry a non-null String obj, since the success branch
			// calls contains on it.
			String obj = (String) msg.obj;
			Log.d(TAG, "mClientHandler, msg.what = " + msg.what);
			Log.d(TAG, "mClientHandler, msg.obj = " + msg.obj);
			// 如果已取消配对则不再处理广播事件
	        if(isCanceledPairing) {
	        	Log.d(TAG, "mClientHandler, isCanceledPairing = " + isCanceledPairing);
	        } else {
	            switch (msg.what) {
	                case MSG_SUCCESS: {
	                	// Success replies are matched with contains, so a reply that embeds a
	                	// constant in longer text still matches; branches are tried in this order.
	                	if(obj.contains(O2obCommonValues.START_WIFI_SETTING)) {
	                		ToastUtil.showMessgae("START_WIFI_SETTING");
	                		// The device accepted the Wi-Fi details: the send timer can end, and
	                		// the socket is closed before the phone registers the receiver and
	                		// joins the home Wi-Fi.
	                		setSendWifiReady = true;
			                O2obApplication.closeSocketClientHandler();
	                		initReceiver();
	                		connectNetwork();
	                	} else if (obj.contains(O2obCommonValues.SETUP_CLIENT_SUCCESS)) {
	                		// With the next branch this forms the ready handshake: the client
	                		// announces itself, and the server's ready reply starts the device's
	                		// internet test.
	                		O2obApplication.mSocketClientHandler.sentMsg(O2obCommonValues.SOCKET_CLIENT_READY);
	                	} else if (obj.contains(O2obCommonValues.SOCKET_SERVER_READY)) {
	                		O2obApplication.mSocketClientHandler.sentMsg(O2obCommonValues.TEST_INTERNET_START);
	                	} else if (obj.contains(O2obCommonValues.CONNECT_NETWORK_SUCCESS)) {
	                		// 连接网络成功，更新步骤
	                		ConnecMethod.addFriend(Configuration.getScanDeviceId());
	                		step2Changed(STATE_COMPLETED);
	                		step3Changed(STATE_START);
	                	} else if (obj.contains(O2obCommonValues.CONNECT_NETWORK_END)) {
	                		// Proceeds only while eventHandle is still installed or isAddSuccess
	                		// is set; clearing the handler afterwards means a repeated end message
	                		// is skipped unless isAddSuccess is true.
	                		if(O2obEventHandler.getInstance().getHandler() != null || isAddSuccess) {
	                			// 向设备发送命令
	                			OpenFireManager.sendMsg(Configuration.getPrepareAddDevice().getDeviceId(), ConnecMethod.packageCommand(Constant.TYPE_ADD_DEVICE, ""));
	                			// 置空设备HANDLE
	                			O2obEventHandler.getInstance().setHandler(null);
	  	                		// 更新步骤
	  	                		step3Changed(STATE_COMPLETED);
	                			// 进入添加设备到帐号的界面
	                			networkConnectSuccess();
	                		}
	                	}
	                	break;
	                }
	                case MSG_ERROR: {
	                	Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
	                	// SETUP_CLIENT_FAIL starts the access point reconnect; CONNECT_NETWORK_END
	                	// sends the same add command as on success but then shows the add-device
	                	// failure screen.
	                	if (((String)msg.obj).equals(O2obCommonValues.SETUP_CLIENT_FAIL)) {
	                		networkConnectResult(false);
	                	} else if (((String)msg.obj).equals(O2obCommonValues.CONNECT_NETWORK_END)) {
	                		if(O2obEventHandler.getInstance().getHandler() != null) {
	                			// 向设备发送命令
	                			OpenFireManager.sendMsg(Configuration.getPrepareAddDevice().getDeviceId(), ConnecMethod.packageCommand(Constant.TYPE_ADD_DEVICE, ""));
	                			// 置空设备HANDLE
	                			O2obEventHandler.getInstance().setHandler(null);
	                			step3Changed(STATE_COMPLETED);
	                			addDeviceFailure();
	                		} 
	                	}
	                }
	                break;
	            }
	        }
		};
	};
    
	/**
	 * 事件监听器
	 */
	Handler eventHandle = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
			// Event 901 carries the device's report as JSON text, and its STATUS value picks the
			// outcome.
			case 901:
				// 根据设备返回的状态通知连接网络结束
                JSONObject deviceInfoJson;
                int status;
                Message endMsg = mClientHandler.obtainMessage();
				try {
					deviceInfoJson = new JSONObject(msg.obj.toString());
					// optInt gives 0 for a missing STATUS, so {"STATUS":0} or an object without
					// the key posts MSG_SUCCESS and {"STATUS":3} posts MSG_ERROR; if parsing
					// throws, what keeps the obtained message's default 0, which equals
					// MSG_SUCCESS.
					status = deviceInfoJson.optInt("STATUS");
					if(status == 0) {
						endMsg.what = MSG_SUCCESS;
					} else {
						endMsg.what = MSG_ERROR;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				endMsg.obj = O2obCommonValues.CONNECT_NETWORK_END;
				// mClientHandler acts on the end message only after a 2000 ms delay.
				mClientHandler.sendMessageDelayed(endMsg, 2000);
                break;
			}
		}
	};
	
	/**
	 * 定时器消息处理器
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each timeout shows a toast, then a screen: sending Wi-Fi goes to AP_CONNECT_FAIL,
			// joining Wi-Fi to WIFI_CONNECT_FAIL, testing to AP_CONNECT_FAIL, and reconnecting to
			// NETWORK_CONNECT_FAIL with false.
			switch (msg.what) {
			case MSG_SEND_WIFI_TIME_OUT:
		    	Toast.makeText(getActivity(), "send wifi timeout", Toast.LENGTH_SHORT).show();
				enterInConnectPuFailActivity();
				break;
			case MSG_CONN_WIFI_TIME_OUT:
		    	Toast.makeText(getActivity(), "connect wifi timeout", Toast.LENGTH_SHORT).show();
				wifiConnectFail();
				break;
			case MSG_TESTING_INCONNECT_TIME_OUT:
		    	Toast.makeText(getActivity(), "Testing and Inconnect Timeout", Toast.LENGTH_SHORT).show();
				networkTestTimeOut();
				break;
			case MSG_RECONNECT_AP_TIME_OUT:
		    	Toast.makeText(getActivity(), "Reconnect AP Timeout", Toast.LENGTH_SHORT).show();
		    	enterInConnectFailActivity(false);
				break;
			}
		}
	};
	
	@Override
	public void initView() {
		// initPreData must come before initContentView, which reads wifiInfoObj for the SSID hint.
		initPreData();
		initContentView();
	}

	@Override
	public void bindEvent() {
	}

	@Override
	public void initData() {
        // Pairing starts as soon as the view is built, by sending the home Wi-Fi details to the
        // device.
        sendHomeWifiToDevice();
	}        
}
