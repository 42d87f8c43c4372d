package com.belberex.hp.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.util.O2obCacheManager;

/**
 * 基类fragment. The three hooks below do nothing by default; fragments that build their screen
 * in onCreateView without them need not override them.
 */
public abstract class BaseFragment extends Fragment{
	public String username ;
	public String password ;
	/**
	 * Loads the active user's name and password from the cached config. Subclasses must call
	 * super.onCreate, or username and password stay unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		Config configUser = O2obCacheManager.getConfigUser();
		this.username = configUser.getActiveUser();
		this.password = configUser.getActiveUserPsd();
	}
	/**
	 * 初始化界面控件.
	 */
	public void initView() {}
	
	/**
	 * 绑定监听事件.
	 */
	public void bindEvent() {}

	/**
	 * 数据操作.
	 */
	public void initData() {}
}
