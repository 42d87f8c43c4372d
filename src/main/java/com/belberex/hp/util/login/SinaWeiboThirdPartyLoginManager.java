/*
 * Handles Sina Weibo sign-in, sign-out and sharing through the Weibo SDK. login keeps the activity
 * and callback, hands the SsoHandler back to the caller, and then either reuses a valid stored
 * token or starts client authorization, which falls back to web authorization when the client is
 * missing. Once a token is valid, the profile is fetched on a worker thread and delivered on the
 * UI thread through requestResult, with (null, null) meaning cancel or failure. Logout revokes and
 * clears the stored token and resets the user's auth type. shareMessage sends text plus an image
 * through a lazily registered share API.
 */
package com.belberex.hp.util.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.Configuration;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibosdk.openapi.LogoutAPI;
import com.sina.weibosdk.openapi.UsersAPI;

import org.json.JSONObject;

public class SinaWeiboThirdPartyLoginManager {
	private static SinaWeiboThirdPartyLoginManager manager = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * activity, callback and token fields are shared by every caller.
	 */
	public static SinaWeiboThirdPartyLoginManager getInstance() {
		if (manager == null) {
			manager = new SinaWeiboThirdPartyLoginManager();
		}
		return manager;
	}

	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://redirect.example";
	private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	private String TAG = SinaWeiboThirdPartyLoginManager.class.getName();

	/**
	 * Loaded from storage in login and replaced by the parsed result in AuthListener.onComplete.
	 */
	private Oauth2AccessToken mAccessToken;

	private SsoHandler mSsoHandler;
	private AuthInfo mAuthInfo;
	private Activity mActivity;
	/**
	 * Replaced on each login; the inner listeners and the worker thread read it through the outer
	 * instance when they deliver, so a result goes to the latest callback.
	 */
	private SinaWeiboThirdPartyLoginCallBack callback;

	/**
	 * requestResult gets the token and profile JSON on success and nulls otherwise;
	 * returnSsoHandler is called during login before authorization starts.
	 */
	public interface SinaWeiboThirdPartyLoginCallBack {
		public void requestResult(Oauth2AccessToken token, JSONObject obj);

		public void returnSsoHandler(SsoHandler handler);
	}

	/**
	 * 退出新浪微博登录授权
	 * 
	 * @param mActivity
	 */
	public void logoutSinaAuth(Activity mActivity) {
		// Revokes the Weibo token before touching the local user record.
		SinaWeiboThirdPartyLoginManager.unregisterSinaweiboLogin(mActivity);

		O2obUser user = Configuration.getO2OBUser();
		// 清空授权信息
		if (PlatfromSupport.SinaWeibo.toString().equals(
				user.getAuthUsertype())) {
			user.setAuthUsertype("");
			Configuration.setO2obUser(user);
			O2obUserService service = O2obUserService.getInstance();
			service.saveO2obUser(user);
		}
	}

	/**
	 * 新浪微博登录注销
	 * 
	 * @param mActivity
	 */
	protected static void unregisterSinaweiboLogin( Activity mActivity) {
		
		Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
		// With no stored token or an expired one, nothing is revoked or cleared.
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			
			LogoutAPI logoutApi=new LogoutAPI(mActivity, APP_KEY, mAccessToken);
			// The revoke request is asynchronous and its listener only logs; the local token is
			// cleared right away without waiting for the reply.
			logoutApi.logout(new LogOutRequestListener());
			//取消授权后access_token失效
			Configuration.setSinaWeiboAccessToken(null);
			AccessTokenKeeper.clear(mActivity);
		}
		
		
	}

	/**
	 * 新浪微博第三方登录
	 * 
	 * @param mActivity
	 * @param callback
	 */
	public void login(Activity mActivity,
			SinaWeiboThirdPartyLoginCallBack callback) {
		this.mActivity = mActivity;
		this.callback = callback;

		mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);

		/**
		 * 创建微博实例
		 */
		mAuthInfo = new AuthInfo(mActivity, APP_KEY, REDIRECT_URL, SCOPE);
		mSsoHandler = new SsoHandler(mActivity, mAuthInfo);
		// The caller receives the new handler before any authorization begins.
		callback.returnSsoHandler(mSsoHandler);
		// A still-valid stored token skips authorization and goes straight to the profile request.
		if (mAccessToken.isSessionValid()) {
			getWeiboUserInfo(mAccessToken);
		} else {
			mSsoHandler.authorizeClientSso(new AuthListener());
		}
	}

	/**
	 * 获取微博用户信息
	 * 
	 * @param token
	 */
	private void getWeiboUserInfo(final Oauth2AccessToken token) {
		final UsersAPI mUsersAPI = new UsersAPI(mActivity, APP_KEY, token);
		String uid = token.getUid();
		Log.e("Oauth2AccessToken", uid);
		final String mCurrentId = uid;
		// showSync is a blocking network call, so it runs on a new thread and each outcome is
		// posted back to the UI thread.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// 获取mCurrentId的用户信息
					String content = mUsersAPI
							.showSync(Long.parseLong(mCurrentId));
					final JSONObject obj = new JSONObject(content);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 在主线程回调用户信息
							SinaWeiboThirdPartyLoginManager.this.callback
									.requestResult(token, obj);
						}
					});
				} catch (Exception e) {
					// 应答不是JSON、缺uid或SDK请求失败时也要在主线程回调
					e.printStackTrace();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SinaWeiboThirdPartyLoginManager.this.callback
									.requestResult(null, null);
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Only a valid parsed token is persisted and used; an invalid one ends the login as a
			// failure.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(mActivity, mAccessToken);
				getWeiboUserInfo(mAccessToken);
			} else {
				SinaWeiboThirdPartyLoginManager.this.callback.requestResult(
						null, null);
			}
		}

		@Override
		public void onCancel() {
			SinaWeiboThirdPartyLoginManager.this.callback.requestResult(null,
					null);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "Auth exception : " + e.getMessage());
			// 未安装微博客户端时改用网页授权
			if (e.getMessage().contains("not install weibo")) {
				mSsoHandler.authorizeWeb(new AuthListener());
			} else {
				SinaWeiboThirdPartyLoginManager.this.callback.requestResult(
						null, null);
			}

		}
	}

	/**
	 * Static and holds no manager state; the response is only logged and errors are ignored.
	 */
	private static class LogOutRequestListener implements RequestListener {
		private String TAG="LogOutRequestListener";
		@Override
		public void onComplete(String response) {
			Log.e(TAG,response);
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}

	/**
	 * Created and registered on the first share, then reused for later shares.
	 */
	private IWeiboShareAPI mWeiboShareAPI = null;

	/**
	 * 构造分享内容
	 */
	private String getSharedText(Context context) {
		String text = context
				.getString(R.string.weibosdk_demo_share_text_template);
		return text;
	}

	/**
	 * Creates a text object for weibo.
	 * 
	 * @return Text object
	 */
	private TextObject getTextObj(Context mContext) {
		TextObject textObject = new TextObject();
		textObject.text = getSharedText(mContext);
		return textObject;
	}

	/**
	 * Creates a image object for weibo.
	 * 
	 * @return Image object
	 */
	private ImageObject getImageObj(Bitmap mBitmap) {
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(mBitmap);
		return imageObject;
	}

	/**
	 * Selects how shareMessage sends: straight to the client, or with an authorization fallback;
	 * any other value builds the request but sends nothing.
	 */
	public static final int SHARE_CLIENT = 1;
	public static final int SHARE_ALL_IN_ONE = 2;

	/**
	 * 进行新浪微博分享
	 * 
	 * @param mActivity
	 * @param mBitmap
	 * @param mShareType
	 */
	public void shareMessage(Activity mActivity, Bitmap mBitmap, int mShareType) {
		// 创建微博 SDK 接口实例
		if (mWeiboShareAPI == null) {
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, APP_KEY);
			// 注册第三方应用到微博客户端中
			mWeiboShareAPI.registerApp();
		}

		// 创建微博分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.textObject = getTextObj(mActivity); // 设置文本
		weiboMessage.imageObject = getImageObj(mBitmap); // 设置图片

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		if (mShareType == SHARE_CLIENT) {
			mWeiboShareAPI.sendRequest(mActivity, request);
		} else if (mShareType == SHARE_ALL_IN_ONE) {
			AuthInfo authInfo = new AuthInfo(mActivity, APP_KEY,
					REDIRECT_URL, SCOPE);
			Oauth2AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(mActivity);
			// With no stored token an empty string is passed; the request still carries authInfo
			// and a listener for the authorization result.
			String token = "";
			if (accessToken != null) {
				token = accessToken.getToken();
			}
			mWeiboShareAPI.sendRequest(mActivity, request, authInfo, token,
					new WeiboAuthListener() {
						
						@Override
						public void onWeiboException(WeiboException e) {
							
						}
						
						@Override
						public void onComplete(Bundle bundle) {
							// A token obtained during the share overwrites the stored one and is
							// shown in a toast.
							Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
							AccessTokenKeeper.writeAccessToken(mActivity,
									newToken);
							Toast.makeText(mActivity,
									"onAuthorizeComplete token = "
											+ newToken.getToken(), Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onCancel() {
							
						}
					});

		}

	}
}
