/*
 * Static helpers around the XMPP connection returned by XmppConnecManager: login and in-band
 * registration, adding and removing roster entries, checking presence, sending chat messages,
 * command JSON and files, and receiving files. Incoming message bodies enter through judgeAction,
 * which switches on COMMAND_TYPE. Depending on the type, it saves feed info in O2obCacheManager,
 * records the heartbeat time in Configuration, posts a Message to the handler held by
 * O2obEventHandler, or hands the reply to DeviceCommander. Presence results are written back to
 * the Device table and announced by broadcast. getOnlineStatus, addFriend and getOnLineFile do
 * their work on new threads and return at once.
 */
package com.belberex.hp.signalling.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.O2obUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnecMethod {
	private static String TAG = ConnecMethod.class.getName();
	
	/**
	 * Marks the device at index curI online (state 1) when result is zero or more, and offline
	 * (state 0) when it is negative. It then saves the device through DeviceService and broadcasts
	 * "homepage.action.refreshDevieList". A bad index or any other failure is caught and printed,
	 * and the stored state is left as it was.
	 */
	private static void response(List<Device> deviceList, int curI, int result) {
		try {
			JSONObject json = new JSONObject();
			json.put("INDEX", curI);
			json.put("STATE", result);
			Device mDevice = deviceList.get(curI);
			if (result >= 0) {
				mDevice.setDeviceState(1);
			} else {
				mDevice.setDeviceState(0);
			}
			DeviceService.getInstance().updateDevice(mDevice);
			Intent mIntent = new Intent("homepage.action.refreshDevieList");
			Configuration.getContext().sendBroadcast(mIntent);
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Decides the online state for deviceList[curI] from roster presence. With the network up and
	 * an empty roster, it returns without touching the device. With the network down, it first
	 * records the device as offline, then still waits and scans the roster. After sleeping time
	 * ms, every entry whose JID contains user in lower case sets the state from its presence, so
	 * with several matches the last one wins; for example, user "Pet1" matches both "pet1@host"
	 * and "pet10@host".
	 */
	private static void handle(List<Device> deviceList, String user, int curI, int time){
		Context mConnext = O2obApplication.getInstance();
		Roster roster = XmppConnecManager.getConnection().getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		if (Configuration.isConnectNetwork(mConnext) && entries.size() == 0) {
			return;
		}
		if (!Configuration.isConnectNetwork(mConnext)) {
			response(deviceList, curI, -1);
		}
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (RosterEntry entry : entries) {
			if (entry.getUser().contains(user.toLowerCase())) {
				Presence presence = roster.getPresence(entry.getUser());
				System.out.println(entry.getUser() + " presence.isAvailable() = " + presence.isAvailable());
				if (presence.isAvailable()) {
					response(deviceList, curI, 1);
				} else {
					response(deviceList, curI, -1);
				}
			}
		}
	}

	/**
	 * Runs handle on a new thread with a 1000 ms wait and returns at once. The caller learns the
	 * outcome only through the updated Device row and the refresh broadcast.
	 */
	public static void getOnlineStatus(final List<Device> deviceList, final String user, final int curI) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				handle(deviceList, user, curI, 1000);
			}
		};
		new Thread(task).start();
	}

	/**
	 * Looks up the bare JID userName@domain, with the domain taken from ApiConfig. Returns false
	 * when that JID is not in the roster or removeEntry throws, and true only once the removal
	 * succeeds.
	 */
	public static boolean deleteFriends(String userName) {
		boolean result = false;
		Roster roster = XmppConnecManager.getConnection().getRoster();
		RosterEntry entry = roster.getEntry(userName + "@" + ApiConfig.getInstance().getXmppDomain());
		if (entry != null) {
			try {
				roster.removeEntry(entry);
				result = true;
				Log.e(TAG, "删除好友：" + userName + "成功");
			} catch (XMPPException e) {
				e.printStackTrace();
				Log.e(TAG, "删除好友：" + userName + "失败");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Enables SASL PLAIN at preference index 0 before logging in. Returns false only when no
	 * connection exists; a failed authentication surfaces as the exception from login rather than
	 * as false.
	 */
	public static boolean login(String account, String password) throws Exception {
		if (XmppConnecManager.getConnection() == null) {
			return false;
		}
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XmppConnecManager.getConnection().login(account, password);
		return true;
	}

	/**
	 * Registers an account in-band by sending an IQ set to the server's service name and waiting
	 * for the matching reply. Results map to Constant codes: XMPPNULL with no connection,
	 * REGISTNOR when nothing arrives within SmackConfiguration's packet reply timeout, REGISTSUC
	 * for an IQ result, REGISTEXI when the error text equals "conflict(409)" ignoring case, and
	 * REGISTFAI for any other error.
	 */
	public static int regist(String account, String password) {
		if (XmppConnecManager.getConnection() == null) {
			return Constant.XMPPNULL;
		}
		Registration reg = new Registration();
		reg.setType(IQ.Type.SET);
		reg.setTo(XmppConnecManager.getConnection().getServiceName());
		// Smack 3.2 的 Registration 以属性表写出 <username>、<password> 等字段
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", account);// 注意这里createAccount注册时，参数是username，不是jid，是“@”前面的部分。
		attributes.put("password", password);
		attributes.put("android", "geolo_createUser_android");// 标志是android手机创建的
		reg.setAttributes(attributes);
		// The collector matches only IQs carrying this request's packet ID. It must exist before
		// sendPacket, or a quick reply could arrive before anything is listening for it.
		PacketFilter filter = new AndFilter(new PacketFilter[] { new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(IQ.class) });
		PacketCollector collector = XmppConnecManager.getConnection().createPacketCollector(filter);
		XmppConnecManager.getConnection().sendPacket(reg);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling removes the collector from the connection, so it stops queuing packets once
		// the single reply has been read or the wait has timed out.
		collector.cancel();
		if (result == null) {
			Log.e("RegistActivity", "No response from server.");
			return Constant.REGISTNOR;
		} else if (result.getType() == IQ.Type.RESULT) {
			return Constant.REGISTSUC;
		} else {
			if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
				Log.e("RegistActivity", "IQ.Type.ERROR: " + result.getError().toString());
				return Constant.REGISTEXI;
			} else {
				Log.e("RegistActivity", "IQ.Type.ERROR: " + result.getError().toString());
				return Constant.REGISTFAI;
			}
		}
	}

	/**
	 * Adds user@domain to the roster in group "Friends" with no nickname, on a new thread. The
	 * caller gets no result, and failures are only printed.
	 */
	public static void addFriend(final String user) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Roster roster = XmppConnecManager.getConnection().getRoster();
					roster.createEntry(user + "@" + ApiConfig.getInstance().getXmppDomain(), null, new String[] { "Friends" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(task).start();
	}
	
	/**
	 * Ignores a null, empty or "{}" body. COMMAND_TYPE is read as a string and then parsed, so a
	 * missing key yields "" and a NumberFormatException; the outer catch prints it and the message
	 * is dropped. Types without a case go to DeviceCommander.dispatchReply with the parsed type
	 * and CONTENT.
	 */
	public static void judgeAction(String body) {
		try {
			if (body == null || body.equals("{}") || body.equals("")) {
				return;
			}
			JSONObject jobj = new JSONObject(body);
			String str_comtype = jobj.optString("COMMAND_TYPE");
			String content = jobj.optString("CONTENT");
			String puid = jobj.optString("PUID");
			// The set, add and delete feed-plan replies share one handler, and the audio-status
			// case receives the whole body rather than CONTENT.
			switch (Integer.parseInt(str_comtype)) {
				case Constant.TYPE_ADD_DEVICE_RSP:
					handleAddDevice(content);
					break;
				case Constant.TYPE_FEEDING_RSP:
					handlerFeedPetAction(puid, content);
					break;
				case Constant.TYPE_GET_VIDEO_RSP:
					getVideoRsp(content);
					break;
				case Constant.TYPE_SET_FEED_PLAN_RSP:
					handleSetFeetPlanRsp(puid, content);
					break;
				case Constant.TYPE_GET_VIDEO_FAIL_ROOM_FULL:
					getVideoFailByRoomFull();
					break;
				case Constant.TYPE_SEND_HEARTBEAT_RSP:
					handleHeartbeatResponse(puid);
					break;
				case Constant.TYPE_ADD_FEED_PLAN_RSP:
					handleSetFeetPlanRsp(puid, content);
					break;
				case Constant.TYPE_DEL_FEED_PLAN_RSP:
					handleSetFeetPlanRsp(puid, content);
					break;
				case Constant.TYPE_SET_AUDIO_STATUS_RSP:
					handleSetAudioStatusRsp(body);
					break;
				case Constant.TYPE_GET_EQUIPMENT_STATUS_RSP:
					handleGetEquipmentStatus(content);
					break;
				case Constant.TYPE_UPDATE_PU_VERSION_RSP:
					handleUpdatePuVersionRsp(content);
					break;
				default:
					DeviceCommander.dispatchReply(Integer.parseInt(str_comtype), content);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses CONTENT as JSON and posts it with what 937 to the shared handler. Nothing is posted
	 * when no handler is registered or when CONTENT is not a JSON object.
	 */
	private static void handleUpdatePuVersionRsp(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			O2obEventHandler eHandler = O2obEventHandler.getInstance();
			Handler handler = eHandler.getHandler();
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = jobj;
				msg.what = 937;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same pattern as handleUpdatePuVersionRsp, posting the parsed status object with what 936.
	 */
	private static void handleGetEquipmentStatus(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			O2obEventHandler eHandler = O2obEventHandler.getInstance();
			Handler handler = eHandler.getHandler();
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = jobj;
				msg.what = 936;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only logs the full message body; it changes no state and posts no message.
	 */
	private static void handleSetAudioStatusRsp(String body) {
		Log.e(TAG, body);
	}

	/**
	 * Expects lastFeedTime and nextFeedTime objects and a todayFeedCount string in CONTENT. Absent
	 * keys reach saveFeedInfo as null or "" because of the opt getters, and CONTENT that cannot be
	 * parsed saves nothing.
	 */
	private static void handleSetFeetPlanRsp(String puid, String body) {
		try {
			JSONObject jobj = new JSONObject(body);
			O2obCacheManager.saveFeedInfo(puid, jobj.optJSONObject("lastFeedTime"), jobj.optJSONObject("nextFeedTime"), jobj.optString("todayFeedCount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the reply time. HeartbeatService.check compares the current time against it to decide
	 * whether to keep sending heartbeats.
	 */
	private static void handleHeartbeatResponse(String puid) {
		Configuration.setHeartbeatTime(System.currentTimeMillis());
	}

	/**
	 * Posts the CONTENT string itself, unparsed, with what 901, and skips posting when no handler
	 * is registered.
	 */
	private static void handleAddDevice(String addStatus) {
		O2obEventHandler eHandler = O2obEventHandler.getInstance();
		Handler handler = eHandler.getHandler();
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = addStatus;
			msg.what = 901;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Forwards the reply with what 903 only while Configuration.isCapture is set; otherwise the
	 * reply is dropped.
	 */
	private static void getVideoRsp(String data) {
		if (Configuration.isCapture) {
			O2obEventHandler eHandler = O2obEventHandler.getInstance();
			Handler handler = eHandler.getHandler();
			Message msg = handler.obtainMessage();
			msg.what = 903;
			msg.obj = data.toString();
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts what 911 with no payload.
	 */
	private static void getVideoFailByRoomFull() {
		O2obEventHandler eHandler = O2obEventHandler.getInstance();
		Handler handler = eHandler.getHandler();
		Message msg = handler.obtainMessage();
		msg.what = 911;
		handler.sendMessage(msg);
	}
	
	/**
	 * CONTENT must hold a feedInfo object and a data array. The feedInfo fields are cached for
	 * puid first, and the data array is then posted with what 922 and arg1 0. Without feedInfo,
	 * the cache call throws; the catch prints it and no message is posted.
	 */
	private static void handlerFeedPetAction(String puid, String body) {
		try {
			O2obEventHandler eHandler = O2obEventHandler.getInstance();
			Handler handler = eHandler.getHandler();
			Message msg = handler.obtainMessage();
			JSONObject jobj = new JSONObject(body);
			JSONArray jarr = jobj.optJSONArray("data");
			JSONObject feedInfoJson = jobj.optJSONObject("feedInfo");
			O2obCacheManager.saveFeedInfo(puid, feedInfoJson.optJSONObject("lastFeedTime"), feedInfoJson.optJSONObject("nextFeedTime"), feedInfoJson.optString("todayFeedCount"));
			msg.what = 922;
			msg.arg1 = 0;
			msg.obj = jarr;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理接收文件
	 */
	public static void getOnLineFile(final Context context) {
		// Registers a ChatFileTransferListener on a new thread. Incoming transfer requests are
		// then handled by that listener with the given context.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					FileTransferManager fileTransferManager = new FileTransferManager(XmppConnecManager.getConnection());
					FileTransferListener listener = new ChatFileTransferListener(context);
					fileTransferManager.addFileTransferListener(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(task).start();
	}
	
	/**
	 * 广播接收到的文件路径
	 */
	private static void sendBroadcastFile(Context context, String filepath) {
		// Receivers listen for the "file_receiver" action and read the saved file's absolute path
		// from the "path" extra.
		Intent intent = new Intent();
		intent.setAction("file_receiver");
		intent.putExtra("path", filepath);
		context.sendBroadcast(intent);
	}

	//获得文件
	static class ChatFileTransferListener implements FileTransferListener {
		/**
		 * Used only to send the "file_receiver" broadcast once a transfer completes.
		 */
		Context context;
		public ChatFileTransferListener(Context context) {
			this.context = context;
		}
		public void fileTransferRequest(FileTransferRequest request) {
			try {
				String fileName = request.getFileName();
				if (fileName != null) {
					// 只保留文件名，防止路径穿越
					fileName = new File(fileName).getName();
				}
				// Only the last path segment of the sent name is kept, so "dir/sub/a.jpg" is
				// stored directly under the external storage root as a.jpg. A null name gives a
				// file literally named "null".
				String s = Environment.getExternalStorageDirectory() + "/" + fileName;
				final File insFile = new File(s);
				final IncomingFileTransfer infiletransfer = request.accept();
				// recieveFile returns without waiting for the data, which is why completion is
				// tracked on a separate thread.
				infiletransfer.recieveFile(insFile);
				// 接收在后台线程进行，文件写完后再广播路径（不能在此等待：数据包也由本线程分发）
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls every 100 ms, and an interrupt ends the wait with no broadcast.
						// Only the complete status broadcasts the path, so errored or cancelled
						// transfers produce nothing.
						while (!infiletransfer.isDone()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return;
							}
						}
						if (infiletransfer.getStatus() == FileTransfer.Status.complete) {
							sendBroadcastFile(context, insFile.getAbsolutePath());
						}
					}
				}).start();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the outgoing command string, with the type stored as a number. For example,
	 * packageCommand(Constant.TYPE_SEND_HEARTBEAT, "") yields an object with that type, this
	 * device's CUID and an empty CONTENT, which HeartbeatService sends. A failed put is printed,
	 * and whatever was added so far is still returned.
	 */
	public static String packageCommand(byte commandType, Object content) {
		JSONObject commJson = new JSONObject();
		try {
			commJson.put("COMMAND_TYPE", commandType);
			commJson.put("CUID", O2obUtil.getDeviceID()); // 设备唯一识别ID
			commJson.put("CONTENT", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commJson.toString();
	}

	/**
	 * Opens a new Chat to account on each call, with no message listener, and sends content as the
	 * body. Send failures are only printed.
	 */
	public static void sendTalkMsg(String account, String content) {
		Chat chat = XmppConnecManager.getConnection().getChatManager().createChat(account, null);
		try {
			chat.sendMessage(content);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends to account with a fixed resource appended, using the description "descr". The method
	 * reports nothing about whether the transfer finished; errors thrown by sendFile are only
	 * printed.
	 */
	public static void sendTalkFile(String account, String filepath) {
		FileTransferManager fileTransferManager = new FileTransferManager(XmppConnecManager.getConnection());
		OutgoingFileTransfer outgoingFileTransfer = fileTransferManager.createOutgoingFileTransfer(account + "/Spark 2.6.3");
		File insfile = new File(filepath);
		try {
			outgoingFileTransfer.sendFile(insfile, "descr");
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

}
