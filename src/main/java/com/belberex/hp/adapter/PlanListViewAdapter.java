package com.belberex.hp.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.view.SwipeListView;
import com.belberex.hp.view.dialog.NumInputDialog;
import com.belberex.hp.view.dialog.TimeInputDialog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed plan rows of the room's sliding menu. A row shows time, amount and an on/off switch; an
 * expanded row (isDetail) also offers time and amount editors and a save button; a row in edit
 * mode (isEdit, set by a long press) or swiped left shows its delete button. Only an online device
 * can be changed. Every saved change is stored through PuPlanService and sent to the device:
 * command 23 adds a plan, 13 changes one and 25 deletes one (replies 61/53/63).
 */
public class PlanListViewAdapter extends BaseAdapter {

    private List<Puplan> list;
    private SwipeListView currListView;
    private RoomDetailActivity mActivity;
    private boolean isOnLine;
    private LayoutInflater mInflater;
    private int mRightWidth = 0;

    public PlanListViewAdapter(SwipeListView currListView, List<Puplan> list, RoomDetailActivity activity, boolean isOnLine) {
        this.currListView = currListView;
        this.list = list;
        this.mActivity = activity;
        this.isOnLine = isOnLine;
        this.mInflater = LayoutInflater.from(activity);
        this.mRightWidth = currListView.getRightViewWidth();
        if (isOnLine) {
            currListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    PlanListViewAdapter.this.list.get(position).setIsEdit(true);
                    refreshListView();
                    return true;
                }
            });
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static class ViewHolder {
        TextView time, amount, editTime, editAmount, save;
        CheckBox opened;
        View detail, item_right;

        ViewHolder(View view) {
            time = (TextView) view.findViewById(R.id.plan_item_time);
            amount = (TextView) view.findViewById(R.id.plan_item_amount);
            opened = (CheckBox) view.findViewById(R.id.plan_item_opened);
            detail = view.findViewById(R.id.plan_item_detail);
            editTime = (TextView) view.findViewById(R.id.plan_item_edit_time);
            editAmount = (TextView) view.findViewById(R.id.plan_item_edit_amount);
            save = (TextView) view.findViewById(R.id.plan_item_save);
            item_right = view.findViewById(R.id.plan_item_right);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.plan_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Puplan plan = list.get(position);
        holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        holder.time.setText(plan.getTime());
        holder.amount.setText(plan.getFeedAmount() + mActivity.getString(R.string.feed_unit));

        // The listener is detached while the state is set, so binding sends nothing.
        holder.opened.setOnCheckedChangeListener(null);
        holder.opened.setChecked(Integer.valueOf(1).equals(plan.getIsOpened()));
        holder.opened.setEnabled(isOnLine);
        holder.opened.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                plan.setIsOpened(isChecked ? 1 : 0);
                // A plan not saved yet only keeps the flag until its save.
                if (plan.getId() != null) {
                    savePlan(plan);
                }
            }
        });

        holder.detail.setVisibility(isOnLine && plan.getIsDetail() ? View.VISIBLE : View.GONE);
        holder.editTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeInputDialog(plan);
            }
        });
        holder.editAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumInputDialog(plan);
            }
        });
        holder.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlan(plan);
                plan.setIsDetail(false);
                refreshListView();
            }
        });
        holder.item_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePlan(position);
            }
        });
        // A row in edit mode shows its delete button as if swiped open.
        convertView.scrollTo(isOnLine && plan.getIsEdit() ? mRightWidth : 0, 0);
        return convertView;
    }

    /**
     * The dialog edits "hhmm"; the plan keeps "hh:mm".
     */
    private void showTimeInputDialog(final Puplan plan) {
        final TimeInputDialog dialog = new TimeInputDialog(mActivity, plan.getTime().replace(":", ""), R.style.MyDialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String time = dialog.getTime();
                plan.setTime(time.substring(0, 2) + ":" + time.substring(2));
                refreshListView();
            }
        });
        dialog.show();
    }

    private void showNumInputDialog(final Puplan plan) {
        final NumInputDialog dialog = new NumInputDialog(mActivity, "feedNum", String.valueOf(plan.getFeedAmount()), R.style.MyDialog);
        dialog.setOnOkButtonListener(new NumInputDialog.OnOkButtonListener() {
            @Override
            public void OnClick() {
                plan.setFeedAmount(Integer.parseInt(dialog.getNum()));
                refreshListView();
            }
        });
        dialog.show();
    }

    /**
     * A plan without a database id is new: it is inserted and added on the device (23); otherwise
     * it is updated and changed on the device (13).
     */
    private void savePlan(Puplan plan) {
        boolean isNew = plan.getId() == null;
        PuPlanService.getInstance().savePuPlan(plan);
        sendPlanCommand(isNew ? Constant.TYPE_ADD_FEED_PLAN : Constant.TYPE_SET_FEED_PLAN, isNew ? "newPlan" : "updatePlan", plan);
    }

    private void deletePlan(int position) {
        Puplan plan = list.remove(position);
        // A plan never saved exists only in this list.
        if (plan.getId() != null) {
            PuPlanService.getInstance().deletePuplan(plan);
            sendPlanCommand(Constant.TYPE_DEL_FEED_PLAN, "deletePlan", plan);
        }
        currListView.hiddenAllItem();
        refreshListView();
    }

    /**
     * Sends {key: [plan], deviceIdentifer} to the plan's device, the plan in the form of
     * PuPlanService.listConvertToJsonArrray.
     */
    private void sendPlanCommand(byte type, String key, Puplan plan) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(key, PuPlanService.listConvertToJsonArrray(Collections.singletonList(plan)));
            jobj.put("deviceIdentifer", plan.getDeviceIdentifer());
            OpenFireManager.sendMsg(plan.getPuId(), ConnecMethod.packageCommand(type, jobj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Added to the list only; it is saved when its save button is pressed.
     */
    public void addItem(Puplan plan) {
        list.add(plan);
        refreshListView();
    }

    /**
     * Redraws the rows and grows or shrinks the list to fit them, since it sits in a ScrollView.
     */
    public void refreshListView() {
        notifyDataSetChanged();
        currListView.setMaxHeight(setListViewHeight(currListView));
    }

    public static int setListViewHeight(ListView listView) {
        return MessageListViewAdapter.setListViewHeight(listView);
    }
}
