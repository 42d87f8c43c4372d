package com.belberex.hp.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belberex.hp.R;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.core.setup.AppSetup;
import com.belberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageDetailActivity extends NetworkBaseActivity implements View.OnClickListener {
  private ImageView backButton;
  private SimpleDraweeView headerImage;
  private TextView titleText, contentText, timeText;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.common_title_button_left:
        closeWithAnimation();
        break;
      default:
        break;
    }
  }

  @Override
  public void initData() {
    super.initData();
    AnalyticsManager.getInstance().trackPage(activityContext, "MessageDetailActivity");
  }

  @Override
  public void initViews() {
    setContentView(R.layout.layout_message_content);
    headerImage = (SimpleDraweeView) findViewById(R.id.imageView1);
    backButton = (ImageView) findViewById(R.id.common_title_button_left);
    titleText = (TextView) findViewById(R.id.common_title_name);
    contentText = (TextView) findViewById(R.id.txt_message_content);
    timeText = (TextView) findViewById(R.id.txt_message_time);
  }

  @Override
  public void initListeners() {
    backButton.setOnClickListener(this);
  }

  private void closeWithAnimation() {
    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    finish();
  }

  @Override
  public void loadData() {
    titleText.setText(R.string.common_title_name0);
    String content = getIntent().getStringExtra("content");
    String time = getIntent().getStringExtra("time");
    String msgId = getIntent().getStringExtra("msgId");
    String deviceId = FileUtils.getFileName(getIntent().getStringExtra("deviceId"));

    contentText.setText(content);
    timeText.setText(time);

    String imagePath = FileUtils.getBaseDir() + "/" + deviceId;
    AppSetup.loadImage(headerImage, imagePath);
    markMessageRead(msgId);
  }

  private void markMessageRead(String id) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("ids", id);
    HttpRequester.post("pushmessage?method=read", params, new HttpCallback() {

      @Override
      public void onSuccess(JSONObject result) {
        try {
          Logger.logError("MessageDetailActivity", result.toString());
          if (result.optInt("statusCode") == 0) {
            Logger.logError("MessageDetailActivity", "阅读成功");
          } else {
            Logger.logError("MessageDetailActivity", "阅读失败");
          }
        } catch (Exception e) {
          Logger.logThrowable("MessageDetailActivity", e);
        }
      }

      @Override
      public void onError(VolleyError error) {
        error.printStackTrace();
      }
    });
  }
}
