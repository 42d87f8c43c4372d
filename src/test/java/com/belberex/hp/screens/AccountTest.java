/*
 * Checks with Robolectric that the account-management screen shows the signed-in user's nickname
 * and username. It also checks that the third-party logout helper ends the QQ session, invalidates
 * the stored Weibo token, blanks the saved WeChat openid and empties the user's stored auth type.
 * The test saves the user to the database and also sets it as the configured current user before
 * it builds the activity. The after hook clears the configured user so the next test starts with
 * none.
 */
package com.belberex.hp.screens;

import android.content.Context;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.AccountManagementActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.login.AccessTokenKeeper;
import com.belberex.hp.util.login.QQThirdPartyloginManager;
import com.belberex.hp.util.login.ThirdpartyLoginUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    @After
    public void forgetAccount() {
        // setO2obUser is a static call, so the user set in the test stays configured past it
        // unless it is reset here.
        Configuration.setO2obUser(null);
    }

    @Test
    public void accountScreenShowsTheUserAndThirdPartyLogoutClearsTheSessions() {
        O2obUser user = new O2obUser();
        user.setUsername("qq-openid-1");
        user.setNickname("Rex");
        user.setUsertype("QQ");
        user.setAuthUsertype("QQ");
        // The user must be stored and configured before the activity is built, because setup()
        // runs the activity through create and resume, where the screen fills its fields.
        O2obUserService.getInstance().saveO2obUser(user);
        Configuration.setO2obUser(user);

        AccountManagementActivity activity = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        assertEquals("Rex", ((TextView) activity.findViewById(R.id.account_management_nickname)).getText().toString());
        // The username appears through a formatted string resource, so the expected text is built
        // from the same resource and argument.
        assertEquals(activity.getString(R.string.account_management_username, "qq-openid-1"),
                ((TextView) activity.findViewById(R.id.account_management_username)).getText().toString());

        // sessions of the three sign-in SDKs
        Tencent tencent = QQThirdPartyloginManager.getInstance().getTencent(activity);
        // The session is set on the instance the login manager hands out, so the later
        // isSessionValid check reads the same object that logout works on.
        tencent.setOpenId("qq-openid-1");
        tencent.setAccessToken("qq-token", "3600");
        Oauth2AccessToken weibo = new Oauth2AccessToken();
        weibo.setUid("weibo-uid");
        weibo.setToken("weibo-token");
        // The expiry lies one hour (3,600,000 ms) ahead, so the token is valid before logout and
        // the later assertFalse shows that logout ended it.
        weibo.setExpiresTime(System.currentTimeMillis() + 3600000L);
        AccessTokenKeeper.writeAccessToken(activity, weibo);
        // commit() writes synchronously, so the openid is stored before logout runs.
        activity.getSharedPreferences("YOUR_WECHAT_APP_ID", Context.MODE_PRIVATE).edit()
                .putString("openid", "wx-openid").commit();

        ThirdpartyLoginUtil.removeThirdpartyInfo(activity);

        assertFalse(tencent.isSessionValid());
        assertFalse(AccessTokenKeeper.readAccessToken(activity).isSessionValid());
        // Logout must leave an empty string under the key: if the key were removed, getString
        // would return the null default and the check would fail.
        assertEquals("", activity.getSharedPreferences("YOUR_WECHAT_APP_ID", Context.MODE_PRIVATE).getString("openid", null));
        // Clearing the DAO session's cache makes the next lookup read the row from the database
        // instead of returning the object saved at the start.
        O2obApplication.getDaoSession(activity).clear();
        assertEquals("", O2obUserService.getInstance().getO2obUser("qq-openid-1").getAuthUsertype());
    }
}
