/*
 * Base for activities that reads the cached login user name and password in onCreate and then
 * calls three abstract hooks. onCreate sets mActivity, mContext and the inflater before initView,
 * so subclasses can use them there; initView, bindEvent and initData then run in that order, once
 * per creation.
 */
package com.belberex.hp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.util.O2obCacheManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity {

	public Activity mActivity;
	public Context mContext;
	public LayoutInflater inflater;
	public String username;  //从缓存获取，登录用户名
	public String password;  //从缓存获取，登录密码
	
	/**
	 * Each activity gets its own new list, so it only ever holds that activity itself.
	 */
	public List<Activity> activityList = new ArrayList<Activity>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 当前上下文
        mActivity = this;
        mContext = this;

        inflater = LayoutInflater.from(mContext);

        // 获取缓存的登录用户名和密码
        Config config = O2obCacheManager.getConfigUser();
        username = config.getActiveUser();
        password = config.getActiveUserPsd();
        
        
        activityList.add(mActivity);

        // 初始化View
        initView();
        // 绑定事件监听器
        bindEvent();
        // 初始化数据
        initData();
    }

    /**
     * 初始化View
     */
    public abstract void initView();

    /**
     * 绑定事件监听器
     */
    public abstract void bindEvent();

    /**
     * 初始化数据
     */
    public abstract void initData();
    
}
