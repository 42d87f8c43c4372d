/*
 * Shows a food-amount picker with three tappable rows for low, normal and high intake. Each row,
 * when tapped, highlights itself, swaps in a matching description message and records 0, 1 or 2 in
 * callBack.resultCode. Either constructor inflates the layout and wires the rows through
 * setListener; the three-argument one also fills in the title and message and adds a confirm
 * button with no listener. The button setters route clicks to mSelectListener with the listener
 * kept on the tag, and showDialog centers the window and sets it to two thirds of the display
 * width.
 */
package com.belberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;

public class RecommendPlanDialog extends BaseDialog {

	private Button confirm, cancle;
	private View view;
	private TextView dialog_message, dialog_title;
	private Activity activity;

	public RecommendPlanDialog(Activity activity) {
		super(activity);
		callBack = new SelectCallBack();
		this.activity = activity;

		// Uses the inflater inherited from BaseDialog; the layout must contain the three rows
		// setListener looks up, since it sets listeners on them without checks.
		view = inflater.inflate(R.layout.layout_dialog_tjjh, null);
		setContentView(view);
		setListener();
	}

	/**
	 * 带标题和内容的对话框
	 * 
	 * @param activity
	 * @param title
	 * @param msg
	 */
	public RecommendPlanDialog(Activity activity, String title, String msg) {
		super(activity);
		callBack = new SelectCallBack();
		this.activity = activity;

		view = inflater.inflate(R.layout.layout_dialog_tjjh, null);
		setContentView(view);
		// Title and message are filled in before the rows are wired; a later row tap replaces this
		// message with that row's description, since both write layout_tjjh_dialog_message.
		setTitle(title);
		setMessage(msg);
		// A null listener resolves to the OnSelectTypeDialogClickListener overload, the only
		// String form here; the button is still shown and routed to mSelectListener, with a null
		// tag.
		setPositiveButton(activity.getString(R.string.message_dialog_confirm),
				null);
		setListener();
	}

	/**
	 * All three rows share the same handling: the clicked view's id goes to changeView, which
	 * decides what to highlight.
	 */
	private void setListener() {
		View mLinear_shuihuo = view.findViewById(R.id.mLinear_shuihuo);
		View mLinear_zhengchang = view.findViewById(R.id.mLinear_zhengchang);
		View mLinear_chichang = view.findViewById(R.id.mLinear_chichang);

		mLinear_shuihuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v.getId());
			}
		});

		mLinear_zhengchang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v.getId());
			}
		});

		mLinear_chichang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(v.getId());
			}
		});
	}

	/**
	 * First resets all three icons to their normal images and all three labels to text_color, so
	 * only the newly tapped row ends up highlighted; for example, tapping normal after low clears
	 * low's pressed icon before middle's is set.
	 */
	private void changeView(int id) {
		((ImageView) view.findViewById(R.id.mImg_food_aoumt_low))
				.setImageResource(R.drawable.food_aoumt_low_normal);
		((ImageView) view.findViewById(R.id.mImg_food_aoumt_middle))
				.setImageResource(R.drawable.food_aoumt_middle_normal);
		((ImageView) view.findViewById(R.id.mImg_food_aoumt_high))
				.setImageResource(R.drawable.food_aoumt_high_normal);
		((TextView) view.findViewById(R.id.mTxt_food_aoumt_low))
				.setTextColor(activity.getResources()
						.getColor(R.color.text_color));
		((TextView) view.findViewById(R.id.mTxt_food_aoumt_middle))
				.setTextColor(activity.getResources()
						.getColor(R.color.text_color));
		((TextView) view.findViewById(R.id.mTxt_food_aoumt_high))
				.setTextColor(activity.getResources()
						.getColor(R.color.text_color));

		// Case labels are the row ids wired in setListener; any other id leaves every row reset
		// and resultCode unchanged.
		switch (id) {
		// 食量少
		case R.id.mLinear_shuihuo:
			((ImageView) view.findViewById(R.id.mImg_food_aoumt_low))
					.setImageResource(R.drawable.food_aoumt_low_press);
			((TextView) view.findViewById(R.id.mTxt_food_aoumt_low))
					.setTextColor(activity.getResources().getColor(
							R.color.theme_color));
			((TextView) view
					.findViewById(R.id.layout_tjjh_dialog_message))
					.setText(activity.getResources().getText(
							R.string.dialog_msg_eat_less));
			// Codes map as 0 for mLinear_shuihuo, 1 for mLinear_zhengchang and 2 for
			// mLinear_chichang.
			callBack.resultCode = 0;
			break;

		// 正常
		case R.id.mLinear_zhengchang:
			((ImageView) view.findViewById(R.id.mImg_food_aoumt_middle))
					.setImageResource(R.drawable.food_aoumt_middle_press);
			((TextView) view.findViewById(R.id.mTxt_food_aoumt_middle))
					.setTextColor(activity.getResources().getColor(
							R.color.theme_color));
			((TextView) view
					.findViewById(R.id.layout_tjjh_dialog_message))
					.setText(activity.getResources().getText(
							R.string.dialog_msg_eat_medium));
			callBack.resultCode = 1;

			break;

		// 食量多
		case R.id.mLinear_chichang:
			((ImageView) view.findViewById(R.id.mImg_food_aoumt_high))
					.setImageResource(R.drawable.food_aoumt_high_press);
			((TextView) view.findViewById(R.id.mTxt_food_aoumt_high))
					.setTextColor(activity.getResources().getColor(
							R.color.theme_color));
			((TextView) view
					.findViewById(R.id.layout_tjjh_dialog_message))
					.setText(activity.getResources().getText(
							R.string.dialog_msg_eat_many));
			callBack.resultCode = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * The listener is stored as the button's tag and clicks go to mSelectListener; the int
	 * overloads below look up the text through context and delegate here.
	 */
	public RecommendPlanDialog setPositiveButton(String title,
			OnSelectTypeDialogClickListener listener) {
		confirm = (Button) view.findViewById(R.id.layout_tjjh_confirm);
		confirm.setText(title);
		confirm.setTag(listener);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(mSelectListener);
		return this;
	}

	public RecommendPlanDialog setNegativeButton(String title,
			OnSelectTypeDialogClickListener listener) {
		cancle = (Button) view.findViewById(R.id.layout_tjjh_cancle);
		cancle.setText(title);
		cancle.setTag(listener);
		cancle.setVisibility(View.VISIBLE);
		cancle.setOnClickListener(mSelectListener);
		return this;
	}

	public RecommendPlanDialog setPositiveButton(int textId,
			OnSelectTypeDialogClickListener listener) {
		String title = context.getResources().getString(textId);
		setPositiveButton(title, listener);
		return this;
	}

	public RecommendPlanDialog setNegativeButton(int textId,
			OnSelectTypeDialogClickListener listener) {
		String title = context.getResources().getString(textId);
		setNegativeButton(title, listener);
		return this;
	}

	/**
	 * Writes the same text view that changeView overwrites on each row tap.
	 */
	public RecommendPlanDialog setMessage(String msg) {
		dialog_message = (TextView) view
				.findViewById(R.id.layout_tjjh_dialog_message);
		dialog_message.setText(msg);
		return this;
	}

	public RecommendPlanDialog setTitle(String title) {
		dialog_title = (TextView) view.findViewById(R.id.layout_tjjh_dialog_title);
		dialog_title.setText(title);
		return this;
	}

	/**
	 * 立即显示
	 */
	public void showDialog() {
		// Styling is applied before show(); only the width is set afterwards on the shown window,
		// so the height keeps the layout's own value.
		windowDeployCenter();
		show();
		WindowManager wm = activity.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Integer arithmetic: a display 1080 pixels wide gives a dialog 720 pixels wide.
		lp.width = d.getWidth() * 2 / 3;
		this.getWindow().setAttributes(lp);

	}

	/**
	 * Sets the dialog animation style, a transparent window background, full opacity and centered
	 * gravity.
	 */
	public void windowDeployCenter() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.transparent);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
}
