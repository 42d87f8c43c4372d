/*
 * Binds a list of Device records to rows of a list widget, inflating the device_item layout for a
 * new row and reusing recycled rows through a holder kept in the view's tag. Each row shows the
 * device name and an icon whose drawable is found at runtime from a name string stored on the
 * device.
 */
package com.belberex.hp.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.model.Device;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Held by reference and not copied, so getCount reads the caller's current list size; a null
     * list would fail there.
     */
    List<Device> devicesList = null;
    public final class DeviceManagementAdapterViewHolder {
        public TextView deviceName;
        public ImageView deviceIcon;
    }

    public DeviceAdapter(Context c, List<Device> devices) {
        mInflater = LayoutInflater.from(c);
        mContext = c;
        devicesList = devices;
    }

    public int getCount() {
        return devicesList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceManagementAdapterViewHolder holder = null;
        // A holder is built only for a fresh view; recycled views carry theirs via setTag, so
        // findViewById runs once per row view.
        if (convertView == null) {
            holder = new DeviceManagementAdapterViewHolder();

            convertView = mInflater.inflate(R.layout.device_item, null);

            holder.deviceName = (TextView) convertView
                    .findViewById(R.id.device_name);
            holder.deviceIcon = (ImageView) convertView
                    .findViewById(R.id.device_icon);
            convertView.setTag(holder);

        } else {

            holder = (DeviceManagementAdapterViewHolder) convertView.getTag();

        }

        // getIdentifier returns 0 when no drawable has that name.
        holder.deviceIcon.setBackgroundResource(getResId(devicesList.get(position).getDeviceIcon()));
        holder.deviceName.setText(devicesList.get(position).getDeviceName());
        return convertView;
    }
    /**
     * Searches the drawable type in the app's own package, so "phone" yields the id of
     * R.drawable.phone.
     */
    private int getResId(String name){
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        return mContext.getResources().getIdentifier(name , "drawable", appInfo.packageName);
    }
}
