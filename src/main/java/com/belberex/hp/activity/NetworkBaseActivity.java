/*
 * Base class for screens that need the current user. onCreate reads the stored O2obUser and copies
 * its username, type and nickname into public fields, turning null into "". It then calls the
 * subclass hooks once, in a fixed order. onResume calls onPageStart on every resume, and isReady
 * gives subclasses a shared 500 millisecond click throttle.
 */
package com.belberex.hp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.Configuration;

/**
 * 联网页面的基类：准备上下文和当前用户，再按顺序调用子类的钩子
 * initViews → initListeners → initData → loadData → loadSettings → registerReceivers。
 * initViews 必须先 setContentView。
 */
public abstract class NetworkBaseActivity extends Activity {

	public Activity activityContext;
	public Activity context;
	public Activity mActivity;
	public Context appContext;
	/** 当前用户的用户名，account 是同一个值 */
	public String username;
	public String account;
	/** 用户类型，与 PlatfromSupport 的名称比较 */
	public String loginType;
	public String nickname;

	/**
	 * Starting at 0 means the first check passes once the device has been up for at least 500 ms.
	 */
	private long lastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Three public aliases for the same Activity, so subclasses can use any of these names.
		activityContext = context = mActivity = this;
		appContext = getApplicationContext();

		// 当前用户
		O2obUser user = Configuration.getO2OBUser();
		// These fields are set before any hook runs, so initViews and the later hooks can read
		// them.
		username = account = notNull(user.getUsername());
		loginType = notNull(user.getUsertype());
		nickname = notNull(user.getNickname());

		initViews();
		initListeners();
		initData();
		loadData();
		loadSettings();
		registerReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onPageStart();
	}

	/**
	 * 防止重复点击：页面未关闭，且距上次通过的点击超过 500 毫秒
	 */
	public boolean isReady() {
		// elapsedRealtime does not jump when the wall clock changes. Example: a click passes at
		// 10000 ms; one at 10300 is rejected because 300 < 500, and one at 10600 passes and
		// becomes the new reference. Rejected clicks do not move lastClickTime.
		long now = SystemClock.elapsedRealtime();
		if (isFinishing() || now - lastClickTime < 500) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	/**
	 * Maps null to "", so the user fields above always hold a string.
	 */
	private static String notNull(String value) {
		return value == null ? "" : value;
	}

	// ==============================钩子，子类按需覆盖==============================

	/** 设置布局并查找控件 */
	public void initViews() {}

	/** 绑定事件监听器 */
	public void initListeners() {}

	/** 初始化数据 */
	public void initData() {}

	/** 加载页面数据 */
	public void loadData() {}

	/** 加载设置 */
	public void loadSettings() {}

	/** 注册广播接收器，子类在 onDestroy 中自行注销 */
	public void registerReceivers() {}

	/** 页面每次显示时调用 */
	public void onPageStart() {}

	/** 旧式钩子：初始化View（子类在 initViews 中自己调用） */
	public void initView() {}

	/** 旧式钩子：绑定事件监听器（子类在 initViews 中自己调用） */
	public void bindEvent() {}
}
