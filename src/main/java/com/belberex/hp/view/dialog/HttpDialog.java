/*
 * A dialog that shows only a message. The constructor inflates the http_request_dialog layout and
 * keeps its message view. setMessage can be chained before showDialog. showDialog applies the
 * animation, a transparent background and centred gravity, shows the dialog, makes it cancelable,
 * and sets its width to two thirds of the display width.
 */
package com.belberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belberex.hp.R;

public class HttpDialog extends BaseDialog {
	private Activity mContext;
	private TextView dialog_message;
	private LayoutInflater inflater;
	private View view;

	public HttpDialog(Activity context) {
		super(context);
		this.mContext = context;
		// This class's own inflater field hides the one in BaseDialog and is still null here, so
		// it is always created.
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		view = inflater.inflate(R.layout.http_request_dialog, null);
		dialog_message = (TextView) view
				.findViewById(R.id.http_request_dialog_message);
		setContentView(view);
	}

	public HttpDialog setMessage(String msg) {
		dialog_message.setText(msg);
		return this;
	}

	public void showDialog() {
		windowDeploy();
		show();
		// Because cancelable is set here, a back press can close this dialog, while outside
		// touches still do nothing.
		setCancelable(true);
		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		// Integer arithmetic: on a 1080-pixel-wide display the width is 720; on a 1000-pixel
		// display it is 666.
		lp.width = display.getWidth() * 2 / 3;
		this.getWindow().setAttributes(lp);
	}

	public void windowDeploy() {
		Window window = getWindow(); // 得到对话框
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		window.setBackgroundDrawableResource(R.color.transparent); // 设置对话框背景为透明
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
}
