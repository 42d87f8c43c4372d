/*
 * A dialog with a title, a message and up to two buttons, built from the message_dialog layout.
 * Each button setter looks up its button, sets the text, stores the callback in the button's tag,
 * makes the button visible, and attaches the inherited mListener. A click therefore runs the
 * callback and then dismisses the dialog according to clickWithDismiss. The setters return this
 * for chaining, and showDialog sizes and centres the window. The three-argument constructor fills
 * in the title and message and adds a confirm button with no callback.
 */
package com.belberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belberex.hp.R;

public class MessageDialog extends BaseDialog {

	private Button cancle, confirm;
	private TextView dialog_message, dialog_title;
	private View view;
	private Activity activity;

	/**
	 * This form leaves the title, message and buttons as the layout defines them until the setters
	 * are called.
	 */
	public MessageDialog(Activity context) {
		super(context);
		this.activity = context;
		view = inflater.inflate(R.layout.message_dialog, null);
		this.setContentView(view);
	}

	public MessageDialog(Activity context, String title, String message) {
		super(context);
		this.activity = context;
		view = inflater.inflate(R.layout.message_dialog, null);
		this.setContentView(view);
		setTitle(title);
		setMessage(message);
		// A null callback leaves the button's tag empty, so pressing it only dismisses the dialog.
		setPositiveButton(context.getString(R.string.message_dialog_confirm),
				null);
	}

	public MessageDialog setPositiveButton(String msg,
			OnDialogButtonClickListener onClickListener) {
		confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setText(msg);
		// BaseDialog's click listener reads this tag to find the callback to run.
		confirm.setTag(onClickListener);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(mListener);
		return this;
	}

	public MessageDialog setNegativeButton(String msg,
			OnDialogButtonClickListener onClickListener) {
		cancle = (Button) view.findViewById(R.id.cancle);
		cancle.setText(msg);
		cancle.setTag(onClickListener);
		cancle.setVisibility(View.VISIBLE);
		cancle.setOnClickListener(mListener);
		return this;
	}

	public MessageDialog setPositiveButton(int textId,
			OnDialogButtonClickListener onClickListener) {

		// Uses the context field stored by BaseDialog to resolve the string id before delegating
		// to the String overload.
		String text = context.getResources().getString(textId);
		setPositiveButton(text, onClickListener);
		return this;
	}

	public MessageDialog setNegativeButton(int textId,
			OnDialogButtonClickListener onClickListener) {
		String text = context.getResources().getString(textId);
		setNegativeButton(text, onClickListener);
		return this;
	}

	public MessageDialog setMessage(String msg) {
		dialog_message = (TextView) view.findViewById(R.id.dialog_message);
		dialog_message.setText(msg);
		return this;
	}

	/**
	 * This String overload writes into the layout's own title view; Dialog's
	 * setTitle(CharSequence) is a separate method.
	 */
	public MessageDialog setTitle(String msg) {
		dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		dialog_title.setText(msg);
		return this;
	}

	public void showDialog() {
		windowDeployCenter();
		show();
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		// Set after show(); with integer division a 1080-pixel display gives a width of 720.
		lp.width = display.getWidth() * 2 / 3;
		this.getWindow().setAttributes(lp);
	}

	public void windowDeployCenter() {
		Window window = getWindow(); // 得到对话框
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		window.setBackgroundDrawableResource(R.color.transparent); // 设置对话框背景为透明
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
}
