/*
 * Manages the app's XMPP session through static state: it builds an encrypted login secret from
 * stored credentials, logs in, and then finishes the session setup. init and thridPartyLogin
 * differ only in where they read the credentials. Both call accountLogin, which on success runs
 * initLoginData to set the login flags, fetch signing keys through SendIQUtil, start
 * SyncUserDataService, announce presence and hook up the chat listeners. Incoming chat bodies go
 * to ConnecMethod.judgeAction, and sendMsg checks presence first and reconnects when offline.
 * exitOpenfire clears the same flags and the cached ChatManager on a background thread.
 */
package com.belberex.hp.signalling.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.service.SyncUserDataService;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.security.ClientSecurity;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;

public class OpenFireManager {
    private static final String TAG = OpenFireManager.class.getName();
    /**
     * These static fields are written by init or thridPartyLogin and then read by accountLogin, so
     * one of those two must run first for the values to match the current user.
     */
    private static String username = "";
    private static String password = "";
    private static String encryptPassword = "";
    private static String platformName = "";
    /**
     * Each platform has its own prefix, placed before the plain password ahead of encryption; a
     * platform name matching none of the four checked ones falls back to PHONE_PASSWORD_PRE.
     */
    private static String PHONE_PASSWORD_PRE = "1#06#";
    private static String SINA_PASSWORD_PRE = "21#06#";
    private static String QQ_PASSWORD_PRE = "22#06#";
    private static String WEIXIN_PASSWORD_PRE = "23#06#";
    private static String MAIN_ACCOUNT_PASSWORD_PRE = "31#06#";
    private static ChatManager chatManager = null;
    private static ChatManagerListener mChatManagerListener = new ChatManagerListener() {

        @Override
        public void chatCreated(Chat chat, boolean locallyCreated) {

            // Removing before adding keeps a chat from holding the same listener twice if
            // chatCreated fires again for it.
            chat.removeMessageListener(mMessageListener);
            chat.addMessageListener(mMessageListener);

        }
    };

    private static MessageListener mMessageListener = new MessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {

            // Only the message body is passed on; the sender and the other message fields are
            // dropped here.
            ConnecMethod.judgeAction(message.getBody());
        }
    };

    /**
     * 获取管理chat工具
     */
    public static ChatManager getChatManager() {
        // The manager is cached. exitOpenfire and each login reset it to null, so a login fetches
        // it from the new connection.
        if (chatManager == null) {
            chatManager = XmppConnecManager.getConnection()
                    .getChatManager();
            Log.e(TAG, chatManager.toString());
        }
        return chatManager;
    }


    public static void sendMsg(final String userName, final String message) {
        Log.e(TAG, message);
        checkConnectXmpp(new GeneralCallback() {
            @Override
            public void getReturn(boolean online) {
                // With no network neither branch runs, so the message is dropped without any
                // notice to the caller.
                if (!online && Configuration.isConnectNetwork(O2obApplication.getInstance())) {
                    XmppConnecManager.breakLineReLogin(new GeneralCallback() {
                        @Override
                        public void getReturn(boolean result) {
                            // The send runs once the reconnect finishes, whatever result the
                            // reconnect reports.
                            ConnecMethod.sendTalkMsg(userName + "@" + ApiConfig.getInstance().getXmppDomain(), message);
                        }
                    });
                } else if (online && Configuration.isConnectNetwork(O2obApplication.getInstance())) {
                    ConnecMethod.sendTalkMsg(userName + "@" + ApiConfig.getInstance().getXmppDomain(), message);
                }
            }
        });

    }

    public static void crashReconnect(final GeneralCallback callback) {
        XmppConnecManager.breakLineReLogin(new GeneralCallback() {

            @Override
            public void getReturn(boolean result) {
                // The reconnect result is discarded; the caller only learns that the attempt has
                // finished.
                callback.getReturn();
            }
        });

    }

    /***
     * 初始化
     */
    public static void init(final GeneralCallback callback) {
        // When already authenticated, credential building is skipped and only the post-login setup
        // runs.
        if (!XmppConnecManager.getConnection().isAuthenticated()) {
            Config configUser = O2obCacheManager.getConfigUser();
            username = configUser.getActiveUser();
            password = configUser.getActiveUserPsd();
            platformName = configUser.getActiveUsertype();
            Log.e(TAG, username);
            Log.e(TAG, platformName);
            // For example, a QQ user with password abc gets the encryption of 22#06#abc.
            if (PlatfromSupport.QQ.toString().equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(QQ_PASSWORD_PRE + password);
            } else if (PlatfromSupport.SinaWeibo.toString()
                    .equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(SINA_PASSWORD_PRE
                        + password);

            } else if (PlatfromSupport.WEIXIN.toString().equals(platformName)) {
                // WeChat passwords go through getWeiXinEncryptPassword, which encrypts the text in
                // two pieces rather than one.
                encryptPassword = getWeiXinEncryptPassword(WEIXIN_PASSWORD_PRE
                        + password);
            } else if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(MAIN_ACCOUNT_PASSWORD_PRE
                        + password);

            } else {
                encryptPassword = ClientSecurity.encrypt(PHONE_PASSWORD_PRE
                        + password);
            }
            // accountLogin reads the static fields set just above, so this call must come after
            // them.
            accountLogin(callback);
        } else {
            initLoginData(callback);
        }
    }

    public static void thridPartyLogin(final GeneralCallback callback) {
        if (!XmppConnecManager.getConnection().isAuthenticated()) {
            // Same flow as init, but the credentials come from the "user_info" preferences, each
            // defaulting to an empty string when absent.
            SharedPreferences user_info = O2obApplication.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            username = user_info.getString("userName", "");
            password = user_info.getString("password", "");
            platformName = user_info.getString("userType", "");
            Log.e(TAG, username);
            Log.e(TAG, platformName);
            if (PlatfromSupport.QQ.toString().equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(QQ_PASSWORD_PRE + password);
            } else if (PlatfromSupport.SinaWeibo.toString()
                    .equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(SINA_PASSWORD_PRE
                        + password);

            } else if (PlatfromSupport.WEIXIN.toString().equals(platformName)) {
                encryptPassword = getWeiXinEncryptPassword(WEIXIN_PASSWORD_PRE
                        + password);
            } else if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(platformName)) {
                encryptPassword = ClientSecurity.encrypt(MAIN_ACCOUNT_PASSWORD_PRE
                        + password);

            } else {
                encryptPassword = ClientSecurity.encrypt(PHONE_PASSWORD_PRE
                        + password);
            }
            accountLogin(callback);
        } else {
            initLoginData(callback);
        }
    }

    private static String getWeiXinEncryptPassword(String passwordWithoutEncrypt) {
        StringBuffer encryptStr = new StringBuffer();
        // The input must hold at least 50 characters or substring throws; with the 6-character
        // WEIXIN prefix, that means a password of at least 44 characters. Example: a 60-character
        // password gives 66 characters, encrypted as the first 50 and the last 16, joined by
        // "#06#".
        String prefrixStr = passwordWithoutEncrypt.substring(0, 50);
        encryptStr.append(ClientSecurity.encrypt(prefrixStr) + "#06#");
        prefrixStr = passwordWithoutEncrypt.substring(50,
                passwordWithoutEncrypt.length());
        encryptStr.append(ClientSecurity.encrypt(prefrixStr));
        return encryptStr.toString();

    }

    public static void exitOpenfire(final GeneralCallback callback) {
        // All the work happens on a new thread, so exitOpenfire returns at once and the callback
        // runs on that thread.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing the cache forces the next getChatManager call to fetch the manager from
                // whatever connection is current then.
                chatManager = null;
                Configuration.isLogin = false;
                ConnectionState.getInstance().connected = false;
                Configuration.isInitData = false;
                Context mContext = O2obApplication.getInstance();
                Intent intent = new Intent(mContext, SyncUserDataService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.stopService(intent);
                // Each teardown step has its own try, so a failure while closing the connection
                // still lets deleteAccount and the callback run.
                try {
                    XmppConnecManager.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    XmppConnecManager.getConnection().getAccountManager()
                            .deleteAccount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null callback is allowed and simply skipped.
                if(callback!=null){
                    callback.getReturn();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The callback gets true on success, and false on a false login result or any exception
     * (a refused password, a network error or a timeout).
     */
    private static void accountLogin(GeneralCallback callback) {
        try {
            Log.e(TAG, "Login");
            // accountLogin does not return until ConnecMethod.login does, and it runs on the
            // caller's thread.
            boolean isLogin = ConnecMethod.login(username, encryptPassword);
            Log.e(TAG, "Login result ");
            if (isLogin) {
                initLoginData(callback);

            } else {
                Log.e(TAG, "Login fail!");
                callback.getReturn(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.getReturn(false);
        }
    }

    private static void initLoginData(GeneralCallback callback) {
        Configuration.isLogin = true;
        ConnectionState.getInstance().connected = true;
        Log.e(TAG, "Login Successfully!");
        // 取接口签名用的 key/secret
        getAuthParam(new IqRequest() {
            @Override
            public void getReturn(String key, String secret, String masterAccount, String token) {
                Configuration.AUTH_KEY = key == null ? "" : key;
                Configuration.AUTH_SECRET = secret == null ? "" : secret;
            }
        });
        // 同步图标、推送别名，并监听设备在线状态
        Context mContext = O2obApplication.getInstance();
        mContext.startService(new Intent(mContext, SyncUserDataService.class));
        // A failed presence send is only logged, and the rest of the setup still runs.
        try {
            Presence presence = new Presence(Type.available);
            XmppConnecManager.getConnection().sendPacket(presence);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        chatManager = null;// 重新登录后连接已换，取新连接的 ChatManager
        ChatManager cm = getChatManager();
        // Removing before adding means repeated logins never register the listener twice on the
        // same manager.
        cm.removeChatListener(mChatManagerListener);
        cm.addChatListener(mChatManagerListener);
        callback.getReturn(true);
    }

    /***
     * 验证是否处于在线状态
     */
    public static void checkConnectXmpp(final GeneralCallback callBack) {
        // The presence check runs on a new thread, so callBack is invoked there, not on the
        // caller's thread.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                Roster roster = XmppConnecManager.getConnection().getRoster();
                // Presence is looked up in the roster for the app's own user, at the configured
                // XMPP domain.
                Presence presence = roster.getPresence(Configuration.getO2OBUser().getUsername() + "@" + ApiConfig.getInstance().getXmppDomain());
                if (presence.getType() == Type.available) {
                    callBack.getReturn(true);
                    Log.e(TAG, "在线");
                } else {
                    callBack.getReturn(false);
                    Log.e(TAG, "离线");
                    Config configUser = ConfigService.getInstance().getConfig();
                    String usertype = configUser.getActiveUsertype();
                    // When offline under MAIN_ACCOUNT, the active credentials are replaced with
                    // the stored third-party ones, so the next init logs in with those; config for
                    // other user types is saved back unchanged.
                    if ("MAIN_ACCOUNT".equals(usertype)) {
                        configUser.setShowUser(configUser.getThirdPartyUser());
                        configUser.setActiveUser(configUser.getThirdPartyUser());
                        configUser.setActiveUserPsd(configUser.getThirdPartyUserPsd());
                        configUser.setActiveUsertype(configUser.getThirdPartyUsertype());
                    }
                    ConfigService.getInstance().updateConfig(configUser);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * initLoginData uses only key and secret; masterAccount and token are passed but ignored
     * there.
     */
    public static interface IqRequest {
        void getReturn(String key, String secret, String masterAccount, String token);
    }

    public static void getAuthParam(IqRequest request) {
        // Returns at once; SendIQUtil calls request from another thread when the reply is parsed.
        new SendIQUtil().get(request);
    }

    public static boolean deleteFriends(String deviceName) {
        return ConnecMethod.deleteFriends(deviceName);
    }
}
