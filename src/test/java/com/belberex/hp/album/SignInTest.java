/*
 * Checks the QQ, Weibo and WeChat sign-in managers. Each login or request reports through a
 * callback; the test keeps the result in an AtomicReference and polls with Wait.waitFor until it
 * is set. A FreshServices rule wraps each test, and the current O2obUser is cleared from
 * Configuration after each one. Logout checks save a user with an auth type and make it current,
 * call the manager's logout, then reread the user through a cleared DAO session to see the type
 * emptied. The WeChat test also starts a local HTTP backend and checks which OAuth endpoint names
 * it was asked for.
 */
package com.belberex.hp.album;

import com.belberex.hp.sync.Host;

import com.belberex.hp.Wait;

import android.app.Activity;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.login.AccessTokenKeeper;
import com.belberex.hp.util.login.QQThirdPartyloginManager;
import com.belberex.hp.util.login.SinaWeiboThirdPartyLoginManager;
import com.belberex.hp.util.login.WeChatThirdPartyLoginManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 11 job 4: the sign-in calls return the account through their callbacks; each logout clears the auth type. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    @After
    public void forgetAccount() {
        // Clears the user set as current, so the next test does not start with this test's
        // account.
        Configuration.setO2obUser(null);
    }

    @Test
    public void qqAndWeiboSignInsReturnTheAccountAndTheirLogoutsClearTheAuthType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An AtomicReference lets an anonymous callback hand its result to the polling lambda,
        // which can capture only effectively final locals. It also makes the value visible if the
        // callback runs on another thread.
        final AtomicReference<HashMap<String, String>> qq = new AtomicReference<HashMap<String, String>>();
        QQThirdPartyloginManager.getInstance().login(activity, new QQThirdPartyloginManager.ThirdloginCallback() {
            @Override
            public void getEntity(Tencent tencent) {
            }

            @Override
            public void getReturn(HashMap<String, String> accountInfo) {
                qq.set(accountInfo);
            }
        });
        // Ends once the QQ account map arrives through getReturn, or fails after about 5 s.
        Wait.waitFor(() -> qq.get() != null);
        Tencent tencent = QQThirdPartyloginManager.getInstance().getTencent(activity);
        // The map must carry the same openid and access token that the Tencent instance from
        // getTencent holds.
        assertEquals(tencent.getOpenId(), qq.get().get("openid"));
        assertEquals(tencent.getAccessToken(), qq.get().get("access_token"));
        assertNotNull(qq.get().get("nickname"));

        // no Weibo client here: the client sign-on fails and the web authorization is used
        final AtomicReference<Oauth2AccessToken> weiboToken = new AtomicReference<Oauth2AccessToken>();
        final AtomicReference<JSONObject> weiboUser = new AtomicReference<JSONObject>();
        // Both the token and the user JSON come in one callback; the wait is on the user JSON
        // alone.
        SinaWeiboThirdPartyLoginManager.getInstance().login(activity, new SinaWeiboThirdPartyLoginManager.SinaWeiboThirdPartyLoginCallBack() {
            @Override
            public void requestResult(Oauth2AccessToken token, JSONObject obj) {
                weiboToken.set(token);
                weiboUser.set(obj);
            }

            @Override
            public void returnSsoHandler(SsoHandler handler) {
            }
        });
        Wait.waitFor(() -> weiboUser.get() != null);
        // The user's idstr must equal the token's uid, and the token AccessTokenKeeper reads back
        // must be the one handed to the callback.
        assertEquals(weiboToken.get().getUid(), weiboUser.get().optString("idstr"));
        assertEquals(weiboToken.get().getToken(), AccessTokenKeeper.readAccessToken(activity).getToken());

        // A user stored with auth type QQ and set as current gives the logout a stored row to
        // clear.
        O2obUser user = new O2obUser();
        user.setUsername(qq.get().get("openid"));
        user.setAuthUsertype("QQ");
        O2obUserService.getInstance().saveO2obUser(user);
        Configuration.setO2obUser(user);
        QQThirdPartyloginManager.getInstance().logoutQQAuthLogin(activity);
        // After logout the Tencent instance must no longer hold a valid session.
        assertFalse(tencent.isSessionValid());
        assertEquals("", storedAuthType(activity, user));

        // The same user is switched to SinaWeibo and saved again, so the Weibo logout has a stored
        // type to clear.
        user.setAuthUsertype("SinaWeibo");
        O2obUserService.getInstance().saveO2obUser(user);
        SinaWeiboThirdPartyLoginManager.getInstance().logoutSinaAuth(activity);
        // The revocation answer is seen only through the log, so the test waits for it before
        // reading the stored token.
        Wait.waitFor(() -> revoked());
        assertFalse(AccessTokenKeeper.readAccessToken(activity).isSessionValid());
        assertEquals("", storedAuthType(activity, user));
    }

    @Test
    public void weiboSignInWhoseProfileCannotBeReadEndsInTheFailureAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a stored session whose uid is missing: users/show can't be asked
        Oauth2AccessToken stored = new Oauth2AccessToken();
        stored.setToken("2.00weibo");
        stored.setExpiresTime(System.currentTimeMillis() + 3600 * 1000L);
        AccessTokenKeeper.writeAccessToken(activity, stored);

        // Starts out holding the stored token rather than null, so only a callback that passes
        // null ends the wait. A callback that passes a token leaves the reference non-null, and
        // the wait fails after 5 s.
        final AtomicReference<Oauth2AccessToken> answer = new AtomicReference<Oauth2AccessToken>(stored);
        SinaWeiboThirdPartyLoginManager.getInstance().login(activity, new SinaWeiboThirdPartyLoginManager.SinaWeiboThirdPartyLoginCallBack() {
            @Override
            public void requestResult(Oauth2AccessToken token, JSONObject obj) {
                answer.set(token);
            }

            @Override
            public void returnSsoHandler(SsoHandler handler) {
            }
        });
        Wait.waitFor(() -> answer.get() == null);
    }

    @Test
    public void weChatSignInAsksTheHttpStandInForTokenRefreshAndUserInfo() throws Exception {
        HttpBackend backend = Host.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Album.install(activity, "com.tencent.mm");
            // Starts as "unset" rather than null, so the later assertNull proves that the callback
            // ran and passed null.
            final AtomicReference<String> installed = new AtomicReference<String>("unset");
            WeChatThirdPartyLoginManager.getInstance().checkInstallWechatClient(activity, new GeneralCallback() {
                @Override
                public void getReturn(String result) {
                    installed.set(result);
                }
            });
            // Checked with no wait, so the callback must have run before checkInstallWechatClient
            // returned.
            assertNull(installed.get());

            final AtomicReference<String> info = new AtomicReference<String>();
            WeChatThirdPartyLoginManager.getInstance().getWeiXinInfo("oAmy7Qp3ZtW9", new GeneralCallback() {
                @Override
                public void getReturn(String result) {
                    info.set(result);
                }
            });
            Wait.waitFor(() -> info.get() != null);
            JSONObject user = new JSONObject(info.get());
            // The manager keeps the info it fetched; its openid and refresh token must match the
            // JSON handed to the callback.
            JSONObject stored = WeChatThirdPartyLoginManager.getInstance().getWeixinUserInfo();
            assertEquals(stored.getString("openid"), user.getString("openid"));
            assertEquals(stored.getString("refresh_token"), user.getString("refresh_token"));
            assertEquals("Amy", user.getString("nickname"));

            // the renewed token is the one stored and used for the user info
            final AtomicReference<String> renewed = new AtomicReference<String>();
            // Renews with the stored info; the answer must be for the same openid.
            WeChatThirdPartyLoginManager.getInstance().renewalAccessToken(stored, new GeneralCallback() {
                @Override
                public void getReturn(String result) {
                    renewed.set(result);
                }
            });
            Wait.waitFor(() -> renewed.get() != null);
            assertEquals(user.getString("openid"), new JSONObject(renewed.get()).getString("openid"));
            // The access token stored before the renewal must differ from the one stored after it.
            assertFalse(stored.getString("access_token").equals(
                    WeChatThirdPartyLoginManager.getInstance().getWeixinUserInfo().getString("access_token")));
            // Requests to all three endpoints must have reached the backend by now: token, user
            // info and refresh.
            assertTrue(backend.requests().containsAll(Arrays.asList(
                    "sns/oauth2/access_token", "sns/userinfo", "sns/oauth2/refresh_token")));

            // a code the server refuses ends in the failure answer
            final AtomicReference<String> refused = new AtomicReference<String>();
            WeChatThirdPartyLoginManager.getInstance().getWeiXinInfo("", new GeneralCallback() {
                @Override
                public void getReturn(String result) {
                    refused.set(result);
                }
            });
            Wait.waitFor(() -> refused.get() != null);
            // A refused code reaches the callback as an empty string rather than as no call at
            // all.
            assertEquals("", refused.get());

            O2obUser me = new O2obUser();
            me.setUsername(user.getString("openid"));
            me.setAuthUsertype("WEIXIN");
            O2obUserService.getInstance().saveO2obUser(me);
            Configuration.setO2obUser(me);
            // Releasing the authorization must empty both the kept openid and the current user's
            // stored auth type.
            WeChatThirdPartyLoginManager.getInstance().relieveAuthorization();
            assertEquals("", WeChatThirdPartyLoginManager.getInstance().getWeixinUserInfo().getString("openid"));
            assertEquals("", storedAuthType(activity, me));
        } finally {
            Host.stop(backend);
        }
    }

    private static String storedAuthType(Activity activity, O2obUser user) {
        // Clearing the DAO session drops its cached entities, so the read comes from the database
        // instead of returning the object the test just changed.
        O2obApplication.getDaoSession(activity).clear();
        return O2obUserService.getInstance().getO2obUser(user.getUsername()).getAuthUsertype();
    }

    /** Weibo's answer to the token revocation, which the app logs. */
    private static boolean revoked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogOutRequestListener")) {
            // Matches the quoted JSON pair anywhere in any message logged under the
            // LogOutRequestListener tag.
            if (item.msg.contains("\"result\":\"true\"")) {
                return true;
            }
        }
        return false;
    }
}
