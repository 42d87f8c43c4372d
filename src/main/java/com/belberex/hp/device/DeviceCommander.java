/*
 * Coordinates the XMPP session used to talk to devices. connect and relogin both set isConnecting,
 * and both end in finishConnecting, which clears it, restores autoReconnect and asks
 * SessionManager to refresh status. relogin does nothing while either flag blocks it. send turns
 * encoded bytes back into a string for OpenFireManager, and dispatchReply maps reply codes to
 * MessageCenter messages.
 */
package com.belberex.hp.device;

import android.util.Log;

import com.belberex.hp.connection.SessionManager;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.http.GeneralCallback;

import java.nio.charset.Charset;

/**
 * 设备命令通道：命令（CommandEncoder 编码的 JSON）经 XMPP 聊天消息发给 设备ID@域名，
 * 登录、连接检测和重新登录交给 OpenFireManager / XmppConnecManager。
 * 设备应答由 ConnecMethod.judgeAction 分发；称重传感器的应答用与请求相同的命令码，经 dispatchReply 发给 MessageCenter：
 * 0xF6 打开 → 1000，0xF4 关闭 → 1001，0xF0 净重 → 1002，0xF2 毛皮 → 1003，0xEE 校准结果 → 1004（后三者 obj 为 CONTENT）。
 */
public class DeviceCommander {
	private static final String TAG = DeviceCommander.class.getSimpleName();

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** 允许自动重新登录；手动重连期间置为 false，重连结束后恢复 */
	public static volatile boolean autoReconnect = true;

	/** 正在登录或重新登录 */
	public static volatile boolean isConnecting = false;

	public interface ReconnectCallback {
		void onSuccess();

		void onFailure();

		void onError();
	}

	/**
	 * 在后台用保存的帐号登录 XMPP：成功 onSuccess，登录失败 onFailure，出现异常（如连不上服务器）onError
	 */
	public static void connect(final ReconnectCallback callback) {
		// Set before the thread starts, so a relogin call arriving meanwhile returns early.
		isConnecting = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An array so the anonymous callback can change it. It keeps a later path from
				// answering the ReconnectCallback again after one has already answered.
				final boolean[] answered = {false};
				try {
					OpenFireManager.init(new GeneralCallback() {
						@Override
						public void getReturn(boolean result) {
							// 只回调一次
							if (answered[0]) {
								return;
							}
							answered[0] = true;
							finishConnecting();
							if (result) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "登录失败:" + e.getMessage());
					if (!answered[0]) {
						answered[0] = true;
						finishConnecting();
						callback.onError();
					}
				}
				// If init returned without calling back and without throwing, the attempt counts
				// as a failure.
				if (!answered[0]) {
					finishConnecting();
					callback.onFailure();
				}
			}
		}).start();
	}

	private static void finishConnecting() {
		isConnecting = false;
		autoReconnect = true;
		// 刷新会话状态，通知页面
		SessionManager.getInstance().checkStatus(new ConfirmCallback() {
		});
	}

	/**
	 * 检测是否在线，结果 "0" 在线、"-1" 离线，交给 onResult(String)
	 */
	public static void checkConnection(final ConfirmCallback callback) {
		OpenFireManager.checkConnectXmpp(new GeneralCallback() {
			@Override
			public void getReturn(final boolean online) {
				// Goes through the callback's post instead of calling onResult directly on the
				// thread that delivered the result.
				callback.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(online ? "0" : "-1");
					}
				});
			}
		});
	}

	/**
	 * 断线重新登录；已在登录中或手动重连时不做
	 */
	public static void relogin() {
		// Example: while connect is running isConnecting is true, so a disconnect in that window
		// starts no second login.
		if (isConnecting || !autoReconnect) {
			return;
		}
		isConnecting = true;
		XmppConnecManager.breakLineReLogin(new GeneralCallback() {
			@Override
			public void getReturn(boolean result) {
				Log.e(TAG, "重新登录结果:" + result);
				finishConnecting();
			}
		});
	}

	/**
	 * 发送命令给设备
	 */
	public static void send(String deviceId, byte[] command) {
		// Commands are UTF-8 JSON bytes from CommandEncoder, so decoding with UTF-8 recovers the
		// original text.
		OpenFireManager.sendMsg(deviceId, new String(command, UTF_8));
	}

	/**
	 * 发送命令给当前连接的设备；无网络（userNetLevel 为 -1）或没有连接的设备时不发送
	 */
	public static void send(int userNetLevel, byte[] command) {
		String deviceId = Configuration.getConnectDeviceId();
		// A null device ID means no device is currently connected.
		if (userNetLevel < 0 || deviceId == null) {
			return;
		}
		send(deviceId, command);
	}

	/**
	 * 分发 ConnecMethod 不处理的设备应答
	 */
	public static void dispatchReply(int commandType, String content) {
		// The cast compares only the low byte. For example, 246 and 0x1F6 both match the 0xF6
		// case.
		switch ((byte) commandType) {
			case (byte) 0xF6:
				MessageCenter.getInstance().post(1000, null);
				break;
			case (byte) 0xF4:
				MessageCenter.getInstance().post(1001, null);
				break;
			case (byte) 0xF0:
				// The three data replies pass content through unchanged for the page to parse.
				MessageCenter.getInstance().post(1002, content);
				break;
			case (byte) 0xF2:
				MessageCenter.getInstance().post(1003, content);
				break;
			case (byte) 0xEE:
				MessageCenter.getInstance().post(1004, content);
				break;
			default:
				Log.e(TAG, "未处理的设备应答:" + commandType);
				break;
		}
	}
}
