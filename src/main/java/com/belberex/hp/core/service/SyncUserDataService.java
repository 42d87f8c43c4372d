/*
 * Syncs the signed-in user's account, device list, icons and unread counters with the server,
 * driven by each start command's action. A sync posts the user and push token. handleSyncResponse
 * then stores the user, replaces the local device list and broadcasts completion, after which
 * icons download and a request chain runs: unread message count, app version, then device
 * firmware. Each step starts only when the previous one succeeds. The fields user, action, devices
 * and iconSourceType are shared by these asynchronous callbacks and hold whatever the latest start
 * command or response set.
 */
package com.belberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.PlatfromSupport;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.core.file.FileManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.ToastUtils;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帐户登录完成后同步用户数据
 */
public class SyncUserDataService extends Service {


	static {
		// Class.forName loads and initialises the Smack ReconnectionManager class when this class
		// is first loaded, running its static setup; a failure is only logged.
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			Logger.logThrowable(SyncUserDataService.class.getSimpleName(), e);
		}
	}
	/**
	 * Re-read from Configuration on every start command; every request method except
	 * downloadUserIcon uses this field.
	 */
	public O2obUser user = null;
	/**
	 * handleSyncResponse reads this when the reply arrives, so a newer start command changes which
	 * completion broadcast is sent.
	 */
	public String action = null;
	/**
	 * Filled by handleSyncResponse or the refresh action and read by the version checks that
	 * follow.
	 */
	private List<Device> devices = new ArrayList<Device>();
	/**
	 * Set before a user icon download and read in its callback: 1 for third-party accounts, which
	 * also re-upload the icon, 0 otherwise.
	 */
	private int iconSourceType = 0;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		user = Configuration.getO2OBUser();
		// A null intent changes nothing beyond reloading user.
		if(intent != null){
			action = intent.getAction();
			if("com.belberex.action.sync_account_data".equals(action)){
				// The locale is set before syncUserData reads it, so this sync sends the current one.
				AnalyticsManager.getInstance().setLocale(AppUtils.isChinaLocale() ? "zh_CN" : "en_US");
				syncUserData();
				// syncUserData only sends the request, so this icon download runs alongside the
				// sync rather than after it.
				downloadUserIcon();
			}else if("com.belberex.action.load_device_list".equals(action)){
				syncUserData();
			}else if("com.belberex.action.refresh_account_info".equals(action)){
				// Only the local database is read here; the server is not asked for devices, but
				// the unread and version chain still runs on them.
				devices = DeviceService.getInstance().loadAllDevice(user.getUsername());
				fetchUnreadAmount();
				FileManager.getInstance().refreshDevices();
				FileManager.getInstance().refreshUser();
			}else if("com.belberex.action.download_user_icon".equals(action)){
				downloadUserIcon();
				downloadDeviceIcons();
			}else if("com.belberex.action.accept_umeng_msg".equals(action)){
				//刷新未读数量
				fetchUnreadAmount();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 同步用户数据
	 */
	private void syncUserData() {
		// A non-empty Umeng registration id replaces and persists the stored token; otherwise the
		// token saved earlier is sent.
		String deviceToken = UmengRegistrar.getRegistrationId(this);
		if(deviceToken != null && !"".equals(deviceToken)){
			user.setDeviceToken(deviceToken);
			O2obUserService.getInstance().saveO2obUser(user);
		}else{
			deviceToken = user.getDeviceToken();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", user.getUsername());
		params.put("clientType", "2");
		params.put("local", AnalyticsManager.getInstance().getLocale());
		params.put("deviceToken",deviceToken);
		HttpRequester.request("user?method=syncData", params, new HttpCallback(){

			@Override
			public void onSuccess(JSONObject jsonResult) {
				handleSyncResponse(jsonResult);
			}

			@Override
			public void onError(VolleyError error) {
				Logger.logThrowable(SyncUserDataService.class.getSimpleName(), error);
				ToastUtils.show(O2obApplication.getInstance().getResources().getString(R.string.load_data_failure));
			}
		});

	}
	private void handleSyncResponse(JSONObject jsonResult){
		try {
			Logger.logError(SyncUserDataService.class.getSimpleName(), jsonResult.toString());
			// optInt gives 0 when statusCode is missing, so a reply without one counts as success
			// here, unlike checkDeviceVersions, which defaults to -1. Any other code does nothing.
			if(jsonResult.optInt("statusCode") == 0){
				AnalyticsManager.getInstance().needSync = false;
				AnalyticsManager.getInstance().setCapId(user.getUsername());
				// get and getString throw when userBindInfo or userPass is absent, which sends the
				// whole sync into the catch before any device is touched.
				user.setUserBindInfo(jsonResult.get("userBindInfo").toString());
				//如果是手机或邮箱登录则需要从服务器获取昵称信息
				if(PlatfromSupport.PHONE.toString().equals(user.getUsertype()) 
						|| PlatfromSupport.EMAIL.toString().equals(user.getUsertype())
						|| user.getUsertype().equals(PlatfromSupport.MAIN_ACCOUNT.toString())){
					user.setNickname(jsonResult.optString("nickname"));
				}
				user.setUserPass(jsonResult.getString("userPass"));
				O2obUserService.getInstance().saveO2obUser(user);

				JSONArray array = jsonResult.getJSONArray("devices");
				// oldDevices starts as every stored device for this user; each one matched in the
				// reply is removed, and whatever remains after the loop is deleted.
				List<Device> oldDevices = DeviceService.getInstance().loadAllDevice(user.getUsername());
				// The field is cleared before parsing, so if an entry throws midway it keeps a
				// partial list and nothing is saved.
				devices.clear();
				if(array.length() > 0){
					for(int i=0; i<array.length(); i++){
						JSONObject object = array.getJSONObject(i);
						String adminStyle = "";
						JSONObject adminStyleObject = object.optJSONObject("deviceManage");
						if(adminStyleObject != null && !"".equals(adminStyleObject)){
							adminStyle = adminStyleObject.optString("adminUser");
						}

						// Looked up by the same value that is stored as the device id below.
						Device device = DeviceService.getInstance().getDevice(object.optString("deviceUser"));
						if(device == null){
							device = new Device();
						}else{
							oldDevices.remove(device);
						}
						device.setAdminUserStyle(adminStyle);
						device.setDeviceServerId(object.optString("id"));
						//这里设备名为原始设备名称
						device.setDeviceId(object.optString("deviceUser"));
						device.setDeviceName(object.optString("deviceName"));
						// The icon name comes from the reply's deviceId, while the stored device
						// id is deviceUser.
						device.setDeviceIcon(FileUtils.getDeviceIconName(object.optString("deviceId")));
						device.setDeviceUser(user.getUsername());
						device.setDeviceDdns(object.optString("deviceDdns"));
						device.setDeviceAudioType(object.optInt("audioType"));
						// optLong is narrowed to int, so an id beyond int range wraps.
						device.setDeviceNum((int) object.optLong("id"));
						// Integer.parseInt normalises the system version, e.g. "012" becomes "12";
						// a non-integer value throws and aborts the sync.
						device.setDeviceVersionCode(String.valueOf(Integer.parseInt(object.getString("sysVersion"))));
						// Any firmwareStatus other than "1" is stored as "0"; getString throws if
						// the field is missing.
						device.setDeviceFirmwareStatus("1".equals(object.getString("firmwareStatus")) ? "1" : "0");
						device.setDeviceFirmwareVersion(object.optString("firmwareVersion"));
						// optString gives "" for an absent petInfo and "null" for a JSON null;
						// both skip the pet. The other pet fields are loaded from the server by the
						// pet screens.
						if (!"".equals(object.optString("petInfo")) && !"null".equals(object.optString("petInfo"))) {
							device.setDeviceIntroduce(object.optJSONObject("petInfo").optString("introduction"));
						}
						devices.add(device);
					}
					// Saved in one call, only after every entry parsed.
					DeviceService.getInstance().saveDeviceLists(devices);
					// 设备存好后按花名册取在线状态，登录时到达的状态才能记到设备上
					for(int i=0; i<devices.size(); i++){
						ConnecMethod.getOnlineStatus(devices, devices.get(i).getDeviceId(), i);
					}
					for(Device dev : oldDevices){
						DeviceService.getInstance().deletedevice(dev);
					}
				}else{
					// An empty array deletes all stored devices; the field was already cleared, so
					// the version checks later see none.
					DeviceService.getInstance().deleteAllDevice();
				}
				/**
				 * 这里通知账号数据已接收处理完毕。
				 */
				if("com.belberex.action.sync_account_data".equals(action)){
					sendBroadcast(new Intent("com.belberex.action.handle_account_data"));
				}else if("com.belberex.action.load_device_list".equals(action)){
					sendBroadcast(new Intent("com.belberex.action.refresh_device_list"));
				}
				// Both run after every successful sync whatever the action, following the
				// completion broadcast.
				downloadDeviceIcons();
				fetchUnreadAmount();
			}
		} catch (Exception e) {
			Logger.logThrowable(SyncUserDataService.class.getSimpleName(), e);
			ToastUtils.show(O2obApplication.getInstance().getResources().getString(R.string.load_data_failure));
		}
	}

	/**
	 * 获取用户系统消息未读
	 */
	private void fetchUnreadAmount() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("username", user.getUsername());
		// Caches the unread system message count per user, then continues the chain with
		// checkAppVersion only on success; an error ends the chain.
		HttpRequester.request("pushmessage?method=unreadAmount", args, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject jsonResult) {
				if (jsonResult.optInt("statusCode") == 0) {
					int unread = jsonResult.optInt("unreadAmount");
					O2obCacheManager.cacheUnreadMessageInfo(user.getUsername(), unread);
					checkAppVersion();
				}
			}
			@Override
			public void onError(VolleyError error) {
				Logger.logThrowable(SyncUserDataService.class.getSimpleName(), error);
			}
		});
	}
	/**
	 * 检查版本,与服务器通信
	 */
	private void checkAppVersion(){
		Map<String,String> args = new HashMap<String, String>();
		args.put("versionType", "android");
		HttpRequester.request("versioninfo?method=get", args, new HttpCallback(){
			@Override
			public void onSuccess(JSONObject jsonResult) {
				Logger.logError(SyncUserDataService.class.getSimpleName(), jsonResult.toString());
				if(jsonResult.optInt("statusCode") == 0){
					JSONObject object = jsonResult.optJSONObject("versionInfo");
					String versionName = object.optString("versionName");
					int versionCode = object.optInt("versionNumber");
					int currentVersionCode = AppUtils.getVersionCode(SyncUserDataService.this);
					String downloadAddress = object.optString("downloadAddress");
					// Flags an app update when the server number is higher, e.g. server 12 and
					// installed 11 gives 1.
					if(versionCode > currentVersionCode){
						O2obCacheManager.cacheUnreadCuVersionInfo(user.getUsername(), 1);
					}else{
						O2obCacheManager.cacheUnreadCuVersionInfo(user.getUsername(), 0);
					}
					// The server's version and download address are kept for UpdateAppService.
					getSharedPreferences("app_update", MODE_PRIVATE).edit()
							.putInt("remoteAppVersionCode", versionCode)
							.putString("remoteAppVersionName", versionName)
							.putString("appDownloadAddress", downloadAddress).commit();
					// Firmware is checked only when there is a device and the one at index 0 has a
					// non-empty id; otherwise the device update count is reset to 0.
					if(devices.size() >0 && !"".equals(devices.get(0).getDeviceId())){
						checkDeviceVersions();
					}else{
						O2obCacheManager.cacheUnreadPuVersionInfo(user.getUsername(), 0);
					}
					// This goes out whether or not checkDeviceVersions was started, so listeners
					// may receive refresh_unread_num twice in one chain.
					Intent intent = new Intent("com.belberex.action.refresh_unread_num");
					sendBroadcast(intent);
				}
			}
			@Override
			public void onError(VolleyError error) {
				Logger.logThrowable(SyncUserDataService.class.getSimpleName(), error);
			}
		});
	}
	/**
	 * 检查设备固件升级
	 */
	private void checkDeviceVersions(){
		Map<String,String> args = new HashMap<String, String>();
		args.put("versionType", "pu");
		HttpRequester.request("versioninfo?method=get",args,new HttpCallback() {
			@Override
			public void onSuccess(JSONObject jsonResult) {
				Logger.logError(SyncUserDataService.class.getSimpleName(), jsonResult.toString());
				// A missing statusCode defaults to -1 here and is treated as failure, leaving the
				// cached device count unchanged.
				if(jsonResult.optInt("statusCode",-1) == 0){
					JSONObject object = jsonResult.optJSONObject("versionInfo");
					int versionCode = object.optInt("versionNumber");
					// The flags of all devices are summed into the user's device update count.
					int unreadCount = 0;
					for (int i = 0; i < devices.size(); i++) {
						double currentVersionCode;
						try {
							currentVersionCode = Double.parseDouble(devices.get(i).getDeviceVersionCode());
						} catch (NumberFormatException e) {
							// A version code that is not a number, such as the "" of a feeder paired
							// since the last sync, is skipped: that device is not counted.
							continue;
						}
						// Only devices whose admin style is "1" or empty count, and they count
						// when the server version is higher or their firmware status is "1". E.g.
						// server 15, device "12", admin "1" adds 1; admin "0" adds nothing
						// whatever the versions.
						if("1".equals(devices.get(i).getAdminUserStyle()) || "".equals(devices.get(i).getAdminUserStyle())){
							if(((versionCode > currentVersionCode) || ("1".equals(devices.get(i).getDeviceFirmwareStatus())))){
								unreadCount += 1;
							}
						}
					}
					O2obCacheManager.cacheUnreadPuVersionInfo(user.getUsername(), unreadCount);
					Intent intent = new Intent("com.belberex.action.refresh_unread_num");
					sendBroadcast(intent);
				}
			}

			@Override
			public void onError(VolleyError error) {
				Logger.logThrowable(SyncUserDataService.class.getSimpleName(), error);
			}
		});
	}

	/**
	 * 刷新设备图标
	 */
	private void downloadDeviceIcons(){
		List<String> defaultNames = AppUtils.getDefaultIconNames();
		// This is a local list, separate from the devices field. The username is queried as it is
		// stored by handleSyncResponse.
		List<Device> devices = DeviceService.getInstance().queryDevice("where DEVICE_USER=?", new String[]{user.getUsername()});
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			// Icons named in the default list are not downloaded; each other icon is fetched by
			// device id and saved under its stored name.
			if (!defaultNames.contains(device.getDeviceIcon())) {
				downloadDeviceIcon(device.getDeviceId(), device.getDeviceIcon());
			}
		}
	}
	/**
	 * 刷新用户头像
	 */
	private void downloadUserIcon() {
		// Fresco's image caches are cleared first so views load the newly downloaded file instead
		// of a cached bitmap.
		Fresco.getImagePipeline().clearCaches();
		String imageUrl;
		String savePath;
		// Uses a fresh copy from Configuration, not the user field.
		O2obUser user = Configuration.getO2OBUser();
		// Account types other than email, phone and main account take the icon from the user's own
		// icon URL; every type saves to the same file name.
		if ((!user.getUsertype().equals(PlatfromSupport.EMAIL.toString()))
				&& (!user.getUsertype().equals(PlatfromSupport.PHONE.toString()))
				&&(!user.getUsertype().equals(PlatfromSupport.MAIN_ACCOUNT.toString()))) {
			// 1代表第三方
			imageUrl = Configuration.getO2OBUser().getUsericon();
			savePath = FileUtils.getImageDir() + "/" + AnalyticsManager.getInstance().getUserIconName();
			this.iconSourceType = 1;
		}else{
			// 0代表邮箱、手机或主账号
			imageUrl = ApiConfig.getInstance().getUserIconUrl();
			savePath = FileUtils.getImageDir() + "/" + AnalyticsManager.getInstance().getUserIconName();
			this.iconSourceType = 0;
		}

		// A failed download does nothing; on success, third-party accounts also upload the saved
		// file to the server.
		HttpRequester.download(imageUrl,savePath,new ConfirmCallback() {
			@Override
			public void onFinished(boolean success) {
				if(success && iconSourceType == 0){
					notifyUserIconUpdated();
				}else if(success && iconSourceType == 1){
					notifyUserIconUpdated();
					uploadUserIcon();
				}
			}
		});
	}
	/**
	 * 将第三方头像上传到服务器
	 */
	private void uploadUserIcon(){
		String url = ApiConfig.getInstance().getBaseUrl();
		// The file name goes in the query, followed by the token parameter; the file sent is the
		// one downloadUserIcon just saved under that name.
		url += "image?method=uploadUserIcon&imageFileName="+ AnalyticsManager.getInstance().getUserIconName() +ConnectionState.getInstance().getTokenParam();
		File file = new File(FileUtils.getImageDir() + "/" + AnalyticsManager.getInstance().getUserIconName());
		FileUtils.upload(url, file, new ConfirmCallback() {
			@Override
			public void onResult(String callbackInfo) {
				Logger.logError(SyncUserDataService.class.getSimpleName(), "上传第三方用户头像:"+callbackInfo);
			}
		});
	}

	/**
	 * 下载设备图标
	 * @param deviceId
	 * @param localName
	 */
	public void downloadDeviceIcon(String deviceId, final String localName) {
		String url = ApiConfig.getInstance().getDeviceIconUrl(deviceId);
		String savePath = FileUtils.getImageDir() + "/" + localName;
		HttpRequester.download(url,savePath, new ConfirmCallback() {
			@Override
			public void onFinished(boolean success) {
				// Each successful device icon download broadcasts both the user and the device
				// icon update.
				if(success){
					Logger.logError(SyncUserDataService.class.getSimpleName(), "下载的图标名称:"+localName);
					notifyUserIconUpdated();
					notifyDeviceIconUpdated();
				}
			}
		});
	}
	/**
	 * 发送广播通知设备图标已更新
	 */
	private void notifyDeviceIconUpdated() {
		Intent intent = new Intent("com.belberex.action.update_device_icon");
		sendBroadcast(intent);
	}
	/**
	 * 发送广播通知用户图标已经更新
	 */
	private void notifyUserIconUpdated() {
		Intent intent = new Intent("com.belberex.action.update_user_icon");
		sendBroadcast(intent);
		intent = new Intent("com.belberex.action.update_userpass_dialog_icon");
		sendBroadcast(intent);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
}
