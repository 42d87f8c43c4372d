/*
 * Collects a Wi-Fi password for the access point chosen on the previous screen and forwards it to
 * the connect screen. The chosen entry arrives as a JSON string under WIFI_ACCESS_POINT in the
 * arguments, and initData shows its SSID. The continue button adds a password field to that JSON,
 * writes it back into the same Bundle and replaces this fragment with NetworkConnectFragment. The
 * title bar's back button pops this screen, while close asks for confirmation before ending the
 * activity.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.O2obEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WifiTypePasswordFragment extends BaseFragment {

  private static final String TAG = "WifiTypePassword";
  private ImageView mTitleBack;
  private ImageView mTitleClose;
  private TextView mTitleName;
  /**
   * Password field whose input type the checkbox flips between hidden and visible text.
   */
  private O2obEditText mWifiEntry;
  private TextView mWifissid;
  private CheckBox mIsShowpwd;
  private Button mContinueButton;
  private View view;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
  }

  private void setupTitleButton() {
    mTitleName = (TextView) view.findViewById(R.id.common_title_name);
    mTitleName.setText(R.string.string_input_password);

    mTitleBack = (ImageView) view.findViewById(R.id.common_title_button_left);
    mTitleBack.setVisibility(View.VISIBLE);
    mTitleBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Returns to the chooser, because the transaction that opened this screen was added to the
        // back stack.
        getFragmentManager().popBackStack();
      }
    });

    mTitleClose = (ImageView) view.findViewById(R.id.common_title_button_right);
    mTitleClose.setVisibility(View.VISIBLE);
    mTitleClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("title", getResources()
            .getString(R.string.message_dialog_system_alert));
        contentMap.put("content", getResources().getString(
            R.string.confirm_calcel_device_title));
        DialogUtil.showMessageDialog(getActivity(), contentMap, true, new GeneralCallback() {

          @Override
          public void getReturn(boolean isResult) {
            // Confirming closes the app's socket client and finishes the whole activity rather
            // than only this fragment.
            if (isResult) {
              O2obApplication.closeSocketClientHandler();
              getActivity().finish();
              getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
          }
        });
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle bundle) {

    view = inflater.inflate(R.layout.wifi_type_password, container, false);
    // initView must run first, because bindEvent and initData use the views it looks up.
    initView();
    bindEvent();
    initData();
    return view;
  }

  public void initView() {
    mWifiEntry = (O2obEditText) view.findViewById(R.id.wifi_entry);
    mWifissid = (TextView) view.findViewById(R.id.wifi_type_pwd_ssid);
    mIsShowpwd = (CheckBox) view.findViewById(R.id.wifi_show_passwd);
    mContinueButton = (Button) view.findViewById(R.id.wifi_type_continue_button);
  }

  public void bindEvent() {
    mIsShowpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // TYPE_CLASS_TEXT is OR-ed with the variation because a variation alone carries no input
        // class; setSelection then puts the cursor back at the end of the text.
        if (isChecked) {
          mWifiEntry.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
              | InputType.TYPE_CLASS_TEXT);
          mWifiEntry.setSelection(mWifiEntry.length());
        } else {
          mWifiEntry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
              | InputType.TYPE_CLASS_TEXT);
          mWifiEntry.setSelection(mWifiEntry.length());
        }
      }
    });

    mContinueButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Fewer than 8 characters shows an error popup and stays on this screen, so "abc1234" (7)
        // is rejected and "abc12345" (8) passes; no upper length is checked.
        if (mWifiEntry.getText().length() < 8) {
          mWifiEntry.setErrorPopMessage(getResources().getText(
              R.string.string_at_least_8_chars));
        } else {
          // Go to connect network
          try {
            // The entry's JSON gains a "password" key, and the new string replaces
            // WIFI_ACCESS_POINT in the Bundle that becomes the connect screen's arguments. If the
            // arguments are missing or the JSON fails to parse, the exception is printed and the
            // screen does not change.
            Bundle bundle = getArguments();
            String wifiInfo = bundle.getString("WIFI_ACCESS_POINT");
            JSONObject jobj = new JSONObject(wifiInfo);
            jobj.put("password", mWifiEntry.getText().toString());
            bundle.putString("WIFI_ACCESS_POINT", jobj.toString());
            NetworkConnectFragment ncFragment = new NetworkConnectFragment();
            ncFragment.setArguments(bundle);
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, ncFragment);
            transaction.addToBackStack(null);
            transaction.commit();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

    });

    // Runs last so the title bar is wired after the other views, using the view inflated in
    // onCreateView.
    setupTitleButton();
  }

  /**
   * Shows nothing without arguments; if the JSON lacks an SSID key, optString supplies its empty
   * default.
   */
  public void initData() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      JSONObject jobj;
      try {
        String wifiInfo = bundle.getString("WIFI_ACCESS_POINT");
        jobj = new JSONObject(wifiInfo);
        mWifissid.setText(jobj.optString("SSID"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
