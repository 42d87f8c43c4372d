/*
 * Shows one pushed message, whose content and time come from the hosting activity's intent extras,
 * and reports it as read to the server. The back button starts ServiceMessageActivity with the
 * full message list for username loaded from MessageService, then finishes the current activity.
 * The read request only logs its outcome and leaves the screen unchanged.
 */
package com.belberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpAsyncTaskRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageDetailFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private static final String TAG = "MessageDetailFragment";
    private ImageView mImg_Back;
    private TextView mTxt_mess,mTxt_date,mImg_Title;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_message_content,container,false);
        initView();
        bindEvent();
        initData();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.common_title_button_left:
                //返回
                goback();
                break;
        }
    }

    @Override
    public void initView() {
        mImg_Back = (ImageView) view.findViewById(R.id.common_title_button_left);
        mImg_Title = (TextView) view.findViewById(R.id.common_title_name);
        mTxt_mess = (TextView) view.findViewById(R.id.txt_message_content);
        mTxt_date = (TextView) view.findViewById(R.id.txt_message_time);
    }

    @Override
    public void bindEvent() {
        mImg_Back.setOnClickListener(this);
    }

    /**
     * 返回
     */
    private void goback(){
        // Reusing the activity's own intent means the content, time and msgId extras travel along
        // with the new message list.
        Intent mIntent = getActivity().getIntent();
        mIntent.setClass(getActivity(),ServiceMessageActivity.class);
        Bundle mBundle = new Bundle();
        // putSerializable needs a Serializable, so the list returned by loadAllMessage is cast
        // before it is stored under "message".
        mBundle.putSerializable("message",(Serializable) MessageService.getInstance().loadAllMessage(username));
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
        getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        // Finishing after startActivity removes this detail screen, so back from the list does not
        // return here.
        getActivity().finish();
    }

    @Override
    public void initData() {
        mImg_Title.setText(R.string.common_title_name0);
        // All three values are read from the activity intent rather than from fragment arguments;
        // a missing extra gives null.
        String content = getActivity().getIntent().getStringExtra("content");
        String time = getActivity().getIntent().getStringExtra("time");
        String msgId = getActivity().getIntent().getStringExtra("msgId");
        mTxt_mess.setText(content);
        mTxt_date.setText(time);
        readMessage(msgId);
    }

    /**
     * 阅读消息
     * @param ids 消息id
     */
    private void readMessage(String ids){
        // The id goes to the server under "ids", and the reply arrives in the callback below.
        Map<String ,String> map = new HashMap<String ,String>();
        map.put("ids",ids);
        HttpAsyncTaskRequest.execute(getActivity(),ApiConfig.getInstance().getBaseUrl() + "pushmessage?method=read", map, new GeneralCallback() {
            @Override
            public void getReturn(String result) {
                try {
                    Log.e(TAG,result);
                    JSONObject jobj = new JSONObject(result);
                    // optInt defaults to 0, so a reply without statusCode is logged as a
                    // successful read.
                    int statusCode = jobj.optInt("statusCode");
                    if (statusCode ==0)
                        Log.e(TAG,"阅读成功");
                    else
                        Log.e(TAG,"阅读失败");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
