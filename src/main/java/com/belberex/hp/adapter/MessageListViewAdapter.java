/*
 * Binds Message records into swipeable rows that show an unread marker, a bracketed title, a date,
 * details and a checkbox that appears only while openLeftCheckBoxBtn is set. Tapping a row's right
 * view sends a delete request to the server and, at once, removes the message from the local store
 * and from the shared list. When the request returns, the callback hides swiped rows, rebinds,
 * resizes the ListView to the sum of its row heights, and asks the activity to reload when fewer
 * than 11 messages remain.
 */
package com.belberex.hp.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.model.Message;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpAsyncTaskRequest;
import com.belberex.hp.view.SwipeListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageListViewAdapter extends BaseAdapter {

    private static final String TAG = "MessageListViewAdapter";
    /**
     * Read on every bind, so a change shows only after the rows are bound again, for example after
     * notifyDataSetChanged.
     */
    public boolean openLeftCheckBoxBtn;
    /**
     * The caller's list is held by reference, so removals made here change the activity's list,
     * and the activity's changes show after a rebind.
     */
    private List<Message> list;
    private LayoutInflater mInflater;
    private ServiceMessageActivity mActivity;
    private int mRightWidth = 0;
    private ListView currListView;


    public MessageListViewAdapter(ListView currListView, List<Message> list, ServiceMessageActivity activity) {
        this.list = list;
        this.mActivity = activity;
        this.currListView = currListView;
        // The right width is read once here. Rows keep this value even if the list's swipe width
        // changes later. A list that does not swipe keeps 0, so its rows show no right view.
        if (currListView instanceof SwipeListView) {
            mRightWidth = ((SwipeListView) currListView).getRightViewWidth();
        }
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows read from list directly, so getItem returns null for every position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // An empty list yields a null view rather than an inflated row.
        if (list.size() == 0) {
            view = null;
        } else {
            final ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so inflation and view lookups happen
            // once per row view.
            if (view == null) {
                view = mInflater.inflate(R.layout.information_list_element, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // 左视图占满, 右视图使用侧滑宽度
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(lp1);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(lp2);

            // "0" marks an unread message; any other value, null included, hides the marker but
            // keeps its space because INVISIBLE is used.
            if ("0".equals(list.get(i).getMsg_read())) {
                holder.prompt.setVisibility(View.VISIBLE);
            } else {
                holder.prompt.setVisibility(View.INVISIBLE);
            }
            holder.title.setText("[ " + list.get(i).getMsg_name() + " ]");
            holder.date.setText(list.get(i).getMsg_full_date());
            holder.details.setText(list.get(i).getMsg_details());

            if (openLeftCheckBoxBtn) {
                holder.checkbox_message.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox_message.setVisibility(View.GONE);
            }

            // Both states are set explicitly because a recycled row still carries the checked
            // state of the message it showed before.
            if (list.get(i).getMsgIsCheck()) {
                holder.checkbox_message.setChecked(true);
            } else {
                holder.checkbox_message.setChecked(false);
            }

            //为Item右视图添加 点击事件
            // The row's message is kept, since its index moves once a message is removed and the
            // rows are bound again only in the request callback.
            final Message message = list.get(i);
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The server request only starts here; the local delete and the list removal
                    // run at once, whatever the server answers, and the rows refresh only in the
                    // request callback.
                    deleteMessage(message.getMsg_id());
                    MessageService.getInstance().deleteMessage(message);
                    list.remove(message);
                }
            });
        }
        return view;
    }

    //删除消息
    private void deleteMessage(String id_list) {
        // The server takes the ids under "ids"; this adapter always passes a single message id.
        Map<String, String> deleteParam = new HashMap<>();
        deleteParam.put("ids", id_list);
        HttpAsyncTaskRequest.execute(mActivity, ApiConfig.getInstance().getBaseUrl() + "pushmessage?method=delete", deleteParam, mActivity.getString(R.string.message_delete_msg), true, new GeneralCallback() {
            @Override
            public void getReturn(String result) {
                try {
                    Log.e(TAG, result);
                    JSONObject jobj = new JSONObject(result);
                    // optInt yields 0 when statusCode is absent, so a reply without that key is
                    // logged as a success.
                    int statusCode = jobj.optInt("statusCode");
                    if (statusCode == 0) {
                        Log.e(TAG, "删除成功");
                    } else {
                        Log.e(TAG, "删除失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the rows are refreshed even when the reply cannot be
                    // parsed.
                    if (currListView instanceof SwipeListView) {
                        ((SwipeListView) currListView).hiddenAllItem();
                    }
                    notifyDataSetChanged();
                    // Run after notifyDataSetChanged so the height is measured from the rows that
                    // remain.
                    setListViewHeight(currListView);
                    // With 10 messages left after a removal, 10 < 11 and the activity reloads its
                    // messages.
                    if (list.size() < 11) {
                        mActivity.reloadMessages();
                    }
                }
            }
        });

    }

    /**
     * Caches the child views of one row so rebinding needs no findViewById calls.
     */
    private static class ViewHolder {
        public ImageView prompt;
        public TextView title;
        public TextView date;
        public TextView details;
        public RelativeLayout item_right;
        public RelativeLayout item_left;
        public CheckBox checkbox_message;

        ViewHolder(View view) {
            prompt = (ImageView) view.findViewById(R.id.img_message_prompt);
            title = (TextView) view.findViewById(R.id.formmationlistenelent_mTxt_service_title);
            date = (TextView) view.findViewById(R.id.mTxt_service_date);
            details = (TextView) view.findViewById(R.id.mTxt_service_content);
            item_right = (RelativeLayout) view.findViewById(R.id.information_listenelent_item_right);
            item_left = (RelativeLayout) view.findViewById(R.id.information_listenelent_item_left);
            checkbox_message = (CheckBox) view.findViewById(R.id.checkbox_message);
        }
    }

    /**
     * 设置listview的高度,当有数据变化时就会传入listview,改变高度
     * 根据单条item高度*listdata数目往listview传入listview最新高度
     */
    public static int setListViewHeight(final ListView listView) {
        // Static and driven by the list's own adapter, so it works for any ListView that has one.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return 0;
        }

        int totalHeight = 0;
        int itemCount = listAdapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            // Each row is built fresh with no convert view and measured with unspecified size on
            // both axes, so its height is its natural content height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // 取得listView的布局参数
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int totalitem = listAdapter.getCount();
        // Dividers sit only between rows: three rows of 100 px with a 2 px divider give 300 + 2 ×
        // 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (totalitem - 1));
        // The cast requires the list's parent to supply MarginLayoutParams; otherwise a
        // ClassCastException is thrown. The margins are then cleared to zero.
        ViewGroup.MarginLayoutParams mmParams = (ViewGroup.MarginLayoutParams) params;
        mmParams.setMargins(0, 0, 0, 0);
        // 设置listView的布局参数
        listView.setLayoutParams(params);
        return params.height;
    }

}
