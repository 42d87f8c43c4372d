/*
 * Drives a QQ login through the Tencent SDK and delivers the account details to a
 * ThirdloginCallback as a string map. login stores the activity and callback on the shared
 * singleton. Without a valid session it passes the Tencent instance to getEntity and starts SDK
 * login. With one, it goes straight to the profile fetch. After a successful SDK login,
 * loginListener stores the token and openid, then updateUserInfo fetches the profile and merges it
 * with the login JSON before converting it to a map. Cancels and errors report null. Each login
 * overwrites mTencent, mActivity and callback, so later results go to the most recent callback.
 */
package com.belberex.hp.util.login;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.json.JsonUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QQThirdPartyloginManager {
	
	private static QQThirdPartyloginManager manager;
	private Tencent mTencent = null;
	private Activity mActivity = null;
	private ThirdloginCallback callback;
	private UserInfo mInfo = null;
	
	
	public interface ThirdloginCallback{
		void getEntity(Tencent tencent);
		void getReturn(HashMap<String, String> accountInfo);
		
	}

	/**
	 * Calls Tencent.createInstance each time, using the app id from string resources.
	 */
	public Tencent getTencent(Activity activity){     
        String app_id = O2obApplication.getInstance().getResources().getString(R.string.qq_app_id);   
        Tencent tencent = null;     
        if (tencent== null) {  
                tencent= Tencent.createInstance(app_id,activity);     
        }        
        return tencent;     
	} 
	
	/**
	 * After the SDK logout, the stored user's auth type is cleared only when it equals the QQ enum
	 * name. The change is written both to Configuration and to the user database.
	 */
	public void logoutQQAuthLogin(Activity activity){
		this.getTencent(activity).logout(activity);
		
		
		//更新当前登录的用户相关信息
		O2obUser user = Configuration.getO2OBUser();
		if(PlatfromSupport.QQ.toString().equals(user.getAuthUsertype())){
		    user.setAuthUsertype("");
		    Configuration.setO2obUser(user);
		    O2obUserService.getInstance().saveO2obUser(user);
		}
	}
	
	//单例模式 
	public static QQThirdPartyloginManager getInstance(){
		// Lazily creates the shared instance on first call. There is no locking, so this relies on
		// callers using a single thread.
		if(manager == null){
			manager = new QQThirdPartyloginManager();
		}
		
		return manager;
	}
	
	public void login(Activity activity,ThirdloginCallback callback){
		this.callback = callback;
		this.mActivity = activity;
		mTencent = getTencent(activity);
		
		// getEntity runs before mTencent.login, so the caller already holds the instance while the
		// login UI is open. The scope requested is "all".
		if(!mTencent.isSessionValid()){
			this.callback.getEntity(mTencent);
		    mTencent.login(activity, "all", loginListener);
		}else{
			//如果已经登录了就不需要再次登录了
            JSONObject jobj = new JSONObject();
            try {
				// Uses the same key names as the SDK login response, so the merged result has the
				// same fields in both paths.
				jobj.put("openid", mTencent.getOpenId());
				jobj.put("access_token", mTencent.getAccessToken());
				updateUserInfo(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
		}
	}
	
	/**
	 * Created when the manager is constructed. Completion arrives through
	 * BaseUiListener.onComplete, which calls doComplete.
	 */
	IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
        	
        	Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
        	
        	// The token and openid are stored first, because updateUserInfo fetches only while
        	// mTencent reports a valid session, and it builds UserInfo from mTencent's token.
        	initOpenidAndToken(values);
            updateUserInfo(values);
        }
        @Override
        public void onCancel(){
        	callback.getReturn(null);
        }
        @Override
        public void onError(UiError e){
        	callback.getReturn(null);
        }
    };
	
    /**
     * Adapter with no-op defaults. onComplete casts the response to JSONObject, so a response of
     * any other type throws there.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
                doComplete((JSONObject)response);
        }
        protected void doComplete(JSONObject values) {
        }
        @Override
        public void onError(UiError e) {
        }
        @Override
        public void onCancel() {
        }
    }
    
    private void updateUserInfo(final JSONObject jsonObject) {
        // With no valid session nothing is fetched and the callback is never called. Profile
        // errors and cancels report null, as a failed login does.
        if (mTencent != null && mTencent.isSessionValid()) {
                IUiListener listener = new IUiListener() {
                        @Override
                        public void onError(UiError e) {
                                callback.getReturn(null);
                        }
                        @Override
                        public void onComplete(final Object response) {
                                JSONObject json = (JSONObject)response;
                                // The login JSON is the first argument and the profile response
                                // the second, so the map contains both the openid and token and
                                // the profile fields.
                                json = JsonUtils.mergeJson(jsonObject, json);
                                try {
                                	// If the conversion throws, the exception is only printed and
                                	// the callback is never called.
                                	callback.getReturn(JsonUtils.json2Map(json));
								} catch (Exception e) {
									e.printStackTrace();
								}
                                Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + json.toString());
                        }
                        @Override
                        public void onCancel() {
                                callback.getReturn(null);
                        }
                };
                // Uses the activity stored by the latest login call.
                mInfo = new UserInfo(mActivity, mTencent.getQQToken());
                mInfo.getUserInfo(listener);
        } 
    }
    
    /**
     * getString throws when a key is missing, and the catch ignores it, leaving mTencent
     * unchanged. The token and openid are set only when all three values are non-empty.
     */
    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
                String token = jsonObject.getString("access_token");
                String expires = jsonObject.getString("expires_in");
                String openId = jsonObject.getString("openid");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                        mTencent.setAccessToken(token, expires);
                        mTencent.setOpenId(openId);
                }
        } catch(Exception e) {
        }
}

}
