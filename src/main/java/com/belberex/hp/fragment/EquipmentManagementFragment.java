/*
 * Lists the current user's devices and lets the user select and delete them. deviceList is loaded
 * from DeviceService for the logged-in username when the fragment object is created, and initList
 * binds it to a DeviceSimpleListAdapter inside a SwipeListView. The edit icon toggles between
 * selection mode and a confirm dialog; on confirmation DeleteDeviceAsynctask removes each checked
 * device from the server, then the local database and the push alias, and reloads the list. A
 * broadcast receiver, registered in bindEvent and unregistered in onDestroy, rebuilds the list on
 * "EquipmentPage.action.back" and "EquipmentPage.action.updateDeviceIcon". The back button
 * finishes the activity on flipper child 0 and returns to child 0 from child 1.
 */
package com.belberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.adapter.DeviceSimpleListAdapter;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.ScreenUtils;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.SwipeListView;
import com.belberex.hp.view.dialog.HttpDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EquipmentManagementFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private DeviceSimpleListAdapter mListItemAdapter;
    private View mBtn_Back;
    private TextView mTxt_Title;
    private View mBtn_equipment_del;
    private TextView mPetBirthday;
    private ImageView mTxtGoBack;
    private ImageView mImgEditDevice;
    private ImageView mImgPetIcon;
    private ViewFlipper mFlipper;
    private SwipeListView mListView;
    private ScrollView mScrollView;
    /**
     * Set once a delete task starts; goback then clears Configuration.isInitData before finishing.
     */
    private boolean isDeleteDevice = false;
    /**
     * Runs at construction, before onCreateView, so Configuration.getO2OBUser() must already be
     * set when the fragment is instantiated.
     */
    private List<Device> deviceList = DeviceService.getInstance().loadAllDevice(Configuration.getO2OBUser().getUsername());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.equipmentmanagement_main, container, false);
        initView();
        bindEvent();
        initData();
        return view;
    }

    @Override
    public void initView() {
        mFlipper = (ViewFlipper) view.findViewById(R.id.mFlipper_function_equipmentmanagement);
        // Initial flipper animations; the back-button branch of onClick replaces them with exit
        // animations.
        mFlipper.setInAnimation(getActivity(), R.anim.anim_activity_enter_1);
        mFlipper.setOutAnimation(getActivity(), R.anim.anim_activity_exit_1);
        mTxt_Title = (TextView) view.findViewById(R.id.common_title_name);
        mImgEditDevice = (ImageView) view.findViewById(R.id.img_edit_device);

        mBtn_equipment_del = view.findViewById(R.id.mBtn_equipment_del);
        mBtn_Back = view.findViewById(R.id.common_title_button_left);

        mBtn_Back.setVisibility(View.VISIBLE);

        mPetBirthday = (TextView) view.findViewById(R.id.txt_pet_birthday);
        // Same view id as mBtn_Back, so both fields refer to one button and it gets the same
        // listener twice.
        mTxtGoBack = (ImageView) view.findViewById(R.id.common_title_button_left);
        mImgPetIcon = (ImageView) view.findViewById(R.id.img_pet_icon);
        mTxt_Title.setText(R.string.equipment);

        initList();
    }

    @Override
    public void bindEvent() {
        mPetBirthday.setOnClickListener(this);
        mTxtGoBack.setOnClickListener(this);
        mImgPetIcon.setOnClickListener(this);
        mImgEditDevice.setOnClickListener(this);
        mBtn_Back.setOnClickListener(this);

        mBtn_equipment_del.setOnClickListener(this);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("EquipmentPage.action.back");
        mFilter.addAction("EquipmentPage.action.updateDeviceIcon");
        // Paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mBack, mFilter);
    }

    @Override
    public void initData() {
    }

    private BroadcastReceiver mBack = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads devices from the database, rebuilds the adapter, then runs the back-button
            // path by hand, which finishes the activity on child 0 or returns to the list on child
            // 1.
            if ("EquipmentPage.action.back".equals(intent.getAction())) {
                deviceList = DeviceService.getInstance().loadAllDevice(Configuration.getO2OBUser().getUsername());
                mListItemAdapter = new DeviceSimpleListAdapter(mListView, deviceList, EquipmentManagementFragment.this.getActivity());
                mListView.setAdapter(mListItemAdapter);
                onClick(view.findViewById(R.id.common_title_button_left));
            } else if ("EquipmentPage.action.updateDeviceIcon".equals(intent.getAction())) {
                // Rebuilds the adapter from the in-memory deviceList without reloading from the
                // database.
                initList();
            }
        }

    };

    private void initList() {
        mListView = (SwipeListView) view.findViewById(R.id.mList_equipmentmanagement_main);
        mScrollView = (ScrollView) view.findViewById(R.id.mScrollView_equipmentmanagement_main);
        // Each call makes a fresh adapter around the current deviceList and replaces the previous
        // one.
        mListItemAdapter = new DeviceSimpleListAdapter(mListView, deviceList, getActivity());
        mListView.setAdapter(mListItemAdapter);
        mListView.setEmptyView(view.findViewById(R.id.ll_nomsg));
        mListView.setParentScrollView(mScrollView);
        // The list grows to at most 165 dp, converted to pixels for this screen, inside the parent
        // ScrollView.
        mListView.setMaxHeight(ScreenUtils.dip2px(getActivity(), 165.0F));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.common_title_button_left: {
                // Exit animations are set before any child switch so the return slides the
                // opposite way; on a child other than 0 or 1 only these animations and the
                // invalidate run.
                mFlipper.setInAnimation(getActivity(), R.anim.anim_fipper_exit_1);
                mFlipper.setOutAnimation(getActivity(), R.anim.anim_fipper_exit_2);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_text_to_right);
                if (mFlipper.getDisplayedChild() == 0) {
                    goback();
                } else if (mFlipper.getDisplayedChild() == 1) {
                    mImgEditDevice.setVisibility(View.GONE);
                    view.findViewById(R.id.txt_edit_device).setVisibility(View.GONE);
                    initList();
                    mTxt_Title.startAnimation(anim);
                    mTxt_Title.setText(R.string.equipment);
                    mFlipper.setDisplayedChild(0);
                }
                mTxt_Title.postInvalidate();
            }
            break;

            case R.id.img_edit_device:
                // openLeftCheckBoxBtn is the mode flag: in selection mode a tap asks to delete,
                // otherwise it enters selection mode.
                if (mListItemAdapter.openLeftCheckBoxBtn) {
                    deleteSelectDevice();
                } else {
                    showDeviceLeftWidget();
                }
                break;
        }
    }

    private void deleteSelectDevice() {
        // With no devices only the icon is reset; openLeftCheckBoxBtn stays as it was.
        if (deviceList.size() > 0) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", getResources().getString(R.string.message_dialog_system_alert));
            map.put("content", getResources().getString(R.string.message_dialog_suredelete_checkfacility));
            DialogUtil.showMessageDialog(getActivity(), map, true, new GeneralCallback() {
                @Override
                public void getReturn(boolean isResult) {
                    if (isResult) {
                        // Selection mode is closed before the task starts, and the icon is
                        // restored once it is launched.
                        mListItemAdapter.openLeftCheckBoxBtn = false;
                        deleteDevice();
                        mImgEditDevice.setImageResource(R.drawable.selector_delete_device);
                    }
                }
            });
        } else {
            mImgEditDevice.setImageResource(R.drawable.selector_delete_device);
        }
    }

    private void deleteDevice() {
        // A new task object is needed each time because an AsyncTask instance can execute only
        // once.
        new DeleteDeviceAsynctask().execute();
    }

    private void showDeviceLeftWidget() {
        System.out.println(mImgEditDevice.toString());
        mListItemAdapter.openLeftCheckBoxBtn = true;
        // Every device starts checked, so a confirmed delete with no changes removes all of them.
        for (int i = 0; i < deviceList.size(); i++) {
            deviceList.get(i).setCheckCheckBox(true);
        }
        mListItemAdapter.setData(deviceList);
        // The changed icon shows that the next tap will confirm deletion.
        mImgEditDevice.setImageResource(R.drawable.selector_save_pet_info);
    }

    private void goback() {
        if (isDeleteDevice) {
            Configuration.isInitData = false;
        }
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Builds a new PopupWindow on every call, as wide as the anchor and 1.8 times its height; for
     * example, a 50 px anchor gives a 90 px popup, shown just below it.
     */
    private void showPopwindow(View v, String str_error) {
        View contentView = null;
        PopupWindow popupWindow = null;
        if (null == popupWindow) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.popwindow_error, null);
            popupWindow = new PopupWindow(contentView, v.getWidth(), (int) ((v.getHeight() * 1.8)));
        }
        TextView mTxt_Show_error = (TextView) contentView.findViewById(R.id.mTxt_Show_error);
        mTxt_Show_error.setText(str_error);
        popupWindow.setFocusable(false);
        // A non-null background lets outside touches dismiss the popup on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(v, 0, 0);
    }

    private int getResId(String variableName) {
        ApplicationInfo appInfo = getActivity().getApplicationInfo();
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        int resID = getResources().getIdentifier(variableName, "drawable", appInfo.packageName);
        return resID;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBack);
        super.onDestroy();
    }

    private class DeleteDeviceAsynctask extends AsyncTask<String, String, String> {
        HttpDialog mHttpDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before any deletion, so goback sees it even if every server
            // call fails.
            isDeleteDevice = true;
            mHttpDialog = new HttpDialog(getActivity()).setMessage(getActivity().getString(
                    R.string.equipment_manager_delete_device));
            // Not cancelable, so the user cannot leave while the background loop runs.
            mHttpDialog.setCancelable(false);
            mHttpDialog.showDialog();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs off the UI thread over the shared deviceList; only checked devices are
            // processed, and the server removal must succeed before the local record and push
            // alias are removed.
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getIsCheckCheckBox()) {
                    boolean flag = OpenFireManager.deleteFriends(deviceList.get(i).getDeviceId());
                    if (flag) {
                        try {
                            DeviceService.getInstance().deletedevice(deviceList.get(i).getId().longValue());
                            O2obApplication.getmPushAgent().removeAlias(deviceList.get(i).getDeviceId(), deviceList.get(i).getDeviceId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A server failure unchecks the device, so it is kept and shows up
                        // unselected.
                        deviceList.get(i).setCheckCheckBox(false);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mListItemAdapter.openLeftCheckBoxBtn = false;
            // Reloading from the database keeps only devices whose local records survived; for
            // example, with 3 checked and 1 server failure, 2 disappear and the failed one
            // remains.
            deviceList = DeviceService.getInstance().loadAllDevice(Configuration.getO2OBUser().getUsername());
            mListItemAdapter.setData(deviceList);
            if (mHttpDialog != null) {
                mHttpDialog.dismiss();
                mHttpDialog = null;
            }
        }
    }
}
