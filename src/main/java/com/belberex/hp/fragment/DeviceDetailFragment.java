/*
 * Shows read-only details of one Device that the hosting activity received in its intent under the
 * key "device". onCreateView inflates the layout and then calls initView, bindEvent and initData
 * in that order: initView finds and colours the title bar, the six label views and the five value
 * views, bindEvent wires the back button, and initData fills the values. The back button hands the
 * same intent back as the activity result with code 0 and finishes the activity with a slide-right
 * transition.
 */
package com.belberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.RoomDetailActivity;

public class DeviceDetailFragment extends BaseFragment implements View.OnClickListener {
    private View view;

    private ImageView mImg_Back;
    private ImageView mImg_Close;
    private TextView mImg_Title;
    private TextView mTxt_DeviceType;
    private TextView mTxt_DeviceIP;
    private TextView mTxt_DeviceVS;
    private TextView mTxt_DeviceMAC;
    private TextView mTxt_DeviceSN;

    private Device mDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_devicedetail, container, false);
        // initView must run first, because bindEvent and initData use the fields it assigns.
        initView();
        bindEvent();
        initData();
        return view;
    }

    @Override
    public void initView() {
        mImg_Back = (ImageView) view.findViewById(R.id.common_title_button_left);
        mImg_Title = (TextView) view.findViewById(R.id.common_title_name);
        mImg_Close = (ImageView) view.findViewById(R.id.common_title_button_right);
        // Only the left title button is used here, as a back button; the right one is hidden.
        mImg_Back.setVisibility(View.VISIBLE);
        mImg_Close.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_1)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_2)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_3)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_4)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_5)).setTextColor(getResources().getColor(R.color.new_text_color));
        ((TextView) view.findViewById(R.id.mTxt_equipment_info_6)).setTextColor(getResources().getColor(R.color.new_text_color));
        mTxt_DeviceType = (TextView) view.findViewById(R.id.mTxt_equipment_type);
        mTxt_DeviceSN = (TextView) view.findViewById(R.id.mTxt_equipment_sn);
        mTxt_DeviceVS = (TextView) view.findViewById(R.id.mTxt_equipment_vs);
        mTxt_DeviceIP = (TextView) view.findViewById(R.id.mTxt_equipment_ip);
        mTxt_DeviceMAC = (TextView) view.findViewById(R.id.mTxt_equipment_mac);

        mTxt_DeviceType.setTextColor(getResources().getColor(R.color.nickname_color));
        mTxt_DeviceSN.setTextColor(getResources().getColor(R.color.nickname_color));
        mTxt_DeviceVS.setTextColor(getResources().getColor(R.color.nickname_color));
        mTxt_DeviceIP.setTextColor(getResources().getColor(R.color.nickname_color));
        mTxt_DeviceMAC.setTextColor(getResources().getColor(R.color.nickname_color));
    }

    @Override
    public void bindEvent() {
        mImg_Back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Precondition: the activity's intent must carry a serializable Device under "device", or
        // mDevice is null and the setText calls below throw NullPointerException.
        mDevice = (Device) getActivity().getIntent().getSerializableExtra("device");
        mImg_Title.setText(R.string.mImg_Title);
        mTxt_DeviceType.setText(mDevice.getDeviceModel());
        mTxt_DeviceIP.setText(mDevice.getDeviceIpAddress());
        mTxt_DeviceVS.setText(mDevice.getDeviceVersionCode());
        mTxt_DeviceMAC.setText(mDevice.getDeviceMacAddress());
        // The serial-number field shows the device id, not a separate serial value.
        mTxt_DeviceSN.setText(mDevice.getDeviceId());
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered in bindEvent, so no other id reaches this switch.
        switch (view.getId()) {
            case R.id.common_title_button_left:
                goback();
                break;
        }
    }

    private void goback() {
        // The activity's own intent is reused, so its extras, including "device", go back with the
        // result; setClass only changes the component it names.
        Intent mIntent = getActivity().getIntent();
        mIntent.setClass(getActivity(), RoomDetailActivity.class);
        // Result code 0 is Activity.RESULT_CANCELED.
        getActivity().setResult(0, mIntent);
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        getActivity().finish();
    }
}
