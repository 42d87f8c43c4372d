/*
 * Binds the home page's device cards, or a single add-device row, into a list view. The type of
 * every row comes from one flag: the constructor sets it when it was handed an empty list, and
 * loadData() can later change it. getView reuses or inflates a holder for that type and sizes the
 * card from the screen. A device row shows the last photo, online state, name, introduction and
 * icon. Tapping a card or its arrow goes through loadDeviceData, which fetches the device info
 * when the network is up and then calls jumpToRoom to open the room screen. Tapping the icon opens
 * the pet info screen.
 */
package com.belberex.hp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.activity.PetInfoActivity;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.ScreenUtils;
import com.belberex.hp.util.date.DateUtils;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpAsyncTaskRequest;
import com.belberex.hp.view.CircleAngleRelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备列表的Adapter
 */
public class DeviceListAdapter extends BaseAdapter {

    /**
     * Tag for the log line that records the raw device info returned by the server.
     */
    private final String TAG = "DeviceListAdapter";

    /**
     * The type codes must stay below getViewTypeCount (TYPE_COUNT, here 2), because the list view
     * keeps recycled views separately for each type.
     */
    private final int TYPE_DEVICE = 0;
    private final int TYPE_ADD_DEVICE = 1;
    private final int TYPE_COUNT = TYPE_ADD_DEVICE + 1;

    /**
     * Read by getItemViewType for every position; only the constructor and loadData() write it.
     */
    private boolean isShowAddDeviceItem = false;

    /** 列表里有本Adapter加入的添加设备项；调用者重新填充列表后置为false，再loadData() */
    public boolean changed = false;

    /**
     * The caller's own list, kept by reference. The constructor may add a placeholder entry to it,
     * and row binding may reset a device's last photo time.
     */
    private List<Device> newDeviceList;

    private Activity mActivity;
    private LayoutInflater mInflater;

    /**
     * Overwritten on each device row bind and read again only within that same getView call.
     */
    private String imgName;

    public DeviceListAdapter(List<Device> newDeviceList, Activity activity) {
        this.newDeviceList = newDeviceList;
        this.mActivity = activity;
        // An empty list gets one blank Device appended to the caller's own list, so getCount
        // returns 1 and that single row renders as the add-device item until loadData() is called
        // with changed cleared.
        if (newDeviceList.size() == 0) {
            isShowAddDeviceItem = true;
            changed = true;
            newDeviceList.add(new Device());
        }

        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // Only the holder that matches the row type is set after the switches below; the other
        // stays null.
        DeviceViewHolder deviceHolder = null;
        AddDeviceViewHolder addDeviceHolder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_DEVICE:
                    convertView = mInflater.inflate(R.layout.pagehome_device_list_item, null);
                    deviceHolder = new DeviceViewHolder(convertView);
                    convertView.setTag(deviceHolder);
                    break;
                case TYPE_ADD_DEVICE:
                    convertView = mInflater.inflate(R.layout.pagehome_device_list_item2, null);
                    addDeviceHolder = new AddDeviceViewHolder(convertView);
                    convertView.setTag(addDeviceHolder);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_DEVICE:
                    deviceHolder = (DeviceViewHolder) convertView.getTag();
                    break;
                case TYPE_ADD_DEVICE:
                    addDeviceHolder = (AddDeviceViewHolder) convertView.getTag();
                    break;
            }
        }

        // The base type lets the card sizing below serve both row kinds, because both holders bind
        // cal_device_item_layout.
        ViewHolder viewHolder;
        if(null != deviceHolder)
        {
            viewHolder = deviceHolder;
        }
        else
        {
            viewHolder = addDeviceHolder;
        }

        // Width is the full screen width, and height is 0.75 of the value measureViewWidth returns
        // for the card; for example, 400 gives 300.
        int width = ScreenUtils.getScreenWidth(mActivity);
        int height = (int) (ScreenUtils.measureViewWidth(viewHolder.cal_device_item_layout) * 0.75);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        viewHolder.cal_device_item_layout.setLayoutParams(param);

        switch (type) {
            case TYPE_DEVICE: {

                imgName = newDeviceList.get(position).getDeviceIcon();
                // The saved photo path is keyed by device id in the "lastPhotopath" preferences,
                // with "" when none has been stored.
                String lastPhotopath = mActivity.getSharedPreferences("lastPhotopath", 0).getString(newDeviceList.get(position).getDeviceId(), "");
                // With no stored path, or a file that no longer exists, the device's last photo
                // time is cleared on the Device itself. The card then gets the default background,
                // the time is hidden and the video logo is shown.
                if (lastPhotopath.equals("") || !FileHandler.isExistFile(lastPhotopath)) {
                    newDeviceList.get(position).setLastPhotoTime("");
                    StateListDrawable stateListDrawable = O2obApplication.getInstance().getStateListDrawable(null);
                    deviceHolder.cal_device_item_layout.setBackgroundDrawable(stateListDrawable);
                    deviceHolder.txt_device_phototime.setVisibility(View.GONE);
                    deviceHolder.room_video_logo.setVisibility(View.VISIBLE);
                } else {
                    // When the photo file exists it becomes the card background, and the time
                    // shown is looked up by the device user, not the device id.
                    StateListDrawable stateListDrawable = O2obApplication.getInstance().getStateListDrawable(lastPhotopath);
                    deviceHolder.cal_device_item_layout.setBackgroundDrawable(stateListDrawable);
                    deviceHolder.txt_device_phototime.setText(O2obCacheManager.getTakePictureTime(newDeviceList.get(position).getDeviceUser()));
                    deviceHolder.txt_device_phototime.setVisibility(View.VISIBLE);
                    deviceHolder.room_video_logo.setVisibility(View.GONE);
                }

                // Only state 1 counts as online; any other value shows the offline style.
                if (newDeviceList.get(position).getDeviceState() == 1) {
                    deviceHolder.txt_device_list_online_state.setBackgroundResource(R.drawable.bg_online);
                    deviceHolder.txt_device_list_online_state.setText(R.string.device_online);
                } else {
                    deviceHolder.txt_device_list_online_state.setBackgroundResource(R.drawable.bg_offline);
                    deviceHolder.txt_device_list_online_state.setText(R.string.device_offline);
                }

                deviceHolder.txt_device_introduction.setText(newDeviceList.get(position).getDeviceIntroduce());
                deviceHolder.txt_device_name.setText(newDeviceList.get(position).getDeviceName());

                Bitmap bitmap = O2obApplication.getInstance().getIconBitmap(mActivity, imgName);
                deviceHolder.img_device_icon.setImageBitmap(bitmap);

                // Each listener captures this bind's position and is replaced on every getView, so
                // a recycled row acts on the device it currently shows.
                deviceHolder.cal_device_item_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Device d = newDeviceList.get(position);
                        loadDeviceData(d);
                    }
                });

                //进入宠物信息界面
                deviceHolder.img_device_icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, PetInfoActivity.class);
                        // Device is passed as an intent extra, and FLAG_ACTIVITY_CLEAR_TOP reuses
                        // an existing pet info screen in the task.
                        intent.putExtra("device", newDeviceList.get(position));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(intent);
                    }
                });

                // The arrow button does the same as tapping the card.
                deviceHolder.img_jump2nextpage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Device d = newDeviceList.get(position);
                        loadDeviceData(d);
                    }
                });


            }
            break;
            case TYPE_ADD_DEVICE: {

                // The only action on the add-device row is to open the main activity with action
                // "addDevice", using the same slide transition as the room screen.
                addDeviceHolder.img_jump2nextpage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, HappyPetMainActivity.class);
                        intent.putExtra("action", "addDevice");
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });

            }
            break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Fields for both row kinds; each subclass fills only the ones its layout has.
     */
    private static class ViewHolder {
        public Button img_jump2nextpage;//下一页
        public ImageView img_device_icon;//设备图标
        public ImageView room_video_logo;//视频按钮
        public TextView txt_device_introduction;//设备描述
        public TextView txt_device_list_online_state;//设备是否在线
        public TextView txt_device_name;//设备昵称
        public TextView txt_device_phototime;//最后拍照时间
        public RelativeLayout cal_device_item_layout;
        public RelativeLayout device_list_item_top_container;
    }

    /**
     * Binds every field except device_list_item_top_container, which getView never uses.
     */
    private static class DeviceViewHolder extends ViewHolder {
        DeviceViewHolder(View v) {
            this.img_jump2nextpage = (Button) v.findViewById(R.id.img_jump2nextpage);
            this.img_device_icon = (ImageView) v.findViewById(R.id.img_device_icon);
            this.room_video_logo = (ImageView) v.findViewById(R.id.room_video_logo);
            this.txt_device_introduction = (TextView) v.findViewById(R.id.txt_device_introduction);
            this.txt_device_list_online_state = (TextView) v.findViewById(R.id.device_list_online_state);
            this.txt_device_name = (TextView) v.findViewById(R.id.txt_device_name);
            this.txt_device_phototime = (TextView) v.findViewById(R.id.txt_device_phototime);
            this.cal_device_item_layout = (RelativeLayout) v.findViewById(R.id.cal_device_item_layout);
        }
    }

    /**
     * Only the button and two layouts are bound here. The other inherited fields stay null, so
     * code for TYPE_ADD_DEVICE rows must not touch them.
     */
    private static class AddDeviceViewHolder extends ViewHolder {
        AddDeviceViewHolder(View v) {
            this.img_jump2nextpage = (Button) v.findViewById(R.id.img_jump2nextpage);
            this.device_list_item_top_container = (RelativeLayout) v.findViewById(R.id.device_list_item_top_container);
            this.cal_device_item_layout = (CircleAngleRelativeLayout) v.findViewById(R.id.cal_device_item_layout);
        }
    }

    /**
     * Counts the blank placeholder too, so an empty list given to the constructor yields one row.
     */
    @Override
    public int getCount() {
        return newDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Device at that index; ids are simply the positions.
        return newDeviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {

        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, chosen by the flag loadData() sets, so a list
        // never mixes device rows with the add-device row.
        if (isShowAddDeviceItem) {
            return TYPE_ADD_DEVICE;
        } else {
            return TYPE_DEVICE;
        }
    }

    /**
     * 按列表重新选择行的类型：只有本Adapter加入的空项才显示为添加设备项
     */
    public void loadData() {
        // Copies changed into the type flag but does not call notifyDataSetChanged, so the caller
        // must refresh the list afterwards.
        isShowAddDeviceItem = changed;
    }

    /**
     * 加载被点击设备的信息，然后进入房间
     */
    private void loadDeviceData(final Device device) {
        // When offline, no request is made and the room opens with an empty deviceInfo.
        if (Configuration.isConnectNetwork(mActivity)) {
            //读取房间信息
            String action = ApiConfig.getInstance().getBaseUrl() + "device?method=loadDeviceInfo";
            final Map<String, String> mMap = new HashMap<String, String>();
            // The request sends the device number as a string and today's date formatted as
            // yyyyMMdd.
            mMap.put("id", device.getDeviceNum() + "");
            mMap.put("date", DateUtils.getToday("yyyyMMdd"));
            String msg = mActivity.getResources().getString(R.string.room_loading_info);
            // The response string is passed unchanged to the room screen; it is not parsed here.
            HttpAsyncTaskRequest.execute(mActivity, action, mMap, msg, true, new GeneralCallback() {
                @Override
                public void getReturn(String result) {
                    Log.e(TAG, " deviceInfo:" + result);
                    jumpToRoom(device, result);
                }
            });
        } else {
            jumpToRoom(device, "");
        }
    }

    /**
     * Both launchers put the Device into an intent, so Device must remain a type an Intent extra
     * can carry.
     */
    private void jumpToRoom(final Device mDevice, String deviceInfo) {
        // deviceInfo is either the server response or "" when the device was offline.
        Intent intent = new Intent();
        intent.putExtra("device", mDevice);
        intent.putExtra("deviceInfo", deviceInfo);
        intent.setClass(mActivity, RoomDetailActivity.class);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
