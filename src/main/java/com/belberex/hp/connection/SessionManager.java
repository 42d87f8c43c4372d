/*
 * Tracks whether the user's XMPP session can be used and announces every change. checkStatus works
 * on its own thread, decides a status code and passes it to notifyStatus and then to the caller's
 * callback. As a Smack ConnectionListener, the same notifyStatus is driven by close, error and
 * reconnection events. notifyStatus keeps ConnectionState.connected in step with each broadcast.
 * Configuration.isLogin is cleared on every disconnect path and set again when reconnection
 * succeeds.
 */
package com.belberex.hp.connection;

import android.content.Context;
import android.content.Intent;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.Logger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 用户会话状态：0 正常，-1 无网络，-2 未登录（连接中）。
 * 每次得知状态（检测或 XMPP 连接的断开、重连）都更新 ConnectionState，并发送
 * com.belberex.action.changed_user_status 广播，int 附加值 "status"。
 */
public class SessionManager implements ConnectionListener {

	private static final String TAG = SessionManager.class.getSimpleName();

	private static final String ACTION_CHANGED_USER_STATUS = "com.belberex.action.changed_user_status";

	/**
	 * Created eagerly when the class loads, so every caller shares this one listener and status
	 * source.
	 */
	private static final SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * 认证信息：当前 XMPP 连接是否已登录
	 */
	public static class AuthInfo {
		private final XMPPConnection connection;

		AuthInfo(XMPPConnection connection) {
			this.connection = connection;
		}

		public boolean isAuthenticated() {
			return connection != null && connection.isAuthenticated();
		}
	}

	/**
	 * 会连接服务器，不要在主线程调用
	 */
	public AuthInfo getAuthInfo() {
		// Each call wraps whatever connection XmppConnecManager returns at that moment;
		// isAuthenticated asks that connection again on every call.
		return new AuthInfo(XmppConnecManager.getConnection());
	}

	/**
	 * 在后台检测网络和登录状态，结果交给 onResult(int)
	 */
	public void checkStatus(final ConfirmCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status;
				// The network is checked first, so without a network getAuthInfo is never called
				// and no connection is attempted.
				if (!Configuration.isNetworkConnected(O2obApplication.getInstance())) {
					status = -1;
				} else if (getAuthInfo().isAuthenticated()) {
					status = 0;
				} else {
					status = -2;
				}
				// The broadcast goes out before the callback. onResult is called directly on this
				// worker thread, not through ConfirmCallback.post.
				notifyStatus(status);
				callback.onResult(status);
			}
		}).start();
	}

	private void notifyStatus(int status) {
		Logger.logDebug(TAG, "user status: " + status);
		// Only 0 sets connected; -1 and -2 both clear it.
		ConnectionState.getInstance().connected = status == 0;
		Context context = O2obApplication.getInstance();
		Intent intent = new Intent(ACTION_CHANGED_USER_STATUS);
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

	/**
	 * For example, if the connection closes while the network is still up, the status is -2; if
	 * the network is gone too, it is -1.
	 */
	private void notifyDisconnected() {
		Configuration.isLogin = false;
		notifyStatus(Configuration.isNetworkConnected(O2obApplication.getInstance()) ? -2 : -1);
	}

	// ==============================XMPP连接事件==============================

	@Override
	public void connectionClosed() {
		notifyDisconnected();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Logger.logThrowable(TAG, e);
		notifyDisconnected();
	}

	/**
	 * Intentionally left empty: no status is sent during the reconnect countdown, and the last
	 * broadcast stands until success or failure.
	 */
	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
		// isLogin is set before the broadcast, so receivers already see it as true.
		Configuration.isLogin = true;
		notifyStatus(0);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Logger.logThrowable(TAG, e);
		notifyDisconnected();
	}
}
