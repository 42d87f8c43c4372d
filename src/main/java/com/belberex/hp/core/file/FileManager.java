/*
 * Manages three local areas: icons in the app's files directory, the photo album directory and the
 * crop/temp directory. Icons are overwritten under the same name, so evictIcon drops both the
 * app's own bitmap entry and Fresco's cache entry, and the next display reads the new file. Temp
 * files are listed newest first; clearFiles keeps a given number of them, and onTimeTick removes
 * those older than a day.
 */
package com.belberex.hp.core.file;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obUtil;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文件管理：建立目录；图标文件以同名覆盖，下载后从图片缓存中清除旧图；
 * 相册照片交给系统媒体库扫描；裁剪等临时文件定期清理。
 */
public class FileManager {

	private static final String TAG = FileManager.class.getSimpleName();

	/** 临时文件保留的时间：一天 */
	private static final long TEMP_FILE_LIFETIME = 24 * 60 * 60 * 1000L;

	private static FileManager instance = null;

	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}
		return instance;
	}

	/**
	 * 建立图标、相册、裁剪和对讲录音目录
	 */
	public static void init() {
		new File(FileUtils.getImageDir()).mkdirs();
		O2obUtil.getPhotoDirPath();
		O2obUtil.getCropPicDirPath();
		O2obUtil.getIntercomAudioDirPath();
	}

	/**
	 * 清除 files 目录下所有图标的缓存，界面重新读取文件
	 */
	public void reloadFiles() {
		// listFiles returns null if the directory is missing or cannot be read; subdirectories are
		// skipped.
		File[] files = new File(FileUtils.getImageDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					evictIcon(file.getName());
				}
			}
		}
	}

	/**
	 * 让系统媒体库扫描相册目录中的照片，使其出现在图库中
	 */
	public void scanFiles() {
		File[] photos = new File(O2obUtil.getPhotoDirPath()).listFiles();
		if (photos == null || photos.length == 0) {
			return;
		}
		String[] paths = new String[photos.length];
		for (int i = 0; i < photos.length; i++) {
			paths[i] = photos[i].getAbsolutePath();
		}
		// Null MIME types let the scanner infer the type from each file; with a null callback the
		// caller gets no completion notice.
		MediaScannerConnection.scanFile(O2obApplication.getInstance(), paths, null, null);
	}

	/**
	 * 清除当前用户各设备图标的缓存
	 */
	public void refreshDevices() {
		List<Device> devices = DeviceService.getInstance().loadAllDevice(Configuration.getO2OBUser().getUsername());
		for (Device device : devices) {
			if (device.getDeviceIcon() != null) {
				evictIcon(device.getDeviceIcon());
			}
		}
	}

	/**
	 * 清除用户图标的缓存
	 */
	public void refreshUser() {
		evictIcon(AnalyticsManager.getInstance().getUserIconName());
	}

	/**
	 * 临时目录（裁剪、分享的中间图片）只保留最新的 count 个文件
	 */
	public void clearFiles(int count) {
		List<File> files = listTempFiles();
		// For example, with count 3 and five files, the two oldest (indexes 3 and 4) are deleted.
		// Count 0 deletes all files; a count at or above the file total deletes none.
		for (int i = count; i < files.size(); i++) {
			deleteFile(files.get(i));
		}
	}

	/**
	 * 每分钟一次：删除超过一天的临时文件
	 */
	public void onTimeTick() {
		long now = System.currentTimeMillis();
		for (File file : listTempFiles()) {
			// The comparison is strict: a file last modified 25 hours ago is deleted, but one
			// exactly 24 hours old is not.
			if (now - file.lastModified() > TEMP_FILE_LIFETIME) {
				deleteFile(file);
			}
		}
	}

	/**
	 * 临时目录中的文件，最新的在前
	 */
	private List<File> listTempFiles() {
		List<File> result = new ArrayList<File>();
		File[] files = new File(O2obUtil.getCropPicDirPath()).listFiles();
		if (files != null) {
			result.addAll(Arrays.asList(files));
		}
		Collections.sort(result, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b to a sorts newest first, and using Long.compareTo avoids the
				// overflow that subtracting the times could cause.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		return result;
	}

	private void deleteFile(File file) {
		// Directories are left alone, and a failed delete is only logged.
		if (file.isFile() && !file.delete()) {
			Logger.logError(TAG, "删除失败:" + file.getAbsolutePath());
		}
	}

	private void evictIcon(String iconName) {
		if (iconName == null) {
			return;
		}
		// Two caches hold the icon, the app's own bitmap map and Fresco's, and both must be
		// cleared or the old picture stays on screen.
		O2obApplication.getInstance().reMoveIconBitmap(iconName);
		try {
			// The URI is built from the same directory and name the icon is saved under.
			Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(FileUtils.getImageDir(), iconName)));
		} catch (Exception e) {
			// Fresco 未初始化时没有缓存可清
			Logger.logThrowable(TAG, e);
		}
	}
}
