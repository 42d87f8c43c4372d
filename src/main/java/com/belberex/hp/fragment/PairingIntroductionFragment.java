/*
 * Opens the add-device flow with an introduction page and three exits. Continue swaps
 * fragment_container for PairingConnectProductFragment and passes along this fragment's own
 * arguments, with the swap placed on the back stack. The title back button closes the socket
 * client handler and finishes the activity. The title close button asks for confirmation first,
 * then closes the handler, pops the back stack, and finishes the activity when nothing was
 * stacked. initView wires the continue button, and bindEvent finds and wires the title bar.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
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
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;

import java.util.HashMap;
import java.util.Map;

public class PairingIntroductionFragment extends BaseFragment {
    private static final String TAG = "PairingIntroduction";
    private View view;
    private Button mContinueButton;
    private ImageView mTitleBack;
    private ImageView mTitleClose;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public PairingIntroductionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pairing_introduce_layout1, container, false);
        initView();
        bindEvent();
        initData();
        return view;
    }

    @Override
    public void initView() {
        mContinueButton = (Button) view.findViewById(R.id.pairing_intro_btn_continue);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next step joins the product's access point named by the QR content this
                // screen was given (the activity's "content" extra, or its arguments).
                PairingConnectProductFragment fragment = new PairingConnectProductFragment();
                // The same Bundle object is handed on, so the next step sees exactly the arguments
                // this fragment was given.
                fragment.setArguments(getArguments());
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                // Placing the swap on the back stack lets the system back key return to this
                // introduction page.
                transaction.addToBackStack(null);
                transaction.commit();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


    }

    @Override
    public void bindEvent() {
        TextView titleTextView = (TextView) view.findViewById(R.id.common_title_name);
        titleTextView.setText(R.string.menu_add_dev);
        this.mTitleBack = (ImageView) view.findViewById(R.id.common_title_button_left);
        this.mTitleBack.setVisibility(View.VISIBLE);
        this.mTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The socket handler is closed before finish so the connection does not outlive
                // the pairing screen.
                O2obApplication.closeSocketClientHandler();
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        this.mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
        this.mTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<>();
                map.put("title", getResources().getString(R.string.message_dialog_system_alert));
                map.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // Only a true result from the dialog callback takes any action; otherwise the user
                // stays on this page.
                DialogUtil.showMessageDialog(getActivity(),
                        map, true, new GeneralCallback() {

                            @Override
                            public void getReturn(boolean isResult) {
                                if (isResult) {
                                    O2obApplication.closeSocketClientHandler();
                                    // popBackStack is queued rather than run at once, so the count
                                    // read next is still the count before the pop. As the root
                                    // fragment with 0 entries, nothing pops and the count of 0
                                    // finishes the activity; with 1 entry, the count still reads 1
                                    // and only the pop happens.
                                    getFragmentManager().popBackStack();
                                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                                        getActivity().finish();
                                    }
                                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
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

    @Override
    public void initData() {
        // Logs the fragment's default toString, which names its class and identity.
        Log.e(TAG, toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
