package com.belberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.view.ViewHelper;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.adapter.DeviceListAdapter;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.connection.SessionManager;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.file.FileManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.prefs.PushSettings;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.core.setup.AppSetup;
import com.belberex.hp.core.login.LoginManager;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.core.service.UpdateAppService;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.ScreenUtils;
import com.belberex.hp.view.badge.BadgeUtils;
import com.belberex.hp.view.dialog.PasswordDialog;
import com.belberex.hp.view.listview.PullToRefreshLayout;
import com.belberex.hp.view.listview.PullableListView;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends NetworkBaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
  private static String logTag = "MainActivity";
  private DrawerLayout drawerLayout;
  private DeviceListAdapter deviceAdapter;
  private PasswordDialog passwordDialog;
  private int leftMenuWidth, itemWidth;
  private SimpleDraweeView headerSettingIcon;
  private SimpleDraweeView accountIcon;
  private ImageView openRightMenuButton;
  private PullToRefreshLayout refreshLayout;
  private PullableListView deviceListView;
  private RelativeLayout accountMenuItem;
  private View messageMenuItem;
  private View albumMenuItem;
  private View equipmentMenuItem;
  private View versionMenuItem;
  private View helpMenuItem;
  private View aboutMenuItem;
  private TextView headerMsgNumber;
  private TextView leftMenuMsgNumber;
  private TextView versionText;
  private TextView nicknameText;
  private List<Device> devices = new ArrayList<Device>();
  private int drawerState = 0;
  private boolean drawerOpened = false;
  private int dialogShowing = 0;
  private O2obUser currentUser = null;

  // ==============================Override Methods==============================

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void initViews() {
    setContentView(R.layout.main);
    // refresh
    refreshLayout = (PullToRefreshLayout) findViewById(R.id.refreshable_view);
    refreshLayout.setOnRefreshListener(this);
    // buttons
    deviceListView = (PullableListView) findViewById(R.id.device_listview);
    headerSettingIcon = (SimpleDraweeView) findViewById(R.id.header_setting_icon);
    accountIcon = (SimpleDraweeView) findViewById(R.id.account_icon);
    openRightMenuButton = (ImageView) findViewById(R.id.OpenRightMenu);
    accountMenuItem = (RelativeLayout) findViewById(R.id.sliding_menu_account);
    messageMenuItem = findViewById(R.id.sliding_menu_message);
    albumMenuItem = findViewById(R.id.sliding_menu_album);
    equipmentMenuItem = findViewById(R.id.sliding_menu_equipment_manager);
    versionMenuItem = findViewById(R.id.sliding_menu_version);
    helpMenuItem = findViewById(R.id.sliding_menu_help);
    aboutMenuItem = findViewById(R.id.sliding_menu_about);
    drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);

    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    drawerLayout.setScrimColor(Color.TRANSPARENT);
    nicknameText = (TextView) findViewById(R.id.account_nikename);
    headerMsgNumber = (TextView) findViewById(R.id.header_msg_number);
    leftMenuMsgNumber = (TextView) findViewById(R.id.leftmenu_msg_number);
    versionText = (TextView) findViewById(R.id.leftmenu_version_number);

    final TextView leftMenuNumber = (TextView) findViewById(R.id.leftmenu_msg_number);
    leftMenuWidth = ScreenUtils.dpToPx(250.0F);

    final LinearLayout leftMenuText = (LinearLayout) findViewById(R.id.leftmenu_msg_text);
    ViewTreeObserver viewTreeObserver = leftMenuText.getViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) leftMenuNumber.getLayoutParams();

        itemWidth = leftMenuText.getWidth() + ScreenUtils.dpToPx(56.0F);

        Log.e("MainActivityWidth", "mLeftMenuWidth" + leftMenuWidth + "itemWidth" + itemWidth);

        if (itemWidth + ScreenUtils.dpToPx(5.0F) < leftMenuWidth) {

          params.setMargins(itemWidth - ScreenUtils.dpToPx(13.0F), ScreenUtils.dpToPx(5.0F), 0, 0);

          leftMenuNumber.setLayoutParams(params);
        } else {
          params.setMargins(itemWidth - ScreenUtils.dpToPx(32.0F), ScreenUtils.dpToPx(2.0F), 0, 0);

          leftMenuNumber.setLayoutParams(params);
        }
        if (itemWidth > 10)

          leftMenuText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
    refreshUnreadCount();
    loadDeviceList();
  }

  @Override
  public void initData() {
    super.initData();
    // 註冊推送服務
    PushAgent mPushAgent = PushAgent.getInstance(this);
    mPushAgent.enable();

    AnalyticsManager.getInstance().trackPage(activityContext, "MainActivity");
    // 数据同步
    if (getIntent().getBooleanExtra("isInit", false)) {
      syncNickname();
      syncUserData("com.belberex.action.download_user_icon");
    }
  }

  private void syncNickname() {
    if (!loginType.equals(PlatfromSupport.PHONE.toString()) && !loginType.equals(PlatfromSupport.MAIN_ACCOUNT.toString()) && !loginType.equals(PlatfromSupport.EMAIL.toString())) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("username", username);
      params.put("nickname", nickname);
      HttpRequester.post("user?method=updateNickname", params, new HttpCallback() {

        @Override
        public void onSuccess(JSONObject data) {
          Logger.logDebug(logTag, "用户昵称同步结果:" + data.toString());
        }

        @Override
        public void onError(VolleyError error) {
          error.printStackTrace();
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      refreshUserInfo();
      MessageCenter.getInstance().registerHandler(messageHandler);
      if (drawerState == 1 && drawerOpened) {
        drawerLayout.openDrawer(Gravity.LEFT);
      } else if (drawerState == 2 && drawerOpened) {
        drawerLayout.openDrawer(Gravity.RIGHT);
      } else {
        drawerLayout.closeDrawer(Gravity.LEFT);
        drawerLayout.closeDrawer(Gravity.RIGHT);
      }
      // 推送未启用时检查推送设置
      if (!PushSettings.isPushEnabled()) {
        LoginManager.checkPushPermission(new ConfirmCallback() {
          @Override
          public void onResult(boolean result) {
            if (result) {
              PushSettings.setPushEnabled(result);
            }
          }
        });
      }
      // 获取当前用户信息
      currentUser = Configuration.getO2OBUser();
      if (currentUser.getLoginedFirst()) {
        showPasswordDialog();
      }
      // 检测链接及用户状态
      SessionManager.getInstance().checkStatus(new ConfirmCallback() {
        @Override
        public void onResult(int userStatus) {
          if (userStatus == 0) {
            // 获取帐号信息
            String capId = AnalyticsManager.getInstance().getCapId();
            String appId = AnalyticsManager.getInstance().getAppId();
            if (AnalyticsManager.getInstance().needSync) {
              syncUserData("com.belberex.action.sync_account_data");
            } else if (!capId.equals(appId)) {
              syncUserData("com.belberex.action.sync_account_data");
            } else {
              syncUserData("com.belberex.action.refresh_account_info");
            }
          } else if (userStatus == -2) {
            reconnect();
          }
          showNetworkStatus(userStatus);
        }
      });
    } catch (Exception e) {
      Logger.logThrowable(logTag, e);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.logDebug(logTag, "onDestroy");
    try {
      Intent intent = new Intent(appContext, UpdateAppService.class);
      stopService(intent);
      unregisterReceiver(receiver);
    } catch (Exception e) {
      Logger.logThrowable(logTag, e);
    }
  }

  @Override
  public void registerReceivers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.belberex.action.update_userpass_dialog_icon");
    filter.addAction("com.belberex.action.handle_account_data");
    filter.addAction("com.belberex.action.update_device_list");
    filter.addAction("com.belberex.action.refresh_device_list");
    filter.addAction("com.belberex.action.update_user_icon");
    filter.addAction("homepage.action.refreshDevieList");
    filter.addAction("homepage.action.updateUserIcon");
    filter.addAction("com.belberex.action.changed_user_status");
    filter.addAction("com.belberex.action.refresh_unread_num");
    filter.addAction("com.belberex.action.canceled_device_sharing");
    filter.addAction(Intent.ACTION_TIME_TICK);
    registerReceiver(receiver, filter);
  }

  @Override
  public void onClick(View v) {
    if (isReady()) {
      Intent intent = new Intent();
      switch (v.getId()) {
        case R.id.header_setting_icon:
          openLeftDrawer();
          break;
        case R.id.OpenRightMenu:
          openRightDrawer();
          break;
        // 账号信息
        case R.id.sliding_menu_account:
          intent.setClass(activityContext, AccountManagementActivity.class);
          break;
        // 系统消息
        case R.id.sliding_menu_message:
          intent.setClass(activityContext, ServiceMessageActivity.class);
          break;
        // 相册
        case R.id.sliding_menu_album:
          intent.setClass(activityContext, HappyPetMainActivity.class);
          intent.putExtra("action", "PictureFolder");
          intent.putExtra("extra", "");
          break;
        // 设备管理
        case R.id.sliding_menu_equipment_manager:
          intent.setClass(activityContext, HappyPetMainActivity.class);
          intent.putExtra("action", "equipment");
          break;
        // 版本
        case R.id.sliding_menu_version:
          intent.setClass(activityContext, HappyPetMainActivity.class);
          intent.putExtra("action", "versionInfo");
          break;
        // 帮助
        case R.id.sliding_menu_help:
          intent.setClass(activityContext, HappyPetMainActivity.class);
          intent.putExtra("action", "helpFeedBack");
          break;
        // 关于
        case R.id.sliding_menu_about:
          intent.setClass(activityContext, HappyPetMainActivity.class);
          intent.putExtra("action", "aboutHappyPet");
          break;
        default:
          break;
      }

      if (v.getId() != R.id.header_setting_icon && v.getId() != R.id.OpenRightMenu) {
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
      }
    }
  }

  // ==============================Methods==============================

  private void refreshUserInfo() {
    String imagePath = FileUtils.getBaseDir() + "/" + AnalyticsManager.getInstance().getUserId();
    AppSetup.loadImage(headerSettingIcon, imagePath);
    AppSetup.loadImage(accountIcon, imagePath);
    nicknameText.setText(Configuration.getO2OBUser().getNickname());
  }

  public void openRightDrawer() {
    drawerLayout.openDrawer(Gravity.RIGHT);
    drawerState = 2;
    drawerOpened = true;
  }

  public void openLeftDrawer() {
    drawerLayout.openDrawer(Gravity.LEFT);
    drawerState = 1;
    drawerOpened = true;
  }

  @Override
  public void initListeners() {
    headerSettingIcon.setOnClickListener(this);
    openRightMenuButton.setOnClickListener(this);
    accountMenuItem.setOnClickListener(this);
    messageMenuItem.setOnClickListener(this);
    albumMenuItem.setOnClickListener(this);
    equipmentMenuItem.setOnClickListener(this);
    versionMenuItem.setOnClickListener(this);
    helpMenuItem.setOnClickListener(this);
    aboutMenuItem.setOnClickListener(this);
    drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerStateChanged(int newState) {}

      @Override
      public void onDrawerSlide(View view, float v) {
        float scale = 0.7f + 0.3f * (1 - v);// 1-0.7
        View mContent = drawerLayout.getChildAt(0);// 获得content view
        if (view.getTag().equals("LEFT")) {
          float menuScale = 1 - 0.3f * (1 - v);
          ViewHelper.setScaleX(view, menuScale);
          ViewHelper.setScaleY(view, menuScale);
          ViewHelper.setTranslationX(mContent, view.getMeasuredWidth() * v);
          ViewHelper.setPivotX(mContent, 0);
          ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
          mContent.invalidate();
          ViewHelper.setScaleX(mContent, scale);
          ViewHelper.setScaleY(mContent, scale);
        } else {
          ViewHelper.setTranslationX(mContent, -view.getMeasuredWidth() * v);
          ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
          ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
          mContent.invalidate();
          ViewHelper.setScaleX(mContent, scale);
          ViewHelper.setScaleY(mContent, scale);
        }
      }

      @Override
      public void onDrawerOpened(View view) {
        drawerOpened = true;
        if (view == drawerLayout.getChildAt(2)) {
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
          drawerState = 2;
        } else {
          leftMenuWidth = view.getLayoutParams().width;
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
          drawerState = 1;
        }
      }

      @Override
      public void onDrawerClosed(View view) {
        drawerOpened = false;
        drawerState = 0;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        if (view == drawerLayout.getChildAt(2)) {
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }
      }
    });
  }

  public void showPasswordDialog() {
    findViewById(R.id.header_msg_number).setVisibility(View.GONE);
    if (passwordDialog == null)
      passwordDialog = new PasswordDialog(activityContext);

    dialogShowing = 1;
    headerSettingIcon.setVisibility(View.GONE);
    passwordDialog.setUserPass(currentUser.getUserPass());
    passwordDialog.setNickname(currentUser.getNickname());
    passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dialogShowing = 0;
        headerSettingIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.header_msg_number).setVisibility(View.VISIBLE);
        refreshUnreadCount();
        passwordDialog = null;
        currentUser.setLoginedFirst(false);
        O2obUserService.getInstance().saveO2obUser(currentUser);
      }
    });
    passwordDialog.showDialog();
  }

  Handler messageHandler = new Handler() {
    // 接收子线程消息
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
      // 刷新成功
        case 923:
          setRefreshing(true);
          break;
      // 刷新失败
        case 924:
          setRefreshing(false);
          break;
         // 刷新用户设备列表
        case 921:
          loadDeviceList();
          break;
        default:
          break;
      }
    }
  };

  private void loadDeviceList() {
    devices.clear();
    List<Device> storedDevices = null;
    // 根据用户名查找多对用户-设备
    storedDevices = DeviceService.getInstance().loadAllDevice(Configuration.getO2OBUser().getUsername());
    for (int i = 0; i < storedDevices.size(); i++) {
      devices.add(storedDevices.get(i));
    }

    // 从新加载数据
    if (deviceAdapter == null || devices.size() == 0) {
      deviceAdapter = new DeviceListAdapter(devices, activityContext);
      deviceAdapter.loadData();
      deviceListView.setAdapter(deviceAdapter);
      Logger.logError(logTag, "5");
    } else {
      deviceAdapter.changed = false;
      deviceAdapter.loadData();
      deviceAdapter.notifyDataSetChanged();
    }

    if (refreshLayout.isRefreshing()) {
      messageHandler.sendEmptyMessage(923);
    }
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.belberex.action.update_device_list".equals(intent.getAction())) {
        syncUserData("com.belberex.action.load_device_list");
      }
      if ("com.belberex.action.refresh_device_list".equals(intent.getAction()) || "homepage.action.refreshDevieList".equals(intent.getAction())) {
        loadDeviceList();
      } else if ("com.belberex.action.update_user_icon".equals(intent.getAction()) || "homepage.action.updateUserIcon".equals(intent.getAction())) {
        refreshUserInfo();
      } else if ("com.belberex.action.changed_user_status".equals(intent.getAction())) {
        int userStatus = intent.getIntExtra("status", 0);
        showNetworkStatus(userStatus);
      } else if ("com.belberex.action.handle_account_data".equals(intent.getAction())) {
        handleAccountData();
      } else if ("com.belberex.action.refresh_unread_num".equals(intent.getAction())) {
        refreshUnreadCount();
      } else if ("com.belberex.action.canceled_device_sharing".equals(intent.getAction())) {
        syncUserData("com.belberex.action.load_device_list");
      } else if ("com.belberex.action.update_userpass_dialog_icon".equals(intent.getAction())) {
        if (passwordDialog != null) {
          passwordDialog.updateIcon();
        }
      } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
        FileManager.getInstance().onTimeTick();
      }
    }
  };

  private void setRefreshing(boolean result) {
    if (result) {
      refreshLayout.refreshComplete(0);
    } else {
      refreshLayout.refreshComplete(1);
    }
  }

  private void refreshUnreadCount() {
    int systemUnreadNum = O2obCacheManager.getUnreadMessageAmount(username);
    int serviceUnreadNum = O2obCacheManager.getUnReadVersionInfoRemount(username);
    int headerMsgUnreadNum = systemUnreadNum + serviceUnreadNum;
    if (dialogShowing == 0) {
      BadgeUtils.setBadge(headerMsgNumber, headerMsgUnreadNum);
    }
    BadgeUtils.setBadge(leftMenuMsgNumber, systemUnreadNum);
    BadgeUtils.setBadge(versionText, serviceUnreadNum);
  }

  @Override
  public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          boolean isAuthenticated = SessionManager.getInstance().getAuthInfo().isAuthenticated();
          if (!isAuthenticated && AnalyticsManager.getInstance().isSyncAllowed(activityContext)) {
            reconnect();
          } else if (isAuthenticated && AnalyticsManager.getInstance().isSyncAllowed(activityContext)) {
            syncUserData("com.belberex.action.sync_account_data");
          } else {
            messageHandler.sendEmptyMessage(924);
          }
        } catch (Exception e) {
          Logger.logThrowable(logTag, e);
          reconnect();
        }
      }
    }).start();
  }

  @Override
  public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {}

  private void syncUserData(String action) {
    Intent intent = new Intent(activityContext, SyncUserDataService.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(action);
    startService(intent);
  }

  private void handleAccountData() {
    loadDeviceList();
    refreshUserInfo();
    FileManager.getInstance().reloadFiles();
    FileManager.getInstance().scanFiles();
  }

  private void showNetworkStatus(final int status) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View view = findViewById(R.id.layout_network_not_available);
        if (status == 0) {
          view.setVisibility(View.GONE);
        } else if (status == -1) {
          view.setVisibility(View.VISIBLE);
          ((TextView) view.findViewById(R.id.device_status_message_alert)).setText(getResources().getString(R.string.message_abnormal_network_connection));
        } else if (status == -2) {
          view.setVisibility(View.VISIBLE);
          ((TextView) view.findViewById(R.id.device_status_message_alert)).setText(getResources().getString(R.string.connecting));
        }
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
        drawerLayout.closeDrawers();
      } else {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
      }
      handled = true;
    }
    return handled;
  }

  // 公共业务接口
  public void reconnect() {
    if (!ConnectionState.getInstance().connected) {
      Logger.logError(logTag, "进行重连...");
      DeviceCommander.autoReconnect = false;
      AnalyticsManager.getInstance().reconnecting = true;
      DeviceCommander.connect(new DeviceCommander.ReconnectCallback() {
        @Override
        public void onSuccess() {
          Logger.logError(logTag, "重连成功!");
          syncUserData("com.belberex.action.sync_account_data");
          messageHandler.sendEmptyMessage(923);
        }
        @Override
        public void onFailure() {
          messageHandler.sendEmptyMessage(924);
        }
        @Override
        public void onError() {
          messageHandler.sendEmptyMessage(924);
        }
      });
    }
  }
}
