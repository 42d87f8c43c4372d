/*
 * Shows a bottom popup grid of share platforms for an image file and sends the image through
 * ShareSDK to whichever platform is tapped. show stores the file path and dims the activity
 * window, building the popup first when needed. initPopWindow chooses one of two platform lists by
 * locale, sizes the popup from the measured grid and cancel button, and routes taps to
 * shareToPlatform. shareToPlatform checks that the needed app is installed, or uploads the image
 * for QQ and QZone. doShare then maps the same grid position to a platform and fills its
 * parameters. All of these share one lazily created instance and its fields.
 */
package com.belberex.hp.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.adapter.SharePlatformAdapter;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.file.FileManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.DialogManager;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.ToastUtils;
import com.belberex.hp.util.ScreenUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SharePopWindowManager {

	/**
	 * Created on the first getInstance call and reused, so the popup and its activity outlive a
	 * single show call.
	 */
	private static SharePopWindowManager instance;
	private PopupWindow popupWindow;
	/**
	 * Activity the current popup was built for; show compares it with the caller to decide whether
	 * to rebuild.
	 */
	private Activity activity;
	/**
	 * Locale string in use when the popup was last built; null until the first show, which forces
	 * the first build.
	 */
	private String lastLocale = null;
	/**
	 * Set by show before initPopWindow runs; initPopWindow calls equals on it, so it must not be
	 * null there.
	 */
	private String currentLocale = null;
	private String shareFilePath;
	/**
	 * Grid position of the last tapped item, -1 before any tap; shareToPlatform sets it and
	 * doShare reads it to pick the platform.
	 */
	private int platformIndex = -1;

	/**
	 * Lazily creates the single instance on first use, with no locking.
	 */
	public static SharePopWindowManager getInstance(){
		if(instance==null){
			instance = new SharePopWindowManager();
		}
		return instance;
	}

	/**
	 * The path is stored before the popup is built, so every later tap shares the file from the
	 * most recent show call.
	 */
	public void show(Activity activity, View parent, String shareFilePath){
		Logger.logError("SharePopWindowManager", "shareFilePath:" + shareFilePath);
		this.shareFilePath = shareFilePath;
		currentLocale = O2obApplication.getInstance().getResources().getConfiguration().locale.toString();
		// rebuild the popup when it does not exist yet, the locale changed or another activity shows it
		if(this.lastLocale == null || activity != this.activity){
			this.lastLocale = currentLocale;
			initPopWindow(activity);
		}else{
			if(!currentLocale.equals(this.lastLocale)){
				this.lastLocale = currentLocale;
				initPopWindow(activity);
			}
		}
		// Dims the whole activity window to 70% opacity while the popup is up; the dismiss
		// listener set in initPopWindow restores it to 1.0.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 0.7f;
		activity.getWindow().setAttributes(lp);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0 ,0);
	}

	public boolean isShowing(){
		return (popupWindow!=null) && popupWindow.isShowing();
	}

	/**
	 * Each call inflates a new layout and replaces popupWindow, and every listener set here closes
	 * over the new activity.
	 */
	public void initPopWindow(Activity context){
		activity = context;
		View contentView = activity.getLayoutInflater().inflate(R.layout.layout_share_photo, null, true);
		String[] widgetIds = null;
		String[] imageNames= null;
		String[] widgetNames= null;
		// Only the exact string "zh_CN" selects the Chinese list; any other locale, even another
		// Chinese one, gets the other list.
		if(currentLocale.equals("zh_CN")){
			widgetIds = activity.getResources().getStringArray(R.array.cn_envir_share_platform_id_array);
			imageNames = activity.getResources().getStringArray(R.array.cn_envir_share_platform_iconname_array);
			widgetNames = activity.getResources().getStringArray(R.array.cn_envir_share_platform_name_array);
		}else{
			widgetIds = activity.getResources().getStringArray(R.array.us_envir_share_platform_id_array);
			imageNames = activity.getResources().getStringArray(R.array.us_envir_share_platform_iconname_array);
			widgetNames = activity.getResources().getStringArray(R.array.us_envir_share_platform_name_array);
		}

		View cancelBtn = contentView.findViewById(R.id.cancle);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The grid height is computed after the adapter is set, because calculateGridHeight reads
		// its item count and measures its views.
		GridView gv = (GridView)contentView.findViewById(R.id.share_pop_gridview);
		gv.setAdapter(new SharePlatformAdapter(activity, widgetIds, imageNames, widgetNames));
		int gridView_h = calculateGridHeight(gv);
		int btn_h = ScreenUtils.measureHeight(cancelBtn);
		gv.requestFocus();
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The background message dialog opens before sharing starts; failure, cancel and
				// not-installed paths close it again through DialogManager.dismissDialog.
				if(activity!=null && !activity.isFinishing()){
					DialogManager.showMessage(activity, activity.getString(R.string.share_in_the_background_to_share));
				}
				shareToPlatform(position);
				FileManager fileM = FileManager.getInstance();
				fileM.clearFiles(5);
			}
		});
		// The popup height is the grid height plus the cancel button height plus 70 extra pixels;
		// the final true makes it focusable.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, gridView_h + btn_h + 70, true);
		popupWindow.setAnimationStyle(R.style.share_pop_anima);
		// Translucent black, with alpha 0xb0 out of 0xff.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha = 1.0f;
				activity.getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * getApplicationInfo throws when the package is absent; any exception is swallowed and
	 * reported as not installed.
	 */
	private boolean isAppInstalled(String packageName) {
		boolean installed = false;
		try{
			PackageManager pm = activity.getPackageManager();
			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		}catch (Exception e){}
		return installed;
	}
	private boolean isWhatsAppInstalled(){
		return isAppInstalled("com.whatsapp");
	}
	private boolean isWeChatInstalled(){
		return isAppInstalled("com.tencent.mm");
	}

	/**
	 * The position comes from the adapter order of the chosen array, but this method splits cases
	 * on AppUtils.isChinaLocale, not on the "zh_CN" check used to pick the list.
	 */
	private void shareToPlatform(int position) {
		platformIndex = position;
		if(AppUtils.isChinaLocale()){
			if(platformIndex == 1 || platformIndex == 2){
				// QQ and QZone need a public image url, so the image is uploaded first
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
				// The upload name is a timestamp, then a random string, then the extension taken
				// from the last dot of the path. For example "/x/photo.jpg" yields a 16- or
				// 17-digit timestamp, the random part, and ".jpg". A path with no dot makes
				// lastIndexOf return -1, and substring then throws.
				String randomStr = formatter.format(new Date()) + O2obUtil.getRandomStr() + shareFilePath.substring(shareFilePath.lastIndexOf("."));
				String url = ApiConfig.getInstance().getBaseUrl();
				String params = "image?method=uploadShareImage&imageFileName="+randomStr;
				// The session parameters are appended after the query string, so they travel with
				// the upload request.
				url = url + params + ConnectionState.getInstance().getSessionParams();
				File imageFile = new File(shareFilePath);
				FileUtils.uploadFile(activity, url, imageFile, false, null, new ConfirmCallback() {
					@Override
					public void onResult(String errMsg) {
						Logger.logError("SharePopWindowManager", errMsg);
					}
				});
				// Built from the same randomStr, so it names the file the upload request sends.
				// doShare is called right after uploadFile returns, not from the callback, which
				// only logs.
				String imageUrl = ApiConfig.getInstance().getBaseUrl() + "image?method=getImage&type=share&imageFileName="+randomStr;
				Logger.logError("SharePopWindowManager", "imageUrl-->"+imageUrl);
				doShare(shareFilePath, imageUrl, imageUrl);
			}else if(platformIndex == 3 || platformIndex == 4){
				boolean installed = isWeChatInstalled();
				if(installed){
					doShare(shareFilePath, null, null);
				}else{
					ToastUtils.show(activity.getResources().getString(R.string.share_not_install_wechat));
					DialogManager.dismissDialog();
				}
			}else{
				doShare(shareFilePath, null, null);
			}
		}else{
			if(platformIndex == 2){
				boolean installed = isWhatsAppInstalled();
				if(installed){
					doShare(shareFilePath, null, null);
				}else{
					ToastUtils.show(activity.getResources().getString(R.string.share_not_install_whatsapp));
					DialogManager.dismissDialog();
				}
			}else{
				doShare(shareFilePath, null, null);
			}
		}
	}

	/**
	 * imageUrl and originUrl are only set for the QQ and QZone path; every other caller passes
	 * null for both.
	 */
	private void doShare(String filePath, String imageUrl, String originUrl){
		Platform.ShareParams sp = new Platform.ShareParams();
		String currPlatform = null;
		// Outside China the positions map to 0 Facebook, 1 Twitter, 2 WhatsApp, 3 Facebook and 4
		// Twitter. In China they map to 0 Weibo, 1 QQ, 2 QZone, 3 WeChat friends and 4 WeChat
		// Moments.
		switch(platformIndex){
		case 0:
			if(AppUtils.isChinaLocale()){
				currPlatform = cn.sharesdk.sina.weibo.SinaWeibo.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
			}else{
				currPlatform = cn.sharesdk.facebook.Facebook.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
			}
			break;
		case 1:
			if(AppUtils.isChinaLocale()){
				currPlatform = QQ.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setTitleUrl(originUrl); // 标题的超链接
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
				// QQ is the only platform given the uploaded image URL; QZone below gets only the
				// title link.
				sp.setImageUrl(imageUrl);
				sp.setSite(activity.getString(R.string.share_site));
				sp.setSiteUrl(activity.getString(R.string.share_site_url));
			}else{
				currPlatform = cn.sharesdk.twitter.Twitter.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setImagePath(filePath);
				// The popup is closed before sharing, unlike the other platforms, where onComplete
				// closes it.
				dismiss();
			}
			break;
		case 2:
			if(AppUtils.isChinaLocale()){
				currPlatform = cn.sharesdk.tencent.qzone.QZone.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setTitleUrl(originUrl); // 标题的超链接
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
				sp.setSite(activity.getString(R.string.share_site));
				sp.setSiteUrl(activity.getString(R.string.share_site_url));
			}else{
				currPlatform = cn.sharesdk.whatsapp.WhatsApp.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setImagePath(filePath);
			}
			break;
		case 3:
			if(AppUtils.isChinaLocale()){
				currPlatform = cn.sharesdk.wechat.friends.Wechat.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
			}else{
				currPlatform = cn.sharesdk.facebook.Facebook.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
			}
			break;
		case 4:
			if(AppUtils.isChinaLocale()){
				currPlatform = cn.sharesdk.wechat.moments.WechatMoments.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setImagePath(filePath);
			}else{
				currPlatform = cn.sharesdk.twitter.Twitter.NAME;
				sp.setTitle(activity.getString(R.string.share_title_default));
				sp.setText(activity.getString(R.string.share_text_default));
				sp.setShareType(Platform.SHARE_IMAGE); // 2:图片等二进制、Text:纯文本
				sp.setImagePath(filePath);
				dismiss();
			}
			break;
		}

		// A position outside 0 to 4 leaves currPlatform null here.
		Platform platform = ShareSDK.getPlatform(currPlatform);
		platform.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform platform, int action, Throwable t) {
				Logger.logError("SharePopWindowManager", t.toString());
				DialogManager.dismissDialog();
				ToastUtils.show(activity.getResources().getString(R.string.share_failed));
			}
			// Only this callback switches to the UI thread for its toast and popup dismissal;
			// onError shows its toast from the thread that calls it.
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Logger.logError("SharePopWindowManager", "onComplete 用户信息:" + res.toString());
				DialogManager.dismissDialog();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(activity.getResources().getString(R.string.share_success));
						if(popupWindow!=null && popupWindow.isShowing()){
							popupWindow.dismiss();
						}
					}
				});
			}
			public void onCancel(Platform platform, int action) {
				Logger.logError("SharePopWindowManager", "onCancel");
				DialogManager.dismissDialog();
			}
		});
		platform.share(sp);
	}

	/**
	 * Sets the grid's layout height so all rows show without scrolling, and returns that height in
	 * pixels.
	 */
	public int calculateGridHeight(GridView gv) {
		int totalHeight = 0;
		ListAdapter listAdapter = gv.getAdapter();
		if (listAdapter == null) {
			return totalHeight;
		}
		int numColumns = 0;
		int horizontalSpace = 0;
		try {
			// the requested column count and spacing are only reachable through reflection
			Class<? extends GridView> classType = gv.getClass();
			// mRequestedNumColumns is the column count; spacing comes from
			// mRequestedHorizontalSpacing.
			Field numColumnsField = classType.getDeclaredField("mRequestedNumColumns");
			numColumnsField.setAccessible(true);
			numColumns = (Integer)numColumnsField.get(gv);

			Field horizontalSpaceField = classType.getDeclaredField("mRequestedHorizontalSpacing");
			horizontalSpaceField.setAccessible(true);
			horizontalSpace = (Integer)horizontalSpaceField.get(gv);
		} catch (Exception e) {
			Logger.logThrowable("SharePopWindowManager", e);
			horizontalSpace = 0;
			// Without the field the grid is measured, which settles its column count.
			gv.measure(0, 0);
			numColumns = gv.getNumColumns();
		}
		int numRows = 0;
		// Rows are rounded up. For example, 5 items in 3 columns give 5 % 3 = 2, so 5 / 3 + 1 = 2
		// rows. A column count of 0 would throw ArithmeticException here.
		if ((listAdapter.getCount() % numColumns) > 0) {
			numRows = listAdapter.getCount() / numColumns + 1;
		} else {
			numRows = listAdapter.getCount() / numColumns;
		}
		// Measures the first numRows item views, one per row, so each row is taken to be as tall
		// as that item.
		for (int i = 0; i < numRows; i++) {
			View listItem = listAdapter.getView(i, null, gv);
			// A MeasureSpec of 0 is UNSPECIFIED, so each item reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gv.getLayoutParams();
		// The horizontal spacing is used as the gap between rows. With 2 rows of 100 pixels and
		// spacing 10, the height is 10 * 1 + 200 = 210. An empty adapter gives 0 rows, so the
		// height is minus the spacing.
		params.height = horizontalSpace * (numRows - 1) + totalHeight;
		gv.setLayoutParams(params);
		return params.height;
	}

	/**
	 * Does nothing when the popup was never built or is already hidden.
	 */
	public void dismiss(){
		if(popupWindow!=null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
}
