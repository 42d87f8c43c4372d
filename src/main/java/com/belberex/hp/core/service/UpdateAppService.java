/*
 * Started service that downloads a newer APK and opens the installer. onStartCommand compares the
 * stored remote version with the installed one and stops at once when there is nothing to fetch.
 * Otherwise it hands the URL to HttpRequester.download and stops itself when the callback runs.
 * START_NOT_STICKY means the system does not restart a killed service.
 */
package com.belberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obUtil;

import java.io.File;

/**
 * 下载新版本应用：帐号同步（SyncUserDataService.checkAppVersion）把服务器上的版本和下载地址记在
 * "app_update" 偏好中；服务器版本高于本机时下载安装包，下载完成后打开安装界面，然后结束自己。
 */
public class UpdateAppService extends Service {

	private static final String TAG = UpdateAppService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences update = getSharedPreferences("app_update", MODE_PRIVATE);
		int remoteVersionCode = update.getInt("remoteAppVersionCode", 0);
		String versionName = update.getString("remoteAppVersionName", "");
		String downloadAddress = update.getString("appDownloadAddress", "");
		// Example: a stored code of 12 against an installed 12 stops here. A stored 13 continues,
		// but only when a download address is also stored.
		if ("".equals(downloadAddress) || remoteVersionCode <= AppUtils.getVersionCode(this)) {
			// 没有新版本
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The file name comes from the version name, so downloading the same version again
		// overwrites the earlier file.
		final File apkFile = new File(O2obUtil.getAppDirPath(), "O2OB_" + versionName + ".apk");
		// startId is copied to a final local for the anonymous callback. stopSelf(id) stops the
		// service only if no later start has arrived since.
		final int id = startId;
		HttpRequester.download(downloadAddress, apkFile.getAbsolutePath(), new ConfirmCallback() {
			@Override
			public void onFinished(boolean success) {
				Logger.logError(TAG, "新版本下载" + (success ? "完成:" : "失败:") + apkFile.getAbsolutePath());
				if (success) {
					Configuration.isDownloadNewVersionApp = true;
					install(apkFile);
				}
				stopSelf(id);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * 打开系统安装界面
	 */
	private void install(File apkFile) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			// NEW_TASK is required because the activity is started from a Service context rather
			// than an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			// A failed launch is only logged, and the service still stops afterwards.
			Logger.logThrowable(TAG, e);
		}
	}
}
