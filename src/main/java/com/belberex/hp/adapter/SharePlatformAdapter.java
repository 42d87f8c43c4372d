package com.belberex.hp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;

/**
 * Grid of the share platforms in the share popup: each cell shows the platform's icon (a drawable
 * named in iconNames) above its name. The three arrays are read by position together.
 */
public class SharePlatformAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Activity mActivity;
    private String[] platformIds;
    private String[] iconNames;
    private String[] platformNames;

    public final class SharePlatformViewHolder {
        public ImageView platformIcon;
        public TextView platformName;
    }

    public SharePlatformAdapter(Activity activity, String[] ids, String[] iconNames, String[] names) {
        mInflater = LayoutInflater.from(activity);
        mActivity = activity;
        platformIds = ids;
        this.iconNames = iconNames;
        platformNames = names;
    }

    /**
     * The arrays come in together, so the shortest of them sets the number of cells.
     */
    public int getCount() {
        return Math.min(platformIds.length, Math.min(iconNames.length, platformNames.length));
    }

    /**
     * The platform id string of the cell (an entry of the id array).
     */
    public Object getItem(int position) {
        return platformIds[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SharePlatformViewHolder holder = null;
        if (convertView == null) {
            holder = new SharePlatformViewHolder();
            convertView = mInflater.inflate(R.layout.item_share_platform, parent, false);
            holder.platformIcon = (ImageView) convertView.findViewById(R.id.share_platform_icon);
            holder.platformName = (TextView) convertView.findViewById(R.id.share_platform_name);
            convertView.setTag(holder);
        } else {
            holder = (SharePlatformViewHolder) convertView.getTag();
        }
        int resId = getResId(iconNames[position]);
        if (resId != 0) {
            holder.platformIcon.setImageResource(resId);
        } else {
            holder.platformIcon.setImageDrawable(null);
        }
        holder.platformName.setText(platformNames[position]);
        convertView.setContentDescription(platformIds[position]);
        return convertView;
    }

    private int getResId(String name) {
        // Finds a drawable by name in this app's package; 0 when no drawable has that name.
        return mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
    }
}
