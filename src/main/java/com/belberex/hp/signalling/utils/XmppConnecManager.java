/*
 * Keeps one shared XMPP connection and replaces it on demand. getConnection discards a
 * disconnected connection and then calls connect, which builds a new one only when the field is
 * null. close clears the field under the class lock and disconnects outside it. A rejected login
 * closes its own connection, so the next getConnection starts fresh, and breakLineReLogin runs
 * close, connect and login on a new thread.
 */
package com.belberex.hp.signalling.utils;

import android.util.Log;

import com.belberex.hp.connection.SessionManager;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.util.http.GeneralCallback;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * XMPP(Openfire)连接管理：按 ApiConfig 的主机、端口和域名建立连接，保存在静态变量中供各处共用。
 * 连接会在网络出错后由 Smack 自动重连；已断开或登录被拒的连接在下次取得时关掉换新，以便重新登录。
 * 断开和重连的事件交给 SessionManager。
 */
public class XmppConnecManager {
    private static final String TAG = XmppConnecManager.class.getName();

    /**
     * Volatile so getConnection can read it without the lock. Writes happen only under the class
     * lock.
     */
    private static volatile XMPPConnection connection = null;

    /** 当前连接的配置；关闭连接时用它停止该连接的自动重连 */
    private static ConnectionConfiguration connectionConfig = null;

    /**
     * 取得连接，还没有或已断开时先连接服务器（会阻塞，不要在主线程调用）。连不上时返回 null。
     */
    public static XMPPConnection getConnection() {
        // Read once into a local, so the check and the close act on the same object even if
        // another thread replaces the field.
        XMPPConnection current = connection;
        if (current != null && !current.isConnected()) {
            close(current);
        }
        return connect();
    }

    /**
     * Static synchronized, so it shares the class lock with close and two callers cannot both
     * build a connection.
     */
    private static synchronized XMPPConnection connect() {
        if (connection == null) {
            ApiConfig apiConfig = ApiConfig.getInstance();
            ConnectionConfiguration config = new ConnectionConfiguration(apiConfig.getXmppHost(),
                    apiConfig.getXmppPort(), apiConfig.getXmppDomain());
            config.setReconnectionAllowed(true);
            // 密码在登录前已用 RSA 加密，不使用 TLS
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            XMPPConnection newConnection = new XMPPConnection(config) {
                @Override
                public synchronized void login(String username, String password, String resource) throws XMPPException {
                    try {
                        super.login(username, password, resource);
                    } catch (XMPPException e) {
                        // Smack 不能在登录被拒的连接上再登录：关掉它，下次 getConnection 重新连接
                        close(this);
                        throw e;
                    }
                }
            };
            try {
                // connect blocks on the network. The listener is added only after it succeeds, and
                // the fields are set last, so a failed attempt leaves them unchanged.
                newConnection.connect();
                newConnection.addConnectionListener(SessionManager.getInstance());
                connection = newConnection;
                connectionConfig = config;
            } catch (Exception e) {
                Log.e(TAG, "连接XMPP服务器失败:" + e.getMessage());
                // Returns null and leaves the field null, so the next call tries again.
                return null;
            }
        }
        return connection;
    }

    /**
     * 断开并丢弃当前连接，下次 getConnection 时重新连接
     */
    public static void closeConnection() {
        close(connection);
    }

    private static void close(XMPPConnection oldConnection) {
        synchronized (XmppConnecManager.class) {
            // Ignores a connection that has already been replaced, so closing a stale reference
            // never drops the current one.
            if (oldConnection == null || oldConnection != connection) {
                return;
            }
            connection = null;
            // 断线后 Smack 会自动重连旧连接，旧连接重新登录会把新连接挤下线
            connectionConfig.setReconnectionAllowed(false);
        }
        // 断开可能较慢，不占着锁，以免挡住 getConnection
        oldConnection.disconnect();
    }

    /**
     * 在后台断开连接、重新连接并用保存的帐号重新登录。无论成功与否都回调一次 getReturn(boolean)。
     */
    public static void breakLineReLogin(final GeneralCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked under its own lock, so a result from init and the fallback call below
                // cannot both get through.
                final boolean[] answered = {false};
                GeneralCallback onLogin = new GeneralCallback() {
                    @Override
                    public void getReturn(boolean result) {
                        synchronized (answered) {
                            if (answered[0]) {
                                return;
                            }
                            answered[0] = true;
                        }
                        callback.getReturn(result);
                    }
                };
                try {
                    // Closing first makes the login inside OpenFireManager.init run on a freshly
                    // built connection.
                    closeConnection();
                    OpenFireManager.init(onLogin);
                } catch (Exception e) {
                    Log.e(TAG, "重新登录失败:" + e.getMessage());
                }
                // 登录是同步的，init 返回时还没有结果即为失败
                onLogin.getReturn(false);
            }
        }).start();
    }
}
