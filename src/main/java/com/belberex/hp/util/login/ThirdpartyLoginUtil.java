/*
 * Signs the user out of Weibo, QQ and WeChat in that order by calling each platform manager's
 * logout or unbind method.
 */
package com.belberex.hp.util.login;

import android.app.Activity;

public class ThirdpartyLoginUtil {
	private static String TAG = "ThirdpartyLoginUtil";

	public static void removeThirdpartyInfo(Activity mActivity) {
		SinaWeiboThirdPartyLoginManager.getInstance().logoutSinaAuth(mActivity);

		QQThirdPartyloginManager.getInstance().logoutQQAuthLogin(mActivity);

		WeChatThirdPartyLoginManager.getInstance().relieveAuthorization();
	}
}
