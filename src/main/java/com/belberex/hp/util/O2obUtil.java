/*
 * Static helpers for the app: app version and Wi-Fi address lookups, screen size, time and
 * random-string formatting, folder paths under "O2OB" on external storage, request auth query
 * parameters, the next feed time from stored plans, and device icons. The class keeps no state of
 * its own. It reads the logged-in user from Configuration and resources from the O2obApplication
 * singleton. Each folder getter creates its folder on demand, so callers need not create it first.
 * getAuthParam chains the key, timestamp, nonce and signature helpers so that the signed values
 * match the values it sends.
 */
package com.belberex.hp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.date.DateUtils;
import com.belberex.hp.util.security.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class O2obUtil {
	private static final String TAG = "O2obUtil";

	/**
	 * Reads versionCode from the PackageInfo of the running app's own package, with flags 0.
	 */
	public static int getVersionCode(Context context) {
		PackageManager packageManager = context
				.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionCode;
	}

	public static String getVersionName(Activity activity) {
		PackageManager packageManager = activity
				.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo.versionName;
	}

	/**
	 * Wi-Fi APIs give an IPv4 address as an int whose first octet is in the lowest byte. For
	 * example, 0x0101A8C0 gives 192.168.1.1. Masking each shifted value with 0xFF drops sign
	 * extension, so octets of 128 or more print correctly.
	 */
	public static String formatIpAddress(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	/**
	 * Returns the DHCP server address of the current Wi-Fi network, not this device's address.
	 */
	public static String getHostIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		return formatIpAddress(dhcpInfo.serverAddress);
	}

	/**
	 * Returns this device's own IPv4 address on the current Wi-Fi connection.
	 */
	public static String getWifiIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return formatIpAddress(wifiInfo.getIpAddress());
	} 
    
    /**
     * Returns the MAC exactly as WifiInfo reports it, colons included. getMacAddress below strips
     * the colons and has a fallback.
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

	/**
	 * 获取文件
	 * 
	 * @param name
	 */
	public static Bitmap getAppDataFile(Context context, String name) {
		// Decodes a bitmap from the app-private file "name". It returns null when the file is
		// missing, since FileNotFoundException is swallowed, or when BitmapFactory cannot decode
		// it.
		Bitmap bitmap = null;
		FileInputStream localStream = null;
		try {
			localStream = context.openFileInput(name);
			bitmap = BitmapFactory.decodeStream(localStream);
		} catch (FileNotFoundException e) {
		} finally {
			if (localStream != null) {
				try {
					localStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static boolean isValidIp(String ip) {
		if (ip == null || ip.isEmpty()) {
			return false;
		}
		String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
		if (ip.matches(regex)) {
			return true;
		}
		return false;
	}

	/**
	 * Width in pixels of the activity's default display.
	 */
	public static int getScreenWidth(Activity activity) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		return display.getWidth();
	}

	public static int getScreenHeight(Activity activity) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		return display.getHeight();
	}

	public static String getDeviceIconName(String deviceId) {
		return "deviceIcon_" + deviceId + ".png";
	}

	// 当前小时和分钟转化显示
	public static String getTimeStr(int second) {
		// Formats a count of seconds. Below one hour it gives zero-padded mm:ss: 5 gives "00:05"
		// and 75 gives "01:15". From 3600 up it puts the hour, a space, then padded minutes and
		// seconds, so 3671 gives "1 01:11".
		StringBuffer mBuffer = new StringBuffer();
		if (second < 10) {
			mBuffer.append("00:0" + second);
		} else if (second < 60) {
			mBuffer.append("00:" + second);
		} else if (second >= 60 && second < 3600) {
			int min = second / 60;
			second = second % 60;
			if (min < 10) {
				if (second < 10) {
					mBuffer.append("0" + min + ":0" + second);
				} else {
					mBuffer.append("0" + min + ":" + second);
				}
			} else {
				if (second < 10) {
					mBuffer.append(min + ":0" + second);
				} else {
					mBuffer.append(min + ":" + second);
				}
			}
		} else {
			int hour = second / 3600;
			int min = second % 3600 / 60;
			second = second % 60;
			if (min < 10) {
				mBuffer.append(hour + " " + "0" + min + ":" + second);
			} else {
				mBuffer.append(hour + " " + min + ":" + second);
			}
		}
		return mBuffer.toString();
	}

	public static String getTryOutPauseCaptureData() {
		JsonObject jobj = new JsonObject();
		// The object holds a single key "RELUST" whose value is the string "1".
		jobj.addProperty("RELUST", "1");
		return jobj.toString();
	}

	/**
	 * Picks 15 characters uniformly from the 62 letters and digits, like getRandomString(15).
	 */
	public static String getRandomStr() {
		StringBuffer buffer = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		StringBuffer sb = new StringBuffer();
		Random r = new Random();
		int range = buffer.length();
		for (int i = 0; i < 15; i++) {
			sb.append(buffer.charAt(r.nextInt(range)));
		}
		return sb.toString();
	}

	public static String getDeviceID() {
		// The device ID is the logged-in user's username. getPushUrl reuses it.
		return Configuration.getO2OBUser().getUsername();
	}

	public static String getSeriaNumber() {
	    String       serialNum = null;
	    try
	    { 
	        // Reads the "ro.serialno" system property by reflection on
	        // android.os.SystemProperties.get(String). The receiver passed to invoke is ignored
	        // because the method is static. Any reflection failure leaves null.
	        Class<?> classZ = Class.forName("android.os.SystemProperties");
	        Method get = classZ.getMethod("get", new Class[]{String.class});
	        serialNum = (String)get.invoke(classZ, new Object[]{"ro.serialno"});
	    } catch (Exception e) 
	    {   
	        e.printStackTrace();
	    }   
	    return serialNum;
	}
    
    /**
     * Returns the Wi-Fi MAC with the colons removed, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff". It falls back to twelve zeros when the manager or connection info is null,
     * the MAC is empty, or an exception is thrown.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "000000000000";
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
            if (null != info && !TextUtils.isEmpty(info.getMacAddress())) {
                macAddress = info.getMacAddress().replace(":", "");
            }
            return macAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

 // 获得计划下次的喂食时间
 	public static String getNextFeedTime(Context context, String deviceId,
 			boolean isOpen) {

 		// Plans are loaded for one device, filtered by the isOpen flag.
 		List<Puplan> vibPlan = PuPlanService.getInstance().loadAllPuplan(
 				deviceId, isOpen);
 		List<Long> vibTimeList = new ArrayList<Long>();
 		// Milliseconds in one day, 86,400,000.
 		long dayMill = 1000l * 3600l * 24l;
 		long currTime = new Date().getTime();

 		for (int i = 0; i < vibPlan.size(); i++) {
 			// The plan's time-of-day text is turned into epoch millis by DateUtils, using the
 			// "HH:mm" and "yyyy-MM-dd HH:mm" patterns.
 			long vibTime = DateUtils.formatDateToMill(vibPlan.get(i).getTime()
 					+ "", "HH:mm", "yyyy-MM-dd HH:mm");
 			// Counts the whole days from the parsed time to now and moves the time forward by that
 			// many days. For example, a time 3 days and 2 hours in the past becomes 2 hours in the
 			// past. A future time is left alone.
 			int day = (int) ((currTime - vibTime) / dayMill);
 			if (day > 0) {
 				vibTime = vibTime + (dayMill * day);
 			}
 			vibTimeList.add(vibTime);
 		}

 		// 排序
 		Collections.sort(vibTimeList);
 		// Logs the sorted candidates and the current time to stdout.
 		for (int i = 0; i < vibTimeList.size(); i++) {
 			System.out.println("vibtime->"
 					+ DateUtils.formatDate(vibTimeList.get(i), "dd日 HH:mm"));
 		}
 		System.out.println("currtime->"
 				+ DateUtils.formatDate(currTime, "dd日 HH:mm"));
 		// No plans gives null.
 		if (vibTimeList.size() == 0) {
 			return null;
 		} else if (vibTimeList.size() == 1) {
 			if (vibTimeList.get(0) < currTime) {
 				return DateUtils.formatDate(vibTimeList.get(0) + (dayMill * 1),
 						"dd日 HH:mm");
 			} else {
 				return DateUtils.formatDate(vibTimeList.get(0), "dd日 HH:mm");
 			}
 			
 		} else {
 			// With several plans, it takes the first sorted time after now. If none is later, it
 			// takes the earliest plus one day. Plans at 08:00 and 18:00 give 18:00 at noon and
 			// 08:00 tomorrow at 20:00.
 			int mPos = -1;
 			for (int i = 0; i < vibTimeList.size(); i++) {
 				if (vibTimeList.get(i) > currTime) {
 					mPos = i;
 					break;
 				}
 			}
 			if (mPos == -1) {
 				return DateUtils.formatDate(vibTimeList.get(0) + (dayMill * 1),
 						"dd日 HH:mm");
 			} else {
 				return DateUtils.formatDate(vibTimeList.get(mPos), "dd日 HH:mm");
 				
 			}
 		}

 	}

	public static void playTakeSnapshotAudio() {
		AudioManager meng = (AudioManager) O2obApplication.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		// The click plays only when the notification stream volume is non-zero.
		int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (volume != 0) {
			MediaPlayer shootMP = MediaPlayer.create(O2obApplication
					.getInstance(),
					Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			// MediaPlayer.create returns null when the file cannot be loaded.
			if (shootMP != null) {
				shootMP.start();
			}
		}
	}

	public static String getPicName() {
		// The timestamp has one-second resolution, so two calls in the same second give the same
		// name.
		SimpleDateFormat formart = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formart.format(new Date());
		String name = "O2OB_PHOTO_" + dateString + ".png";
		return name;
	}

	// 时间戳转换成日期字符串
	public static String timestampConvertToDateStr(String str) {
		// Numeric text is read as epoch milliseconds and formatted as " HH:mm", with a leading
		// space. Text that CheckUtil.isNumber rejects gives null.
		if (CheckUtil.isNumber(str)) {
			long timestamp = Long.parseLong(str);
			SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm");
			str = sdf.format(new Date(timestamp));
		} else {
			str = null;
		}
		return str;
	}

	// 包数据文件夹
	public static String getAppDirPath() {
		// mkdir creates only this one level, directly under the external storage root.
		File sdDirFile = Environment.getExternalStorageDirectory();
		File picPath = new File(sdDirFile.getAbsolutePath(), "O2OB");
		if (!picPath.exists()) {
			picPath.mkdir();
		}
		return picPath.getAbsolutePath();
	}
	
	/**
	 * 喂食声音保存文件夹
	 * @param deviceId
	 */
	public static String getFeedAudioDirPath(String deviceId) {
		File sdDirFile = Environment.getExternalStorageDirectory();
		// mkdirs also creates the O2OB/AUDIO/FEED parents, one folder per device ID.
		File picPath = new File(sdDirFile.getAbsolutePath(), "O2OB/AUDIO/FEED/" + deviceId);
		if (!picPath.exists()) {
			picPath.mkdirs();
		}
		return picPath.getAbsolutePath();
	}
	
	public static String getFeedAudioNewFileName(String deviceId) {
		String fileName=null;
		// Returns the first name listed in the device's feed-audio folder, or null when the folder
		// is empty. File.list gives no order.
		String dir = O2obUtil.getFeedAudioDirPath(deviceId);
		File fileDir = new File(dir);
		String[] fileNameArr = fileDir.list();
		if (fileNameArr.length >0) {
			fileName=fileNameArr[0]; 
		}
		return fileName;
	}
	
	/**
	 * 对讲声音保存文件
	 */
	public static String getIntercomAudioDirPath() {
		File sdDirFile = Environment.getExternalStorageDirectory();
		// Intercom audio shares one folder, not one per device.
		File picPath = new File(sdDirFile.getAbsolutePath(), "O2OB/AUDIO/INTERCOM");
		if (!picPath.exists()) {
			picPath.mkdirs();
		}
		return picPath.getAbsolutePath();
	}
	
	/**
	 * 照片保存文件
	 */
	public static String getPhotoDirPath() {
		File sdDirFile = Environment.getExternalStorageDirectory();
		// Folder for saved photos. getPicName supplies the file names.
		File picPath = new File(sdDirFile.getAbsolutePath(), "O2OB/O2OB_PHOTO");
		if (!picPath.exists()) {
			picPath.mkdirs();
		}
		return picPath.getAbsolutePath();
	}
	
	/**
	 * 截屏保存文件
	 */
	public static String getScreenShotFilePath() {
		// Unlike the other getters, this returns a full file path named by the current millis plus
		// ".png".
		File sdDirFile = Environment.getExternalStorageDirectory();
		File picPath = new File(sdDirFile.getAbsolutePath(), "O2OB/O2OB_ScreenShot");
		if (!picPath.exists()) {
			picPath.mkdirs();
		}
		return picPath.getAbsolutePath()+"/" + System.currentTimeMillis()
				+ ".png";
	}

	// /crop目录
	public static String getCropPicDirPath() {
		// getAppDirPath runs first so that the O2OB parent exists before the single-level mkdir
		// below creates CROP.
		String path = getAppDirPath();
		File picPath = new File(path, "CROP");
		if (!picPath.exists()) {
			picPath.mkdir();
		}
		path = picPath.getAbsolutePath();
		return path;
	}

	public static boolean existSDCard() {
		// Returns true only for MEDIA_MOUNTED. A read-only mount counts as absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	public static String getAuthKey() {
		return Configuration.AUTH_KEY;
	}

	public static String getAuthSercret() {
		return Configuration.AUTH_SECRET;
	}

	/**
	 * The timestamp and nonce below both come from System.currentTimeMillis as text.
	 */
	public static String getAuthTimeStamp() {
		return (System.currentTimeMillis() + "");
	}

	public static String getAuthNonce() {
		return (System.currentTimeMillis() + "");
	}

	/**
	 * The signature covers the key, nonce, timestamp and the configured secret, computed by
	 * SecurityUtils.
	 */
	public static String getAuthSignature(String nonce, String timestamp) {
		String authKey = O2obUtil.getAuthKey();
		String authSercret = O2obUtil.getAuthSercret();
		return SecurityUtils.getSignature(authKey, nonce,
				timestamp, authSercret);
	}

	public static String getAuthParam() {
		// Each pair starts with '&', so the result is appended to a URL that already has a query.
		// The timestamp and nonce are read once into locals so that the signature is computed over
		// exactly the values sent.
		StringBuffer sb = new StringBuffer();
		sb.append("&auth_key=");
		sb.append(getAuthKey());
		sb.append("&auth_timestamp=");
		String authTimestamp = getAuthTimeStamp();
		sb.append(authTimestamp);
		sb.append("&auth_nonce=");
		String authNonce = getAuthNonce();
		sb.append(authNonce);
		sb.append("&auth_signature=");
		sb.append(getAuthSignature(authNonce, authTimestamp));
		return sb.toString();
	}

	// 获得当前时间(yyyy-MM-dd)
	public static String getFeedTime() {
		// Today's date as yyyy-MM-dd, used as the feedtime parameter.
		SimpleDateFormat formart = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = formart.format(new Date());
		return dateStr;
	}

	// 获得推送的地址
	public static String getPushUrl() {
		// The device ID fills the puid, alias and alias_type parameters alike.
		String url = ApiConfig.getInstance().getBaseUrl() + "pushMessage.do?feedtime="
				+ getFeedTime()
				+ "&puid="
				+ getDeviceID()
				+ "&alias="
				+ getDeviceID() + "&alias_type=" + getDeviceID();
		return url;
	}

	// 判断当前puid是否已经属于该用户
	public static boolean isExsitPu(String puid) {
		// Loads the devices whose DEVICE_USER is the current username and reports whether any of
		// them has the given ID. puid must not be null, since equals is called on it.
		DeviceService instance = DeviceService.getInstance();
		List<Device> deviceList = instance.queryDevice("where DEVICE_USER=?",
				new String[] { Configuration.getO2OBUser().getUsername() });
		boolean isExsitPuid = false;
		for (int i = 0; i < deviceList.size(); i++) {
			if (puid.equals(deviceList.get(i).getDeviceId())) {
				isExsitPuid = true;
			}
		}
		return isExsitPuid;
	}

	// 获得planId
	public static String getPlanId() {
		// Five random characters followed by a 14-digit timestamp give a 19-character ID.
		SimpleDateFormat formart = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = formart.format(new Date());
		return (getRandomString(5) + dateStr);
	}

	// 获得随机字符
	public static String getRandomString(int length) {
		// Returns length characters drawn from the 62 letters and digits. A length of zero or less
		// gives an empty string.
		StringBuffer buffer = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		int range = buffer.length();
		for (int i = 0; i < length; i++) {
			sb.append(buffer.charAt(random.nextInt(range)));
		}
		return sb.toString();
	}

	public static String getFeedAudioFileName(String deviceId) {
		// The name is "o2ob.amr" whatever the deviceId is.
		return "o2ob" + ".amr";
	}

	public static String getIntercomAudioFileName(String deviceId) {
		return deviceId+".amr";
	}
	
	public static Drawable getDeviceDrawable(Context context, String imgName){
		Drawable drawable;
		// The bitmap comes from the application by icon name. When it is null, the
		// default_device_icon resource is used instead.
		Bitmap bitmap = O2obApplication.getInstance().getIconBitmap(
				context, imgName);
		if (bitmap == null) {
			drawable = context
					.getResources().getDrawable(R.drawable.default_device_icon);
		} else {
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	
	public static Drawable getDefaultDeviceDrawable(Context context){
		return context
				.getResources().getDrawable(R.drawable.default_device_icon);
	}
	
	public static String getString(int resourceId){
	    // Uses the application's resources, so callers need no Activity.
	    return O2obApplication.getInstance().getResources().getString(resourceId);
	}
	
	public static List<String> getDeviceDefaultIcon(){
		// A one-item list holding the default icon's resource name.
		List<String> list=new ArrayList<String>();
		list.add("default_device_icon");
		return list;
	}
	
	
	
}
