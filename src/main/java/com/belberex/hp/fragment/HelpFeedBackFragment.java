/*
 * Collects free-text feedback on a two-page flipper, sends it to the server as a GET request and
 * shows the outcome on the second page. A submit click checks the text, builds the URL and runs
 * SubmitFeedBackInfoAsyncTask. That task shows a blocking dialog, fetches and parses the reply off
 * the main thread, and turns its statusCode into a message for the handler. The handler fills in
 * the result page and sets submit_resultCode, which the back button reads to choose between
 * returning to the form and closing the activity.
 */
package com.belberex.hp.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberex.hp.R;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpConnect;
import com.belberex.hp.view.dialog.HttpDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFeedBackFragment extends BaseFragment implements View.OnClickListener {

    private View mBtn_Back;
    private TextView mTxt_Title;
    private EditText mtxt_problems_suggestions;
    private Button mBtn_submit_content;
    private TextView mtxt_prompt_info;
    private ViewFlipper mFlipper;
    private TextView mTxt_feedResult;
    private View view;
    /**
     * These are the what codes the handler switches on; onPostExecute maps a raw statusCode of 0
     * to SUBMIT_SUCCESS and 1 to SUBMIT_FAILURE.
     */
    private final int SUBMIT_SUCCESS = 1;
    private final int SUBMIT_FAILURE = 2;
    /**
     * Set to 1 only after a failed submit, so the next back press returns to the form with the
     * text kept; 0 means back closes the activity.
     */
    private int submit_resultCode = 0;
    private ImageView imageView1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView searches this view, so the layout must be inflated first, and bindEvent then
        // uses the widgets initView found.
        view = inflater.inflate(R.layout.help_list, container, false);
        initView();
        bindEvent();
        initData();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_button_left:
                // After a failure, back shows page 0 again and resets the flag, so a second back
                // press finishes the activity.
                if (submit_resultCode == 1) {
                    submit_resultCode = 0;
                    mFlipper.setDisplayedChild(0);
                    break;
                }
                getActivity().finish();// 退出当前屏幕
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            /**提交反馈信息*/
            case R.id.mBtn_submit_content:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 提交反馈信息
     */
    private void submit() {
        String content = mtxt_problems_suggestions.getText().toString();
        // Text made only of whitespace counts as empty: an alert is shown, nothing is sent, and
        // the dialog callback does nothing.
        if (content.trim().equals("")) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", getResources().getString(R.string.message_dialog_system_alert));
            map.put("content", getResources().getString(R.string.feedback_cannote_empty));
            DialogUtil.showMessageDialog(getActivity(),
                    map, false, new GeneralCallback() {

                        @Override
                        public void getReturn(boolean isResult) {

                        }
                    });
            return;
        }

        // When Configuration reports no network connection, the method returns without a request
        // or any message.
        if (Configuration.isConnectNetwork(getActivity())) {
            // The single-argument URLEncoder.encode uses the platform default charset; the user
            // name and auth parameters are appended without further encoding here.
            String pUrl = ApiConfig.getInstance().getBaseUrl() + "user?method=feedBack&username="
                    + Configuration.getO2OBUser().getUsername()
                    + "&message=" + URLEncoder.encode(content)
                    + O2obUtil.getAuthParam();

            new SubmitFeedBackInfoAsyncTask(getActivity(), pUrl).execute();
        }
    }

    @Override
    public void initView() {
        mFlipper = (ViewFlipper) view.findViewById(R.id.mFlipper_function_help_feedback);
        mtxt_prompt_info = (TextView) view.findViewById(R.id.mtxt_prompt_info);
        mBtn_submit_content = (Button) view.findViewById(R.id.mBtn_submit_content);
        mtxt_problems_suggestions = (EditText) view.findViewById(R.id.mtxt_problems_suggestions);
        mTxt_feedResult = (TextView) view.findViewById(R.id.mtxt_feedResult);
        imageView1 = (ImageView) view.findViewById(R.id.imageView1);

        mBtn_Back = view.findViewById(R.id.common_title_button_left);
        mBtn_Back.setVisibility(View.VISIBLE);
        mTxt_Title = (TextView) view.findViewById(R.id.common_title_name);
        mTxt_Title.setText(getString(R.string.feedback_and_help));
        // help_list also holds FeedbackFragment's fields, which this screen does not use
        for (int id : new int[]{R.id.ed_main, R.id.ed_bottom, R.id.tv_faq}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
    }

    @Override
    public void bindEvent() {
        mBtn_submit_content.setOnClickListener(this);
        mBtn_Back.setOnClickListener(this);
        mtxt_problems_suggestions.addTextChangedListener(mTextWatcher);
    }

    /**
     * Updates the remaining-character prompt on every edit; onTextChanged stores the new text,
     * which afterTextChanged then measures.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String msgInfo = getString(R.string.feedback_can_input);
            String msgInfo2 = getString(R.string.chars);
            // Counts down from 200: with 150 characters typed, the prompt reads the can-input
            // text, then 50, then the chars text.
            mtxt_prompt_info.setText(new StringBuilder().append(msgInfo).append(200 - temp.length()).append(msgInfo2).toString());
        }
    };

    /**
     * Built with the no-argument constructor, it runs handleMessage on the Looper of the thread
     * that created the fragment; what values matching neither case change nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBMIT_SUCCESS:
                    submit_resultCode = 0;
                    // A success clears the typed text and the flag, so back from the result page
                    // finishes the activity.
                    mtxt_problems_suggestions.setText("");
                    mTxt_feedResult.setText(getResources().getString(R.string.feed_result_success));
                    mFlipper.setDisplayedChild(1);
                    break;
                case SUBMIT_FAILURE:
                    submit_resultCode = 1;
                    mTxt_feedResult.setText(getResources().getString(R.string.feed_result_failure));
                    mFlipper.setDisplayedChild(1);
                    imageView1.setImageResource(R.drawable.feedback_failure);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Takes its URL from the constructor and is started with no execute parameters; the server
     * reply becomes an Integer status for onPostExecute.
     */
    class SubmitFeedBackInfoAsyncTask extends
            AsyncTask<Context, String, Integer> {

        private String url;
        private HttpDialog dialog;
        private Context context;

        public SubmitFeedBackInfoAsyncTask(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new HttpDialog(getActivity()).setMessage(getString(R.string.message_dialog_submit_feedback));
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it when
            // the request ends.
            dialog.setCancelable(false);
            dialog.showDialog();
        }

        @Override
        protected Integer doInBackground(Context... params) {
            String result = HttpConnect.doGet(url);
            JSONObject json = null;
            try {
                // A reply that is not valid JSON leaves json null and counts as failure (1), and a
                // JSON reply without statusCode also yields 1.
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) {
                return 1;
            }
            return json.optInt("statusCode", 1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            Message message = new Message();
            // Codes other than 0 and 1 pass through unchanged; for example, a statusCode of 2
            // equals SUBMIT_FAILURE and shows the failure page, while 3 matches no case and leaves
            // the form showing.
            message.what = result;
            if (result == 0) {
                message.what = SUBMIT_SUCCESS;
            } else if (result == 1) {
                message.what = SUBMIT_FAILURE;
            }
            handler.sendMessage(message);
        }
    }

    @Override
    public void initData() {
    }
}
