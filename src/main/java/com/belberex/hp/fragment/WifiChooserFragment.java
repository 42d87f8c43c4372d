/*
 * Shows a list of Wi-Fi access points, parsed from a JSON array string in the fragment arguments,
 * and moves to the next setup step when the user taps one. onCreateView builds the list and
 * registers a broadcast receiver for Wi-Fi system events. When scan results arrive, the receiver
 * posts a message to a Handler, which re-reads the argument JSON and refreshes the adapter. A tap
 * stores the chosen entry as JSON under WIFI_ACCESS_POINT in the argument Bundle. It then replaces
 * this fragment with a password screen or a connect screen, depending on the entry's security. The
 * receiver is unregistered when the password screen opens or when the view is destroyed, whichever
 * comes first.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.adapter.WifiAdapter;
import com.belberex.hp.util.WifiAdmin;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiChooserFragment extends BaseFragment {

    private String TAG = "WifiChooserActivity";
    private Context mContext;
    /**
     * Holds the parsed entries behind the adapter and is rebuilt wholesale by setWifiList; the
     * click handler indexes it by list position, so it must match what the adapter was last given.
     */
    private List<JSONObject> wifiList;
    private ListView mWifiListView;
    private WifiAdapter mWifiAdapter;
    private String mEntryKey = null;
    private IntentFilter mFilter;
    /**
     * Null whenever no receiver is registered; both unregister paths set it back to null so the
     * receiver is never unregistered twice.
     */
    private BroadcastReceiver mReceiver;
    private TextView mTitleName;
    private TextView mHint;
    private ImageView mTitleClose;
    private View view;
    private WifiAdmin mWifiAdmin;
    /**
     * When true, the title and hint switch to the product-choice text, and a tap only records the
     * choice in the arguments without opening another screen.
     */
    private boolean isApChooser = false;

    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (wifiList != null && wifiList.size() > 0) {
                    JSONObject scr = wifiList.get(position);
                    // The same argument Bundle is updated and handed on as the next fragment's
                    // arguments, so later screens read the chosen entry, such as its SSID and
                    // capabilities, from WIFI_ACCESS_POINT.
                    Bundle bundle = getArguments();
                    bundle.putString("WIFI_ACCESS_POINT", scr.toString());
                    if (!isApChooser) {
                        if (null != mWifiAdmin) {
                            mWifiAdmin.pause();
                        }
                        // a non-zero security type means the network needs a password
                        if (WifiAdmin.getSecurity(scr.optString("capabilities")) != 0) {
                            WifiTypePasswordFragment wtFragment = new WifiTypePasswordFragment();
                            wtFragment.setArguments(bundle);
                            FragmentTransaction transaction = getActivity().getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.fragment_container, wtFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            // The password path takes the receiver off here and nulls it, so
                            // onDestroyView skips it when the replaced view is torn down.
                            getActivity().unregisterReceiver(mReceiver);
                            mReceiver = null;

                            getActivity().overridePendingTransition(R.anim.push_left_in,
                                    R.anim.push_left_out);
                        } else {
                            // Open networks skip the password step, and the receiver is left for
                            // onDestroyView to remove once the replace destroys this view.
                            NetworkConnectFragment ncFragment = new NetworkConnectFragment();
                            ncFragment.setArguments(bundle);
                            FragmentTransaction transaction = getActivity().getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.fragment_container, ncFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();

                            getActivity().overridePendingTransition(R.anim.push_left_in,
                                    R.anim.push_left_out);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Captured here because initWifiList, run from onCreateView, needs it to build the
        // adapter.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle bundle) {
        view = inflater.inflate(R.layout.wifi_list_layout, container,
                false);
        mWifiListView = (ListView) view.findViewById(R.id.wifi_list_view);
        setupTitleButton();

        // Order matters: mWifiListView must be found before initWifiList sets its adapter, and
        // mFilter must exist before initReceiver registers with it.
        initWifiFilters();
        initWifiList();
        initReceiver();

        initView();
        bindEvent();
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered in onCreateView goes with the view, unless the password screen
        // has already taken it off.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void setupTitleButton() {
        mTitleName = (TextView) view.findViewById(R.id.common_title_name);
        mHint = (TextView) view.findViewById(R.id.wifi_select_hint);
        view.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);

        if (isApChooser) {
            mTitleName.setText(R.string.pairing_choose_product);
            mHint.setText(R.string.pairing_choose_product_intro);
        } else {
            mTitleName.setText(R.string.pairing_choose_network);
        }

        mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
        mTitleClose.setVisibility(View.VISIBLE);
        mTitleClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> contentMap = new HashMap<String, String>();
                contentMap.put("title", getResources().getString(
                        R.string.message_dialog_system_alert));
                contentMap.put("content", getResources().getString(
                        R.string.confirm_calcel_device_title));
                // Confirming stops the Wi-Fi helper if one is held, closes the app's socket client
                // and finishes the whole activity, not just this fragment.
                DialogUtil.showMessageDialog(getActivity(), contentMap, true, new GeneralCallback() {

                    @Override
                    public void getReturn(boolean isResult) {
                        if (isResult) {
                            if (null != mWifiAdmin) {
                                mWifiAdmin.unRegisterReceiver();
                                mWifiAdmin.pause();
                            }
                            O2obApplication.closeSocketClientHandler();
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in,
                                    R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    private void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                handleEvent(context, intent);
            }
        };
        // Registered on the activity, so every unregister call also goes through getActivity().
        getActivity().registerReceiver(mReceiver, mFilter);
        Log.d(TAG, "initReceiver, getActivity().registerReceiver");
    }

    /**
     * Of the actions in mFilter, only SCAN_RESULTS_AVAILABLE_ACTION leads to any work; the others
     * are only logged.
     */
    private void handleEvent(Context context, Intent intent) {
        Log.d(TAG, "handleEvent,action= " + intent.getAction());
        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // TODO: show signal intensity
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            /* nothing */
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            /* nothing */
        } else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // Queues the refresh as a Handler message instead of touching the adapter inside
            // onReceive.
            if (wifiScanHandler != null) {
                wifiScanHandler.sendEmptyMessage(MSG_UPDATE_LIST);
            }
        }
    }

    /**
     * Message code that handleMessage matches to trigger a list refresh.
     */
    private int MSG_UPDATE_LIST = 1;
    private Handler wifiScanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "wifiScanHandler,msg.what= " + msg.what);
            if (msg.what == MSG_UPDATE_LIST) {
                // Rebuilds from the arguments, not from the scan itself, so the shown list changes
                // only if WIFI_LIST_CONTENT in the arguments has changed.
                setWifiList();
                mWifiAdapter.setItemList(wifiList);
                mWifiAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Replaces wifiList with a fresh list holding one item per element of the WIFI_LIST_CONTENT
     * JSON array. If parsing throws, the exception is printed and wifiList keeps its earlier
     * value, which is null on the first call. optJSONObject yields null for a non-object element,
     * so [{"SSID":"a"},5] gives a two-item list whose second item is null.
     */
    private void setWifiList() {
        Log.d(TAG, "setWifiList");
        JSONArray wifiListJarr = null;
        try {
            String wifiListData = getArguments().getString("WIFI_LIST_CONTENT");
            wifiListJarr = new JSONArray(wifiListData);
            wifiList = new ArrayList<JSONObject>();
            for (int i = 0; i < wifiListJarr.length(); i++) {
                JSONObject jobj = wifiListJarr.optJSONObject(i);
                wifiList.add(jobj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for five Wi-Fi actions, although handleEvent acts on scan results alone.
     */
    private void initWifiFilters() {
        Log.d(TAG, "initWifiFilters");
        mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    }

    /**
     * Needs mWifiListView already found; the adapter starts with whatever setWifiList produced,
     * which may be null if parsing failed.
     */
    private void initWifiList() {
        Log.d(TAG, "initWifiList");
        setWifiList();
        mWifiAdapter = new WifiAdapter(mContext, wifiList);
        mWifiListView.setAdapter(mWifiAdapter);
        mWifiListView.setOnItemClickListener(mItemClick);

    }

    public void initView() {

    }

    public void bindEvent() {

    }

    public void initData() {

    }

}
