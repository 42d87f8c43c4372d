/*
 * Shows the signed-in account's avatar, nickname and username, and closes when the title bar's
 * left button is pressed. NetworkBaseActivity calls initViews before initListeners and loadData,
 * so the views exist by the time listeners and data are set. nickname and username are already
 * filled from the stored user before any hook runs.
 */
package com.belberex.hp.activity;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belberex.hp.R;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.setup.AppSetup;

/**
 * 帐号信息：当前帐号的头像、昵称和用户名
 */
public class AccountManagementActivity extends NetworkBaseActivity implements View.OnClickListener {
  private View backButton;
  private SimpleDraweeView accountIcon;
  private TextView nicknameText, usernameText;

  @Override
  public void initViews() {
    setContentView(R.layout.layout_account_management);
    backButton = findViewById(R.id.common_title_button_left);
    accountIcon = (SimpleDraweeView) findViewById(R.id.account_management_icon);
    nicknameText = (TextView) findViewById(R.id.account_management_nickname);
    usernameText = (TextView) findViewById(R.id.account_management_username);
  }

  @Override
  public void initListeners() {
    backButton.setOnClickListener(this);
  }

  @Override
  public void loadData() {
    // 与主页侧边栏的头像是同一个文件
    String imagePath = FileUtils.getBaseDir() + "/" + AnalyticsManager.getInstance().getUserId();
    AppSetup.loadImage(accountIcon, imagePath);
    nicknameText.setText(nickname);
    // The username is formatted into a string resource, which supplies the surrounding label text.
    usernameText.setText(getString(R.string.account_management_username, username));
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.common_title_button_left) {
      // Overriding the transition right after finish replaces the default close animation with the
      // slide-right pair.
      finish();
      overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
  }
}
