/*
 * Shows a feedback form whose submit action in the title bar checks the description and an email
 * contact, then sends both to the server's feedback method and shows a toast with the outcome.
 * onCreateView inflates the help_list layout and then runs initViews, bindListeners and initExtra
 * in that order, because the later steps use the views that initViews finds. A text watcher on the
 * description reverts any edit that makes the whole text fail a character pattern. An FAQ link
 * replaces this form with FaqFragment and puts the change on the back stack.
 */
package com.belberex.hp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.belberex.hp.R;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.util.DialogManager;
import com.belberex.hp.util.CheckUtil;
import com.belberex.hp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @类说明 帮助与反馈
 */

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

	private TextView titleText;// 标题Text
	private TextView rightText;// 右侧导航文字text
	private View backButton;// 后退按钮

	private EditText contentInput;// 问题详细描述
	private EditText contactInput;// 联系方式描述

	private View rootView;

	private final int firstIndex = 1;
	private final int secondIndex = 2;

	public boolean isSwipeBackEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.help_list, container, false);
		initViews();
		bindListeners();
		initExtra();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// These three ids are the ones bindListeners registers. The title back button closes the
		// whole activity rather than popping a fragment.
		switch (v.getId()) {
		case R.id.common_title_button_left:
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.common_title_text_right:
			submitFeedback();
			break;
		case R.id.tv_faq:
			showFaq();
			break;
		}
	}

	private void showFaq() {

		FaqFragment faqFragment = new FaqFragment();
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		// A framework transaction takes animators, not the view animations in R.anim: its own
		// open transition is used.
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.fragment_container, faqFragment);
		// Adding the change to the back stack lets a back press return to this form instead of
		// leaving it.
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * @函数名 submitFeedback
	 * @功能描述 提交反馈意见
	 */
	private void submitFeedback() {
		// Both fields are trimmed, so input made only of spaces counts as empty in the checks
		// below.
		String content = contentInput.getText().toString().trim();
		String contactInfo = contactInput.getText().toString().trim();
		// Joins the description and the contact into one message text; the contact is also sent
		// again as its own parameter.
		String message = "返回内容:" + content + "\\n\\n联系方式:" + contactInfo;
		// The checks run in order: description, then contact, then email format. Only the first
		// failure is shown as an alert, and no request is sent until all three pass.
		if (TextUtils.isEmpty(content)) {

			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("title",
					getResources().getString(R.string.message_dialog_system_alert));
			parameter.put("content",
					getResources().getString(R.string.feedback_cannote_empty));
			DialogManager.showConfirmDialog(getActivity(), parameter, false, null);

		} else if (TextUtils.isEmpty(contactInfo)) {

			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("title",
					getResources().getString(R.string.message_dialog_system_alert));
			parameter.put("content",
					getResources().getString(R.string.mail_not_null));
			DialogManager.showConfirmDialog(getActivity(), parameter, false, null);

		} else if (!CheckUtil.isEmail(contactInfo)) {
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("title",
					getResources().getString(R.string.message_dialog_system_alert));
			parameter.put("content",
					getResources().getString(R.string.email_format_error));
			DialogManager.showConfirmDialog(getActivity(), parameter, false, null);
		} else {

			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the request starts, using the description field's window
			// token.
			inputManager.hideSoftInputFromWindow(contentInput.getWindowToken(),
					0);

			Map<String, String> requestParam = new HashMap<String, String>();
			requestParam.put("contactInfo", contactInfo);
			requestParam.put("message", message);
			HttpRequester.request(
					"user?method=feedBack", requestParam,
					new HttpCallback(getActivity(), getActivity().getString(R.string.message_dialog_submit_feedback)) {

						@Override
						public void onSuccess(JSONObject jsonObject) {
							// Clearing the description also runs the text watcher with an empty
							// text, which resets its last accepted text to empty.
							contentInput.setText("");
							contactInput.setText("");
							ToastUtils.show(getString(R.string.feed_result_success));
						}

						@Override
						public void onError(VolleyError volleyError) {
							// On failure both fields keep their text, so the same feedback can be
							// sent again.
							ToastUtils.show(getString(R.string.feed_result_failure));
							volleyError.printStackTrace();
						}

					});

		}
	}

	/**
	 * @函数名 initViews
	 * @功能描述 初始化各控件
	 */
	public void initViews() {
		rightText = (TextView) rootView.findViewById(R.id.common_title_text_right);
		rightText.setText(getString(R.string.feedback_commit));
		contentInput = (EditText) rootView.findViewById(R.id.ed_main);
		contactInput = (EditText) rootView.findViewById(R.id.ed_bottom);

		backButton = rootView.findViewById(R.id.common_title_button_left);
		titleText = (TextView) rootView.findViewById(R.id.common_title_name);
		titleText.setText(getString(R.string.feedback_title));

		backButton.setVisibility(View.VISIBLE);
		rightText.setVisibility(View.VISIBLE);
		// help_list also holds HelpFeedBackFragment's fields, which this screen does not use
		for (int id : new int[]{R.id.mtxt_problems_suggestions, R.id.mtxt_prompt_info, R.id.mBtn_submit_content}) {
			rootView.findViewById(id).setVisibility(View.GONE);
		}
	}

	/**
	 * @函数名 bindListeners
	 * @功能描述 为各控件绑定响应监听器
	 */
	public void bindListeners() {
		rightText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// 过滤非法字符
		contentInput.addTextChangedListener(textWatcher);
		rootView.findViewById(R.id.tv_faq).setOnClickListener(this);
	}

	public void initExtra() {
	}

	/**
	 * Keeps the description matching the pattern in filterInput. lastValidText holds the most
	 * recent full text that matched, and any change that fails is replaced by it.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		private String lastValidText = "";
		private String currentText = "";

		private String filterInput(String textToFilter) {
			// The pattern needs at least one character and must match the whole text. An empty
			// text therefore never matches, and the previous accepted text is returned.
			String inputFormat = "[\\u4e00-\\u9fa5A-Z0-9a-z-/:;()$&@>,?!#%*_<\\\\^、“”+-= 。￥]+";
			Pattern pattern = Pattern.compile(inputFormat);
			Matcher matcher = pattern.matcher(textToFilter);
			if (matcher.matches()) {
				lastValidText = textToFilter;
				return lastValidText;
			}
			return lastValidText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			currentText = contentInput.getText().toString();
			String filteredText = filterInput(currentText);

			// Example: with "ab" accepted, deleting both characters gives an empty text that fails
			// the pattern and filters back to "ab". This branch accepts the empty text instead, so
			// the field can be cleared.
			if (!currentText.equals(filteredText)
					&& "".equals(currentText)) {
				lastValidText = currentText;
				// setText calls this watcher again, but the text now equals its filtered form, so
				// neither branch runs a second time.
				contentInput.setText(currentText);
			} else if (!"".equals(currentText)
					&& !currentText.equals(filteredText)) {
				// Example: with "ab" accepted, typing a character outside the pattern gives a
				// failing text, so the field is set back to "ab".
				contentInput.setText(filteredText);
			}

			// The cursor is moved to the end after every change, including reverts, so typing
			// continues after the kept text.
			contentInput.setSelection(contentInput.length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
