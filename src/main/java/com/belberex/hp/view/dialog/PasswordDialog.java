package com.belberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belberex.hp.R;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.setup.AppSetup;

/**
 * 首次登录时显示服务器为帐号生成的密码，连同用户头像和昵称。确认按钮关闭对话框。
 */
public class PasswordDialog extends BaseDialog {

	private Activity activity;
	private View view;
	private SimpleDraweeView iconView;
	private TextView nicknameView, passwordView;

	public PasswordDialog(Activity context) {
		super(context);
		this.activity = context;
		view = inflater.inflate(R.layout.dialog_user_password, null);
		iconView = (SimpleDraweeView) view.findViewById(R.id.password_dialog_icon);
		nicknameView = (TextView) view.findViewById(R.id.password_dialog_nickname);
		passwordView = (TextView) view.findViewById(R.id.password_dialog_password);
		// 没有回调的按钮，点击只关闭对话框
		view.findViewById(R.id.password_dialog_confirm).setOnClickListener(mListener);
		setContentView(view);
		updateIcon();
	}

	public PasswordDialog setUserPass(String userPass) {
		passwordView.setText(userPass);
		return this;
	}

	public PasswordDialog setNickname(String nickname) {
		nicknameView.setText(nickname);
		return this;
	}

	/**
	 * 重新加载用户头像（头像下载完成后调用），与主页头像是同一个文件
	 */
	public void updateIcon() {
		String imagePath = FileUtils.getBaseDir() + "/" + AnalyticsManager.getInstance().getUserId();
		AppSetup.loadImage(iconView, imagePath);
	}

	/**
	 * 居中显示，宽度为屏幕的三分之二
	 */
	public void showDialog() {
		show();
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = display.getWidth() * 2 / 3;
		getWindow().setAttributes(lp);
	}
}
