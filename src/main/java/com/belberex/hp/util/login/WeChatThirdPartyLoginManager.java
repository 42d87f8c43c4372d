/*
 * Drives WeChat sign-in over HTTP: getWeiXinInfo exchanges an authorization code for tokens and
 * renewalAccessToken trades a refresh_token for new ones, and both feed getWeiXinUserInfo. That
 * method stores openid, access_token and refresh_token in SharedPreferences named after the app
 * id, fetches the profile, and passes it as a JSON string to the callback, or an empty string on
 * failure. getWeixinUserInfo reads the stored values back in the shape renewal expects, and
 * relieveAuthorization blanks them and resets the user's auth type. checkInstallWechatClient
 * reports whether the WeChat client can be used.
 */
package com.belberex.hp.util.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.http.GeneralCallback;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatThirdPartyLoginManager {
	private String TAG = WeChatThirdPartyLoginManager.class.getSimpleName();

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	private static WeChatThirdPartyLoginManager manager = null;

	/**
	 * Created with the activity from the first call; later calls reuse that instance whatever
	 * activity they pass.
	 */
	public IWXAPI getIWXAPI(Activity mActivity) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(mActivity, WX_APP_ID,
					false);

		}
		return api;
	}

	/**
	 * Returns one shared instance, created on first use.
	 */
	public static WeChatThirdPartyLoginManager getInstance() {
		if (manager == null) {
			manager = new WeChatThirdPartyLoginManager();
		}
		return manager;
	}

	private IWXAPI api;

	/**
	 * The callback gets a user-facing message when the client is missing or too old, and null when
	 * it is ready.
	 */
	public void checkInstallWechatClient(Activity mActivity,
			GeneralCallback callback) {
		api = getIWXAPI(mActivity);
		if (!api.isWXAppInstalled()) {
			callback.getReturn("请先安装微信应用");
		} else if (!api.isWXAppSupportAPI()) {
			callback.getReturn("请先更新微信应用");
		} else {
			callback.getReturn(null);
		}
	}

	/**
	 * 获取微信登录的相关信息
	 * 
	 * @param code
	 * @param callback
	 */
	public void getWeiXinInfo(final String code, final GeneralCallback callback) {
		// The authorization code and app credentials are put into the query string without
		// encoding.
		String getWeiXinOpenIdUrl = ApiConfig.getInstance().getWeChatApiUrl() + "sns/oauth2/access_token?appid="
				+ WX_APP_ID
				+ "&secret="
				+ WX_APP_SECRET
				+ "&code="
				+ code + "&grant_type=authorization_code";

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(getWeiXinOpenIdUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					// The token response is passed on unchecked; an error reply without openid
					// reaches the catch in getWeiXinUserInfo and is reported as an empty string.
					getWeiXinUserInfo(new JSONObject(new String(bytes)),
							callback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {

				// An empty string is the failure signal used by all the callbacks in this class.
				callback.getReturn("");
			}
		});
	}

	/**
	 * 微信信息更新
	 */
	public void renewalAccessToken(final JSONObject obj,
			final GeneralCallback callback) {
		try {
			// 确认必需字段存在
			obj.getString("openid");
			obj.getString("access_token");
			String refresh_token = obj.getString("refresh_token");
			String renewalAccessTokenUrl = ApiConfig.getInstance().getWeChatApiUrl() + "sns/oauth2/refresh_token?appid="
					+ WX_APP_ID
					+ "&grant_type=refresh_token&refresh_token="
					+ refresh_token;
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(renewalAccessTokenUrl, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					String result = new String(bytes);
					try {
						JSONObject jobj = new JSONObject(result);
						// A reply with no errcode is taken as success and goes on to the profile
						// request; any errcode is reported as an empty string.
						if (jobj.isNull("errcode")) {
							getWeiXinUserInfo(jobj, callback);
						} else {
							callback.getReturn("");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					callback.getReturn("");
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取微信用户信息（第三方登录的基本信息来源）
	 * 
	 * @param obj
	 * @param callback
	 */
	public void getWeiXinUserInfo(JSONObject obj,
			final GeneralCallback callback) {
		try {
			String openid = obj.getString("openid");
			String access_token = obj.getString("access_token");
			final String refresh_token = obj.getString("refresh_token");
			// Tokens are saved before the profile request, so they stay stored even if that
			// request fails.
			saveWeixinUserInfo(openid, access_token, refresh_token);

			String weixinUserInfoUrl = ApiConfig.getInstance().getWeChatApiUrl() + "sns/userinfo?access_token="
					+ access_token + "&openid=" + openid;

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(weixinUserInfoUrl, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					String result = new String(bytes);

					JSONObject jobj = null;
					try {
						jobj = new JSONObject(result);
						// The profile reply does not carry refresh_token, so it is added for the
						// caller to store and later pass to renewalAccessToken.
						jobj.put("refresh_token", refresh_token);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A body that is not JSON leaves jobj null and is reported as an empty string.
					callback.getReturn(jobj == null ? "" : jobj.toString());
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					callback.getReturn("");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			callback.getReturn(""); // 应答缺 openid 等字段（如 errcode 应答）时也要回调
		}

	}

	/**
	 * 将微信账号信息保存至shareference
	 * 
	 * @param openid
	 * @param access_token
	 * @param refresh_token
	 */
	private void saveWeixinUserInfo(String openid, String access_token,
			String refresh_token) {
		// The preferences file is named after WX_APP_ID; each value is written in its own
		// synchronous commit.
		SharedPreferences modeSP = O2obApplication.getInstance()
				.getSharedPreferences(WX_APP_ID, Context.MODE_PRIVATE);

		modeSP.edit().putString("openid", openid).commit();
		modeSP.edit().putString("access_token", access_token).commit();
		modeSP.edit().putString("refresh_token", refresh_token).commit();
	}

	/**
	 * Missing values come back as empty strings, so the object always has the three keys that
	 * renewalAccessToken reads.
	 */
	public JSONObject getWeixinUserInfo() {
		JSONObject jobj = new JSONObject();

		try {
			SharedPreferences modeSP = O2obApplication.getInstance()
					.getSharedPreferences(WX_APP_ID, Context.MODE_PRIVATE);
			String openid = modeSP.getString("openid", "");
			String access_token = modeSP.getString("access_token", "");
			String refresh_token = modeSP.getString("refresh_token", "");
			jobj.put("openid", openid);
			jobj.put("access_token", access_token);
			jobj.put("refresh_token", refresh_token);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jobj;
	}

	/**
	 * 解除和微信的关联账号
	 */
	public void relieveAuthorization() {
		SharedPreferences modeSP = O2obApplication.getInstance()
				.getSharedPreferences(WX_APP_ID, Context.MODE_PRIVATE);

		// Values are blanked, not removed, so getWeixinUserInfo afterwards returns empty strings.
		modeSP.edit().putString("openid", "").commit();
		modeSP.edit().putString("access_token", "").commit();
		modeSP.edit().putString("refresh_token", "").commit();

		O2obUser user = Configuration.getO2OBUser();
		// Only a user signed in through WeChat has the auth type cleared, in memory and in the
		// database.
		if (PlatfromSupport.WEIXIN.toString().equals(
				user.getAuthUsertype())) {
			user.setAuthUsertype("");
			Configuration.setO2obUser(user);
			O2obUserService service = O2obUserService.getInstance();
			service.saveO2obUser(user);
		}

	}
}
