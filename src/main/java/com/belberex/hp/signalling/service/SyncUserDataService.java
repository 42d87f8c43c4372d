/*
 * A background service that reads the active account from the cached config when it is created. It
 * starts downloads of the user icon, non-default device icons and missing feed audio, guarded by a
 * shared flag, and applies the account's push-acceptance setting. A runtime receiver re-checks the
 * XMPP link when connectivity changes, and turns incoming push broadcasts into a saved message row
 * plus a system notification. Each start command fetches the shared XMPP connection on a worker
 * thread, attaches a roster listener and replays the current presences, so each device's online
 * state in the local database follows the roster. Downloads report completion only through
 * broadcasts that other screens listen for.
 */
package com.belberex.hp.signalling.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.http.HttpAsyncTask;
import com.belberex.hp.http.InvokeRequest;
import com.belberex.hp.http.ui.JSONObjectResponseProcesser;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.date.DateUtils;
import com.belberex.hp.util.http.GeneralCallback;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户数据同步
 * 
 */
public class SyncUserDataService extends Service {
	private String TAG = SyncUserDataService.class.getName();;// LOG_TAG
	private String username;// openfire号
	public String password;// openfire密码
	public String userType; // 平台
	Config configUser = null;// Config表
	public Context mContext; // 上下文
	/**
	 * Static and public, so the connection obtained in onStartCommand outlives this instance; it
	 * is written from a worker thread.
	 */
	public static XMPPConnection con = null;
	static {
		try {
			// Loading the class runs its static initializer, which in Smack arranges automatic
			// reconnection for connections created afterwards; a failure here is only printed.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only started.
		return null;
	}

	/**
	 * 服务创建时调用
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// The account fields must be filled before syncUserData, because syncUserIcon branches on
		// userType.
		configUser = O2obCacheManager.getConfigUser();
		username = configUser.getActiveUser();
		password = configUser.getActiveUserPsd();
		userType = configUser.getActiveUsertype();
		syncUserData();
		setAccptPushMessage();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(O2obCommonValues.ACTION_ACCPT_PUSH_MESSAGE);
		// The receiver is registered after the sync starts and is unregistered in onDestroy. Only
		// senders holding the app's signature permission (the app itself, and the system) reach it.
		registerReceiver(mReceiver, mFilter, "com.belberex.hp.permission.ACCPT_PUSH_MESSAGE", null);
	}

	/**
	 * 动态配置账户推送信息
	 */
	private void setAccptPushMessage() {
		// Status 1 adds the current user's name to the accepted push list and any other value
		// removes it; the status is looked up by the shown user, while the list uses the O2OBUser
		// name.
		int status = O2obCacheManager.getAccepMessagePushStatus(configUser
				.getShowUser());
		if (status == 1) {// 添加用户离线消息动态接收
			Configuration.addAcceptPuPush(Configuration.getO2OBUser()
					.getUsername());
		} else {// 移除
			Configuration.removeAcceptPuPush(Configuration.getO2OBUser()
					.getUsername());
		}
	}

	/**
	 * 同步用户相关图标
	 */
	private void syncUserData() {
		// The flag is static and is set before the downloads are launched, so later creations of
		// the service in the same process do not start them again, whatever their outcome.
		if (!Configuration.isInitData) {// 添加初始化标识
			Configuration.isInitData = true;
			syncUserIcon();// 同步用户图标信息
			syncDeviceIcon(); // 同步设备图标信息
			syncDeviceFeedSound(); // 同步设备喂食声音
		}

	}

	/**
	 * 同步喂食器反馈
	 */
	private void syncDeviceFeedSound() {
		// Loads every stored device, not only the current user's, and acts only on devices whose
		// audio type is 3.
		List<Device> list = DeviceService.getInstance().loadAllDevice();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getDeviceAudioType().intValue() == 3) {// 只处理音频类型为3的设备
				String gexingRecordFileParentDir = O2obUtil
						.getFeedAudioDirPath(list.get(i).getDeviceId());
				File file = new File(gexingRecordFileParentDir);
				// Any file in the device's audio folder counts as present audio; only an empty
				// folder triggers a download for that device id.
				if (file.list().length > 0) {// 判断是否存在
					// 本地有喂食音频
				} else {
					// 本地无喂食音频，需要下载
					downLoadDeviceFeedSound(list.get(i).getDeviceId());
				}
			}
		}
	}

	/**
	 * 同步用户最近的设备图标信息
	 */
	private void syncDeviceIcon() {
		// Icons in this default list ship with the app; any other name is fetched from the server
		// into the files dir.
		List<String> defaultIconList = O2obUtil.getDeviceDefaultIcon();

		List<Device> deviceList = DeviceService.getInstance().queryDevice(
				"where DEVICE_USER=?",
				new String[] { Configuration.getO2OBUser().getUsername() });
		for (int i = 0; i < deviceList.size(); i++) {
			Device mDevice = deviceList.get(i);
			String iconName = mDevice.getDeviceIcon();
			if (!defaultIconList.contains(iconName)) {// 不是默认图标
				downLoadDeviceIcon(iconName);
			}
		}
	}

	/**
	 * 同步用户图标
	 */
	private void syncUserIcon() {
		// Phone and main-account users fetch their icon by file name from the app server; any
		// other user type downloads from the stored icon URL. Both branches write the icon to the
		// same files-dir path.
		if (userType.equals(PlatfromSupport.PHONE.toString())
				|| userType.equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {

			InvokeRequest request = new InvokeRequest("image?method=getImage");
			request.setRequestType(InvokeRequest.TYPE_DOWNLOAD_IMAGE);
			request.addParameter("type", "userIcon");
			request.addParameter("imageFileName", Configuration.getUserIconName());
			request.setImageCachePath(mContext.getFilesDir()
					+ "/"
					+ Configuration.getUserIconName());
			JSONObjectResponseProcesser processor = new JSONObjectResponseProcesser() {

				@Override
				public void updateView(JSONObject result) {

					// 简单的更新view
					O2obApplication.getInstance().reMoveIconBitmap(
							Configuration.getUserIconName());// 移除图标
					mContext.sendBroadcast(new Intent(
							"homepage.action.updateUserIcon"));
				}

				// Failure also broadcasts the refresh, so the homepage redraws with whatever icon
				// it has; the base class decides the return value.
				@Override
				public boolean disposeFail() {
					mContext.sendBroadcast(new Intent(
							"homepage.action.updateUserIcon"));
					return super.disposeFail();
				}

			};
			HttpAsyncTask task = new HttpAsyncTask(processor);
			task.execute(request);
		} else {
			// 非手机号，非主账号
			InvokeRequest request = new InvokeRequest();
			// This request type takes a full image URL instead of a server-side file name.
			request.setRequestType(InvokeRequest.TYPE_DOWNLOAD_DSF_IMAGE);
			request.addParameter("imageUrl", Configuration.getO2OBUser().getUsericon());// 最近的userIcon
			request.setImageCachePath(mContext.getFilesDir() + "/"
					+ Configuration.getUserIconName());
			Log.e(TAG, mContext.getFilesDir() + "/"
					+ Configuration.getUserIconName());
			JSONObjectResponseProcesser processor = new JSONObjectResponseProcesser() {

				@Override
				public void updateView(JSONObject result) {
					Log.e(TAG, "下载的图标名称:"
							+ Configuration.getO2OBUser().getUsericon());
					Log.e(TAG,
							"保存的路径:" + mContext.getFilesDir() + "/"
									+ Configuration.getUserIconName());
					// 简单的更新view
					O2obApplication.getInstance().reMoveIconBitmap(
							Configuration.getUserIconName());// 移除图标
					mContext.sendBroadcast(new Intent(
							"homepage.action.updateUserIcon"));
				}

				@Override
				public boolean disposeFail() {
					mContext.sendBroadcast(new Intent(
							"homepage.action.updateUserIcon"));
					return super.disposeFail();
				}

			};
			HttpAsyncTask task = new HttpAsyncTask(processor);
			task.execute(request);
		}
	}

	/**
	 * Rejects names that resolve outside the files dir, such as "../x.png", before any request is
	 * made. On success it evicts the cached bitmap and tells both the device list and the
	 * equipment page to refresh. Failure uses the processor's default handling.
	 */
	public void downLoadDeviceIcon(final String iconName) {
		if (!isInsideFilesDir(new File(mContext.getFilesDir() + "/" + iconName))) {
			Log.e(TAG, "图标名称无效:" + iconName);
			return;
		}
		InvokeRequest request = new InvokeRequest("image?method=getImage");
		request.setRequestType(InvokeRequest.TYPE_DOWNLOAD_IMAGE);
		request.addParameter("type", "deviceIcon");
		request.addParameter("imageFileName", iconName);
		request.setImageCachePath(mContext.getFilesDir() + "/" + iconName);
		JSONObjectResponseProcesser processor = new JSONObjectResponseProcesser() {

			@Override
			public void updateView(JSONObject result) {
				Log.e(TAG, "下载的图标名称:" + iconName);
				O2obApplication.getInstance().reMoveIconBitmap(iconName);// 移除图标
				mContext.sendBroadcast(new Intent("homepage.action.refreshDevieList"));
				mContext.sendBroadcast(new Intent("EquipmentPage.action.updateDeviceIcon"));
			}
		};
		HttpAsyncTask task = new HttpAsyncTask(processor);
		task.execute(request);
	}

	/**
	 * 判断文件是否位于应用files目录内
	 */
	private boolean isInsideFilesDir(File file) {
		// Canonical paths resolve ".." and symlinks. Requiring the base plus a separator as the
		// prefix rejects the files dir itself and siblings such as ".../files2". Example: base
		// /data/app/files with the name "../shared_prefs/a" becomes /data/app/shared_prefs/a,
		// which returns false. An IOException also returns false, so the icon is skipped.
		try {
			String base = mContext.getFilesDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 下载喂食音频
	 */
	private void downLoadDeviceFeedSound(final String mAudioFileName) {
		// Network and file I/O run in doInBackground on a worker thread; the pre and post hooks
		// add nothing.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected String doInBackground(String... params) {
				int byteread = 0; // 读取的字节数
				try {
					Log.e(TAG, "正在下载喂食声音");
					// The device id passed in serves as both the audio file name on the server
					// (plus ".amr") and the key of the local audio folder.
					String urlStr = ApiConfig.getInstance().getBaseUrl() + "downloadFeedAudio?audioFileName="
							+ mAudioFileName + ".amr";
					System.out.println(urlStr);
					URL url = new URL(urlStr + O2obUtil.getAuthParam());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					byte[] bs = new byte[1024];
					String fileName = O2obUtil
							.getFeedAudioDirPath(mAudioFileName) + "/"
							+ mAudioFileName + ".amr";
					OutputStream os = new FileOutputStream(fileName);
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((byteread = is.read(bs)) != -1) {
						os.write(bs, 0, byteread);
					}
					os.close();
					is.close();
					Log.e(TAG, "结束下载喂食声音");
					// The reused updateUserIcon action is the only completion signal for the
					// audio.
					mContext.sendBroadcast(new Intent(
							"homepage.action.updateUserIcon"));
				} catch (Exception e) {
					// On any exception the stack trace is printed and no broadcast is sent.
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}.execute();

	}

	/**
	 * Handles two actions: connectivity changes trigger an XMPP check, and push broadcasts carry a
	 * JSON message in the "text" extra.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 网络变化时检查xmpp连接，断开则重连
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				connectXmpp();
			}
			if (intent.getAction().equals(
					O2obCommonValues.ACTION_ACCPT_PUSH_MESSAGE)) {
				// 接受到通知
				String message = intent.getStringExtra("text");
				JSONObject jSONObject;
				try {
					jSONObject = new JSONObject(message);
					UMessage msgs = new UMessage(jSONObject);
					UTrack.getInstance(context).trackMsgClick(msgs, false);
                    handlerMessage(msgs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 处理自定义消息结构
	 * 
	 * @param msg
	 */
	protected void handlerMessage(UMessage msg) {
		
		// 处理自定义消息
		Intent mIntent = new Intent(this,ServiceMessageActivity.class);
		// Tapping the notification opens ServiceMessageActivity.
		showNotification(this, msg, mIntent);
	}

	/**
	 * 系统通知显示的地方
	 * 
	 * @param context
	 * @param msg
	 * @param intent
	 */

	public void showNotification(Context context, UMessage msg, Intent intent) {
		// msg.text must be JSON with a "type" string and a "content" object. The type picks which
		// fields are read and which device record is updated. A non-empty device name afterwards
		// is what allows the message to be saved and shown.
		O2obUser user = Configuration.getO2OBUser();
		/**
		 * 根据不同的消息类型做不同的处理，保存消息并在通知栏显示 设备名称 + 标题
		 */

		String title = msg.title;// 消息对应的标题
		String message = null;// 消息
		JSONObject contentJobj = null;// content json对象
		String strDeviceName = "";// 设备名称
		// 对title字段做不同的显示
		try {
			// 解析json字符串
			JSONObject jobj = new JSONObject(msg.text);
			Log.e(TAG, jobj.toString());
			String type = jobj.optString("type");
			contentJobj = jobj.optJSONObject("content");
			// 根据不同的类型进行UI筛选
			// 喂食
			if ("feedPet".equals(type)) {
				String time = DateUtils.millConvertToDateStr(
						contentJobj.optLong("feedTime"), "HH:mm");
				String puid = contentJobj.getString("puid");
				int feedNum = Integer.parseInt(contentJobj.getString("feedNum"));
				strDeviceName = DeviceService.getInstance().getDevicenName(puid);
				message = "在" + time + "喂食" + 50 * feedNum + "g";
			}
			// 版本升级
			else if ("versionUpdate".equals(type)) {
				strDeviceName = contentJobj.getString("deviceName");
				String versionCode = contentJobj.getString("versionCode");
				String versionName = contentJobj.getString("versionName");
				String puid = contentJobj.getString("puid");

				message = msg.text;
				Device mDevice = DeviceService.getInstance().getDevice(puid);
				mDevice.setDeviceVersionCode(versionCode); 
				mDevice.setDeviceVersionName(versionName);
				DeviceService.getInstance().saveDevice(mDevice);
				try {
					JSONObject mJobj = new JSONObject();
					mJobj.put("VersionStatus", "3");
					mJobj.put("PUID", puid);
					O2obEventHandler eHandler = O2obEventHandler.getInstance();
					Handler handler = eHandler.getHandler();
					// A null handler means no screen is listening, and the status update is
					// dropped.
					if (handler != null) {
						Message message1 = handler.obtainMessage();
						message1.obj = mJobj;
						message1
								.what= 936;
						handler.sendMessage(message1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// ota升级响应
			else if ("otaUpdate".equals(type)) {
				// optString yields "" for missing keys, and an empty device name later stops the
				// save and the notification. This branch changes no device record and posts status
				// "4".
				strDeviceName = contentJobj.optString("deviceName");
				String puid = contentJobj.optString("puid");
				message = msg.text;
				try {
					JSONObject mJobj = new JSONObject();
					mJobj.put("VersionStatus", "4");
					mJobj.put("PUID", puid);
					O2obEventHandler eHandler = O2obEventHandler.getInstance();
					Handler handler = eHandler.getHandler();
					if (handler != null) {
						Message message1 = handler.obtainMessage();
						message1.obj = mJobj;
						message1.what = 936;
						handler.sendMessage(message1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}// 升级成功
			else if ("otaUpdateSuccess".equals(type)) {
				strDeviceName = contentJobj.optString("deviceName");
				String puid = contentJobj.optString("puid");
				message = msg.text;
				Device mDevice = DeviceService.getInstance().getDevice(puid);
				mDevice.setDeviceFirmwareStatus("0"); 
				DeviceService.getInstance().saveDevice(mDevice);
				try {
					JSONObject mJobj = new JSONObject();
					mJobj.put("VersionStatus", "5");// 表示升级完成
					mJobj.put("PUID", puid);
					O2obEventHandler eHandler = O2obEventHandler.getInstance();
					Handler handler = eHandler.getHandler();
					if (handler != null) {
						Message message1 = handler.obtainMessage();
						message1.obj = mJobj;
						message1.what=936;
						handler.sendMessage(message1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}else if("otaUpdateFailure".equals(type)){
				strDeviceName = contentJobj.optString("deviceName");
				String puid = contentJobj.optString("puid");
				message = msg.text;
				Device mDevice = DeviceService.getInstance().getDevice(puid);
				mDevice.setDeviceFirmwareStatus("0"); 
				DeviceService.getInstance().saveDevice(mDevice);
				try {
					JSONObject mJobj = new JSONObject();
					mJobj.put("VersionStatus", "6");// 表示升级失败
					mJobj.put("PUID", puid);
					O2obEventHandler eHandler = O2obEventHandler.getInstance();
					Handler handler = eHandler.getHandler();
					if (handler != null) {
						Message message1 = handler.obtainMessage();
						message1.obj = mJobj;
						message1
								.what = 936;
						handler.sendMessage(message1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty name stops the method here, so neither a message row nor a notification is
		// created.
		if (strDeviceName == null || "".equals(strDeviceName)) {
			// 设备名称为空直接返回
			return;
		} else {
			// Only feed pushes carry feedTime; the other types are stamped with the current time.
			long time = contentJobj.optLong("feedTime", 0);
			if (time == 0) {// 当前默认系统时间
				time = System.currentTimeMillis();
			}
			// 保存消息实体
			com.belberex.hp.SQLiteManager.greendao.model.Message msgModel = new com.belberex.hp.SQLiteManager.greendao.model.Message();
			msgModel.setMsg_account(user.getUsername());
			msgModel.setMsg_date(DateUtils.formatDate(time, "HH:mm"));
			msgModel.setMsg_full_date(DateUtils.formatDate(time,
					"yyyy-MM-dd HH:mm"));
			msgModel.setMsg_details(message);
			// Saved as unread ("0"), with both a short time and a full date for list display.
			msgModel.setMsg_read("0");
			msgModel.setMsg_name(strDeviceName);// 设备名称
			MessageService.getInstance().saveMessage(msgModel);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// 定义Notification的各种属性
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);
			mBuilder.setAutoCancel(true);// 设置为true，通知栏点击离开，就会进行消息的移除
			// The builder sets only auto-cancel. The icon, sound, vibration and custom layout are
			// then written straight onto the built Notification's fields.
			Notification mNotification = mBuilder.build();

			mNotification.icon = R.drawable.ic_launcher;
			mNotification.defaults |= Notification.DEFAULT_SOUND;// 设置使用默认的响铃。
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 添加震动

			RemoteViews remoteView = new RemoteViews(getPackageName(),
					R.layout.notification_view);
			remoteView.setImageViewResource(R.id.notification_large_icon,
					R.drawable.ic_launcher);
			// The shown title is the device name followed directly by the push title.
			remoteView.setTextViewText(R.id.notification_title, strDeviceName
					+ title);
			mNotification.contentView = remoteView;

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras. Notification id 0 replaces the previous one, so only the latest push stays
			// visible.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.contentIntent = contentIntent;
			mNotificationManager.notify(0, mNotification);

		}
	}

	/**
	 * 监听
	 */
	private void watch() {
		// Runs the reconnect on a new thread while holding the service's monitor, so concurrent
		// watch calls start the connect service one at a time.
		Runnable runnable = new Runnable() {
			public void run() {
				Log.e(TAG, "watch1");
				synchronized (SyncUserDataService.this) {
					Log.e(TAG, "watch2");

					reConnectOpenfire();
				}
			}
		};
		new Thread(runnable).start();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

	}

	private void reConnectOpenfire() {

		// Hands the actual XMPP connection work to OpenFireConnectService.
		Intent intent = new Intent(this, OpenFireConnectService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * 服务销毁时调用
	 */

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("MessageService", "onDestroy();");

		// Pairs with the registration in onCreate.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);

	}

	/**
	 * 当系统调用startService(Intent intent)启动本类之后调用
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Fetching the connection may involve network work, so it runs off the main thread.
		Runnable r = new Runnable() {
			public void run() {
				try {
					con = XmppConnecManager.getConnection();
					Roster roster = con.getRoster();
					// The listener is attached before the replay below, so presences arriving
					// during the loop are still handled.
					roster.addRosterListener(mRosterListener);
					// 登录时设备的在线状态在添加监听之前就已到达，先按当前状态更新一次
					for (RosterEntry entry : roster.getEntries()) {
						mRosterListener.presenceChanged(roster.getPresence(entry.getUser()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();

		// 被系统杀死后自动重启
		return START_STICKY;
	}

	/**
	 * 检查xmpp是否连接
	 */
	private void connectXmpp() {
		// The connect service is restarted only when the check reports offline and
		// Configuration.ping(TAG) returns true.
		OpenFireManager.checkConnectXmpp(new GeneralCallback() {

			@Override
			public void getReturn(boolean online) {

				if (!online && Configuration.ping(TAG)) {

					// 重连xmpp
					startService(new Intent(SyncUserDataService.this,
							OpenFireConnectService.class));

				}

			}

		});

	}

	/**
	 * Only presence changes are handled; roster additions, deletions and updates are ignored.
	 */
	RosterListener mRosterListener = new RosterListener() {
		@Override
		public void entriesAdded(Collection<String> arg0) {
		}

		@Override
		public void entriesDeleted(Collection<String> arg0) {
		}

		@Override
		public void entriesUpdated(Collection<String> arg0) {
		}

		@Override
		public void presenceChanged(Presence presence) {
			Log.e(TAG, "Presence changed: " + presence.getFrom() + "  "
					+ presence.getStatus());
			String from = presence.getFrom();
			boolean available = presence.isAvailable();

			// 取"@"之前的部分作为设备puid
			String puId = from.substring(0, from.indexOf("@"));
			long deviceKey = DeviceService.getInstance().getDeviceKey(puId);
			Device mDevice = DeviceService.getInstance().loadDevice(deviceKey);
			if (mDevice == null) {
				// 不是本帐号的设备
				return;
			}
			// Available maps to 1 and any other presence maps to 0.
			mDevice
					.setDeviceState(available ? 1
							: 0);
			DeviceService.getInstance().saveDevice(mDevice);
			// Both the broadcast and event 921 trigger a refresh of the homepage device list.
			O2obApplication.getInstance()
					.sendBroadcast(
							new Intent(
									"homepage.action.refreshDevieList"));
			// 主页刷新设备列表
			MessageCenter.getInstance().post(921, null);

		}
	};

}
