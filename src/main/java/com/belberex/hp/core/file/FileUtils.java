/*
 * Gives icon file names and directories, all under the app's files directory, and wraps
 * FileHandler's multipart upload so its reply reaches a ConfirmCallback. The name helpers delegate
 * to O2obUtil, so saving and reading an icon use the same name.
 */
package com.belberex.hp.core.file;

import android.app.Activity;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;

import java.io.File;

/**
 * 文件名与目录，以及文件上传。
 * 用户和设备图标保存在应用的 files 目录，与旧的同步服务和 O2obApplication.getIconBitmap 读的是同一个目录。
 */
public class FileUtils {

	/**
	 * 图标的保存目录
	 */
	public static String getImageDir() {
		return O2obApplication.getInstance().getFilesDir().getAbsolutePath();
	}

	/**
	 * 读取图标的目录，与保存目录相同
	 */
	public static String getBaseDir() {
		return getImageDir();
	}

	/**
	 * 设备图标的文件名，如 "deviceIcon_abc.png"
	 */
	public static String getDeviceIconName(String deviceId) {
		return O2obUtil.getDeviceIconName(deviceId);
	}

	/**
	 * 按设备ID读取设备图标时的文件名，与保存时的 getDeviceIconName 一致
	 */
	public static String getFileName(String deviceId) {
		return getDeviceIconName(deviceId);
	}

	/**
	 * 后台上传文件，应答内容交给 onResult(String)
	 */
	public static void upload(String url, File file, ConfirmCallback callback) {
		// Same as uploadFile, but with no Activity, no progress dialog and no message.
		uploadFile(null, url, file, false, null, callback);
	}

	/**
	 * 以 multipart 上传文件，isShowDialog 时显示 message 直到应答；应答内容（失败时为 statusCode -1 的 JSON）交给 onResult(String)
	 */
	public static void uploadFile(Activity activity, String url, File file, boolean isShowDialog, String message,
			final ConfirmCallback callback) {
		FileHandler.executeUploadRequest(activity, url, file, isShowDialog, message, new GeneralCallback() {
			@Override
			public void getReturn(String result) {
				// The reply goes straight to onResult(String), not through ConfirmCallback.post.
				// It therefore runs on whichever thread FileHandler calls getReturn from.
				callback.onResult(result);
			}
		});
	}
}
