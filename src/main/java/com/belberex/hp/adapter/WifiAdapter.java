package com.belberex.hp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.util.WifiAdmin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the access points the device reported, each a JSON object with "SSID" and
 * "capabilities". A lock shows on networks that need a password. The list may be null and may
 * hold null entries (elements that were not objects); each entry is one row, an empty one for a
 * null entry, so row positions match the list's.
 */
public class WifiAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<JSONObject> mItemList;

    private static final class ViewHolder {
        TextView ssid;
        ImageView lock;
    }

    public WifiAdapter(Context context, List<JSONObject> itemList) {
        mInflater = LayoutInflater.from(context);
        setItemList(itemList);
    }

    public void setItemList(List<JSONObject> itemList) {
        mItemList = itemList != null ? itemList : new ArrayList<JSONObject>();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wifi_list_item, parent, false);
            holder = new ViewHolder();
            holder.ssid = (TextView) convertView.findViewById(R.id.wifi_item_ssid);
            holder.lock = (ImageView) convertView.findViewById(R.id.wifi_item_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject item = getItem(position) != null ? getItem(position) : new JSONObject();
        holder.ssid.setText(item.optString("SSID"));
        boolean secured = WifiAdmin.getSecurity(item.optString("capabilities")) != WifiAdmin.SECURITY_NONE;
        holder.lock.setImageState(secured ? WifiAdmin.STATE_SECURED : WifiAdmin.STATE_NONE, true);
        holder.lock.setVisibility(secured ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
