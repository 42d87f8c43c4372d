/*
 * Fills the device management swipe list. Each row has a name, an icon, an optional selection
 * checkbox and a right-hand delete panel whose width comes from the SwipeListView. Tapping that
 * panel asks for confirmation. On confirmation, DeleteDeviceAsynctask shows a progress dialog that
 * cannot be cancelled and removes the device in the background. It then drops the row, collapses
 * swiped items and refreshes the list. Check states are kept on the Device objects, so they
 * survive row recycling.
 */
package com.belberex.hp.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.view.BitmapHelper;
import com.belberex.hp.view.SwipeListView;
import com.belberex.hp.view.dialog.HttpDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSimpleListAdapter extends BaseAdapter {

    private List<Device> list;
    private Activity context;
    private SwipeListView currLV;
    /**
     * Read once from the list view in the constructor; a later change to the right view's width is
     * not picked up.
     */
    private int mRightWidth = 0;
    /**
     * Built once when the adapter is created and used to decide how each icon is loaded.
     */
    private List<String> defaultIconList = O2obUtil.getDeviceDefaultIcon();//默认设备图标

    /**
     * Read at bind time, so changing it has an effect only after the list is refreshed.
     */
    public boolean openLeftCheckBoxBtn = false;//控制左面checkbox是否显示
    LayoutInflater mInflater = null;


    public DeviceSimpleListAdapter(SwipeListView currLV,List<Device> list,Activity context) {
        super();
        this.currLV = currLV;
        this.list = list;
        this.mRightWidth = currLV.getRightViewWidth();
        this.context = context ;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size() ;
    }

    @Override
    public Object getItem(int i) {
        // Always returns null, so callers have to read devices from the list they supplied.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static class ViewHolder {
        CheckBox checkBox = null;
        TextView name = null;
        ImageView icon = null;
        LinearLayout item_left;
        RelativeLayout item_right;

        ViewHolder(View view){
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            this.name = (TextView) view.findViewById(R.id.mEquipment_Name);
            this.icon = (ImageView) view.findViewById(R.id.mEquipment_Icon);
            this.item_left = (LinearLayout) view.findViewById(R.id.equi_list_item_left);
            this.item_right = (RelativeLayout) view.findViewById(R.id.equi_list_item_right);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // With an empty list getCount is 0, so this branch returns no view.
        if(list.size() == 0){
            convertView = null;
        }else{
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.equipmentmanagement_main_list_element, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if(openLeftCheckBoxBtn){
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }else{
                viewHolder.checkBox.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            viewHolder.item_left.setLayoutParams(lp1);

            // The right delete panel is given the width that the swipe list reported for its right
            // view.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            viewHolder.item_right.setLayoutParams(lp2);
            viewHolder.name.setText(list.get(position).getDeviceName());

            final String imgName = list.get(position).getDeviceIcon();
            // The delete captures the position bound at this time and uses it once the dialog is
            // confirmed.
            viewHolder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("title", context.getString(R.string.message_dialog_system_alert));
                    map.put("content", context.getString(R.string.message_dialog_suredelete_facility));
                    DialogUtil.showMessageDialog(context, map, true, new GeneralCallback() {
                        @Override
                        public void getReturn(boolean result) {
                            if(result){
                                deleteItem(position);
                            }
                        }
                    });

                }

            });

            // The listener is replaced before setChecked below; otherwise the check change made by
            // setChecked would fire the old listener and write to the device this row showed
            // before.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    list.get(position).setCheckCheckBox(isChecked);
                }
            });
            // A recycled row keeps the last check state shown; it must show this device's.
            viewHolder.checkBox.setChecked(list.get(position).getIsCheckCheckBox());

            // Names in the default icon list are drawable resource names. Any other name is loaded
            // as a cached bitmap, falling back to the default device drawable when no bitmap is
            // found.
            // A recycled row may still hold the other kind of icon, so that one is cleared.
            if(defaultIconList.contains(imgName)){
                viewHolder.icon.setImageDrawable(null);
                // getResId returns 0 for a name with no matching drawable, which leaves the
                // background empty.
                viewHolder.icon.setBackgroundResource(getResId(list.get(position).getDeviceIcon()));
            }else{
                viewHolder.icon.setBackgroundResource(0);
                Bitmap bitmap = O2obApplication.getInstance().getIconBitmap(context, imgName);
                if (bitmap == null) {
                    viewHolder.icon.setImageBitmap(BitmapHelper.drawable2Bitmap(O2obUtil.getDefaultDeviceDrawable(O2obApplication.getInstance())));
                }else{
                    viewHolder.icon.setImageBitmap(bitmap);
                }
            }

        }
        return convertView;
    }

    private void deleteItem(final int position) {
        DeleteDeviceAsynctask deleteDeviceAsyctask = new DeleteDeviceAsynctask();
        // The position is boxed into the AsyncTask's Integer parameter array.
        deleteDeviceAsyctask.execute(new Integer[]{position});
    }

    private class DeleteDeviceAsynctask extends AsyncTask<Integer, Integer, Integer>{

        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        HttpDialog mHttpDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHttpDialog = new HttpDialog(context).setMessage(context.getString(R.string.equipment_manager_delete_device));
            mHttpDialog.setCancelable(false);
            mHttpDialog.showDialog();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try{
                int position = params[0];
                // The device is removed from the local database and its push alias is dropped
                // only after deleteFriends reports success; otherwise nothing changes locally.
                // The position is handed back so that onPostExecute removes the list entry on the
                // UI thread, where the list view reads the list.
                boolean isSuccess = OpenFireManager.deleteFriends(list.get(position).getDeviceId());
                if(isSuccess){
                    DeviceService.getInstance().deletedevice(list.get(position).getId().longValue());
                    O2obApplication.getmPushAgent().removeAlias(list.get(position).getDeviceId(), list.get(position).getDeviceId());
                    return position;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(result != null){
                // intValue() selects remove(int), which removes by index, instead of
                // remove(Object), which would look for an equal Integer.
                list.remove(result.intValue());
            }
            // Swiped rows are collapsed and the list is refreshed even when nothing was removed.
            currLV.hiddenAllItem();
            notifyDataSetChanged();
            if(mHttpDialog != null && mHttpDialog.isShowing()){
                mHttpDialog.dismiss();
                mHttpDialog = null;
            }
        }
    }

    /**
     * Stores the given list by reference instead of copying it, so later changes the caller makes
     * to it show up on the next refresh.
     */
    public void setData(List<Device> deviceList){
        this.list = deviceList;
        notifyDataSetChanged();
    }

    /**
     * 获得资源图片的id
     */
    private int getResId(String resName) {
        // getIdentifier looks the name up among drawables in this app's package and returns 0 when
        // there is no match.
        ApplicationInfo appInfo = context.getApplicationInfo();
        return context.getResources().getIdentifier(resName, "drawable", appInfo.packageName);
    }

}
