/*
 * Shows, in a grid, the images that the media store lists under the O2OB_PHOTO bucket. The user
 * can either mark several of them for deletion or pick one to share, depending on whether the
 * hosting activity's intent carries the "share" extra. getPhotoPath builds the list once in
 * onCreate and keeps it in filePath; each entry is a map whose "isSelect" flag the adapter and the
 * click handlers share. The grid's item listener is swapped between opening PictureScaleFragment
 * and toggling delete marks as the mode changes. Sharing runs from the popup buttons through
 * doShare to share2ThirdpartyPlatform, and results come back as toasts through shareHandler.
 */
package com.belberex.hp.fragment;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belberex.hp.R;
import com.belberex.hp.adapter.PhotoAdappter;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.ToastUtil;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.login.SinaWeiboThirdPartyLoginManager;
import com.belberex.hp.util.photo.ImageLoader;
import com.belberex.hp.util.view.BitmapHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PictureFolderFragment extends BaseFragment implements View.OnClickListener{

	private static final String TAG = "PictureFolderFragment";

	/**
	 * Each entry is a map with "path" (the file path) and "isSelect" (a Boolean). setPhotoAdapter
	 * hands this same list object to the adapter, so deletePicture refills it in place instead of
	 * replacing it.
	 */
	private List<Map<String, Object>> filePath = new ArrayList<Map<String, Object>>();
	private GridView mGridView;
	private PhotoAdappter mAdapter;
	private ImageLoader mImageLoader;
	private TextView mFragmentName;
	private ImageView mPhotoOprator;
	/**
	 * Also true for the whole of share mode. The adapter keeps its own copy in
	 * mAdapter.isSelectStatus, which is always set next to this field.
	 */
	private boolean isSelectStatus = false; //判断当前状态是否是选中状态
	/**
	 * Keys are grid positions as strings and values are bare file names. The delete-mode item
	 * listener fills it, and deletePicture consumes and clears it.
	 */
	private Map <String, String> deletePictureHashMap = new HashMap<String, String>();
	private View layoutView;
	private TextView mShareDestination;
	private boolean isSharePhotoStatus = false;
	/**
	 * Position of the photo picked for sharing, or -1 before any pick. It is paired with
	 * selectFlag, the check image of that cell, so that a new pick can clear the old mark.
	 */
	private int sharePotoPosition = -1;
	private ImageView selectFlag = null;
	/**
	 * Path of the picked photo, or null when nothing is picked or the pick was undone;
	 * showSharePopupWindow refuses to open while it is null.
	 */
	private String shareFilePath = null;
	private PopupWindow sharePopupWindow;
	private View ll_room_share;
	/**
	 * Bitmap decoded for the Weibo share. It is recycled before the next decode and again in
	 * onResume.
	 */
	private Bitmap sharePictureBitmap;
	//当前第三方分享平台的id值
	private int shareId = -1;
	//第三方分享时的过程提示
	Handler shareHandler = new Handler() {
		// Code 302 shows the success toast, 303 the failure toast, and 301 shows the string
		// resource whose id is carried in arg1; any other code is ignored. Posting here lets
		// listener callbacks raise toasts on the thread that created the fragment.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 302: {
				Toast.makeText(getActivity(), getActivity().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
			}
			break;
			case 303: {
				Toast.makeText(getActivity(), getActivity().getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
			}
			break;
			case 301: {
				Toast.makeText(getActivity(), getActivity().getString(msg.arg1), Toast.LENGTH_SHORT).show();
			}
			break;
			}
		}
	};

	private ContentResolver resolver;
	/**
	 * Projection used by getPhotoPath: column 0 is the file's display name and column 1 its bucket
	 * (folder) name.
	 */
	private final static String[] STORE_IMAGES = {
		MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Gets the shared loader with 3 and the LIFO type; the adapter uses it for cell images.
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		resolver = getActivity().getContentResolver();
		// Loaded before onCreateView so that setPhotoAdapter finds a list; within this class it is
		// not reloaded on resume.
		filePath = getPhotoPath(resolver);
	}

	/**
	 * 函数功能描述 : 加载模块业务对应的UI layout文件
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutView = inflater.inflate(R.layout.fragment_list_imgs, container, false);

		//init fragment top bar name
		mFragmentName = (TextView)layoutView.findViewById(R.id.common_title_name);
		mFragmentName.setText(R.string.picture);
		mGridView = (GridView) layoutView.findViewById(R.id.photo_gridview);
		
		layoutView.findViewById(R.id.common_title_button_left).setOnClickListener(this);

		// Must run before the mode branch, because changeToShareSelectStatus below writes to
		// mAdapter, which is created here.
		setPhotoAdapter();
		
		Intent intent = getActivity().getIntent();
		// The mode comes from the activity's intent, not from fragment arguments. "share" turns on
		// single-photo picking with a share button; any other value, including a missing extra,
		// gives the delete toggle button.
		String action = intent.getStringExtra("extra");
		if("share".equals(action)){
			isSelectStatus = true;
			isSharePhotoStatus = true;
			mShareDestination = (TextView) layoutView.findViewById(R.id.common_title_text_right);
			mShareDestination.setVisibility(View.VISIBLE);
			mShareDestination.setText(R.string.share_photo);
			mShareDestination.setOnClickListener(this);
			// Inflated once here; initPopuptWindow later wires its buttons and wraps it in the
			// popup.
			ll_room_share = getActivity().getLayoutInflater().inflate(R.layout.layout_share_photo, null);
			changeToShareSelectStatus();
		}else{
			isSelectStatus = false;
			isSharePhotoStatus = false;
			mPhotoOprator = (ImageView) layoutView.findViewById(R.id.common_title_button_right);
			mPhotoOprator.setVisibility(View.VISIBLE);
			layoutView.findViewById(R.id.txt_photo_oprator).setVisibility(View.VISIBLE);
			mPhotoOprator.setImageResource(R.drawable.equipment_delete_device_normal);
			mPhotoOprator.setOnClickListener(this);
		}

		return layoutView;
	}

	@Override
	public void initView() {}

	@Override
	public void bindEvent() {}

	@Override
	public void initData() {}

	/**
	 * Returns without doing anything when there is no activity or the grid does not exist yet. It
	 * ends by installing the open-full-size listener, so each new adapter starts with taps opening
	 * the photo.
	 */
	private void setPhotoAdapter() {
		if(getActivity() == null || mGridView == null){
			return;
		}
		if(null != filePath){
			mAdapter = new PhotoAdappter(this, mImageLoader, filePath);
			mGridView.setAdapter(mAdapter);

		}else{
			mGridView.setAdapter(null);
		}
		setEnableJumpToNextPage();
	}

	/**
	 * Queries the media store for the images in the app's photo album.
	 * 
	 * @method public
	 * @return list of maps holding "path" and "isSelect"
	 */
	public static List<Map<String, Object>> getPhotoPath(ContentResolver resolver) {
		// Scans all external images and filters them by bucket name in Java. Each path is rebuilt
		// as external storage/O2OB/O2OB_PHOTO/display name; for example, a.jpg becomes
		// .../O2OB/O2OB_PHOTO/a.jpg with isSelect false.
		List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
		// The first, get the photo directory from SDCard.
		File sdFile = Environment.getExternalStorageDirectory();
		File file = new File(sdFile.getAbsolutePath() + "/" + "O2OB/O2OB_PHOTO");

		Cursor cursor = MediaStore.Images.Media.query(resolver,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES);

		// Grid positions index into this list, which follows the cursor's default order because no
		// sort clause is given.
		while (cursor.moveToNext()) {
			String displayName = cursor.getString(0);  //图片名
			String bucketDisplayName = cursor.getString(1); //专辑名称

			//只加载本app文件夹里的图片
			if("O2OB_PHOTO".equals(bucketDisplayName)){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("path", file+"/"+displayName);
				map.put("isSelect", false);
				photoList.add(map);
			}
		}
		cursor.close();
		return photoList;
	}


	/**
	 * The right icon enters delete-mark mode on the first press and runs deletion on the next. The
	 * share text and the popup's close icon both toggle the popup. Each of the five platform
	 * buttons passes its own view id to doShare, and that id later picks the platform.
	 */
	public void onClick(View src) {
		switch (src.getId()) {
		case R.id.common_title_button_left:
			getActivity().onBackPressed();
			break;
		case R.id.common_title_button_right:
			if (!isSelectStatus) {
				changeToSelectStatus();
				
				//更换button图标表示选中状态
				mPhotoOprator.setImageResource(R.drawable.save_pet_info);
			} else {
				deletePicture();
			}
			break;
		case R.id.common_title_text_right:
			showSharePopupWindow();
			break;
		case R.id.img_close_share:
			showSharePopupWindow();
			break;
		case R.id.share_wechat:
		case R.id.share_wechat_moments:
		case R.id.share_qq:
		case R.id.share_sina_weibo:
		case R.id.share_qzone:
			doShare(src.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the grid's listener so that taps toggle delete marks instead of opening the photo.
	 */
	private void changeToSelectStatus() {
		isSelectStatus = true;
		mAdapter.isSelectStatus = true;

		mAdapter.notifyDataSetChanged();
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isSelectStatus) {
					// 当前选中图片的map，方便修改是否选中的状态
					Map<String, Object> objectMap = filePath.get(position);
					// 当前选中图片右方对应的选中图片
					ImageView img_Flag = (ImageView) view.findViewById(R.id.photo_deletecheck_iamge_);

					// 通过map当前的状态，修改选中状态
					boolean isSelected = (boolean) objectMap.get("isSelect");
					// Unmarking removes the position's key; marking stores the file name found
					// after the last slash.
					if (isSelected) {
						img_Flag.setImageResource(R.drawable.picture_delete_normal);
						deletePictureHashMap.remove(String.valueOf(position));

						// 修改选中对应map状态
						objectMap.put("isSelect", false);
					} else {
						img_Flag.setImageResource(R.drawable.picture_delete_press);

						// 截取图片名称
						String pathString = objectMap.get("path").toString();
						// Example: for position 3 with path .../O2OB_PHOTO/a.jpg, "a.jpg" is
						// stored under key "3".
						int beginIndex = pathString.lastIndexOf("/");
						int endIndex = pathString.length();
						String pictureName = pathString.substring(beginIndex + 1, endIndex);

						deletePictureHashMap.put(String.valueOf(position), pictureName);

						// 修改选中map对应状态
						objectMap.put("isSelect", true);
					}
				}
			}
		});
	}

	/**
	 * Keeps the open-full-size listener; in share mode, picks are made through
	 * photoFlagOnClickListener instead.
	 */
	private void changeToShareSelectStatus() {
		isSelectStatus = true;
		mAdapter.isSelectStatus = true;

		mAdapter.notifyDataSetChanged();
		setEnableJumpToNextPage();
	}

	/**
	 * Keeps at most one photo picked. When a different position is tapped, the old map is
	 * unflagged and its remembered check image reset before the new one toggles. Example: picking
	 * 2 and then 5 clears 2 and sets shareFilePath to photo 5's path. Tapping the same photo twice
	 * unpicks it and leaves shareFilePath null.
	 */
	public void photoFlagOnClickListener(ImageView flag,int position){
		if(isSelectStatus){
			if(sharePotoPosition != -1 && sharePotoPosition != position){
				Map<String,Object> oldSharePhotoMap = filePath.get(sharePotoPosition);
				oldSharePhotoMap.put("isSelect", false);
				selectFlag.setImageResource(R.drawable.picture_delete_normal);
			}
			// 当前选中图片的map，方便修改是否选中的状态
			Map<String, Object> objectMap = filePath.get(position);


			// 通过map当前的状态，修改选中状态
			boolean isSelected = (boolean) objectMap.get("isSelect");
			if (isSelected) {
				flag.setImageResource(R.drawable.picture_delete_normal);

				// 修改选中对应map状态
				objectMap.put("isSelect", false);
			} else {
				flag.setImageResource(R.drawable.picture_delete_press);
				// 修改选中map对应状态
				objectMap.put("isSelect", true);
			}
			// Position and flag are stored even when unpicking, so a later tap elsewhere only
			// re-clears this cell.
			sharePotoPosition = position;
			selectFlag = flag;
			shareFilePath = (boolean) objectMap.get("isSelect") ? objectMap.get("path").toString() : null;// 取消选中后不再分享
		}
	}
	/**
	 * 判断是否选中了要删除的图片

	 * @return
	 */
	private boolean isSelectPicture() {
		// Becomes true as soon as the map has any key; the loop body runs at most once.
		boolean isSelect = false;
		Set<String> hashMapKey = deletePictureHashMap.keySet();
		Iterator<String> hashMapKeyIterator = hashMapKey.iterator();

		while (hashMapKeyIterator.hasNext()) {
			isSelect = true;
			break;
		}
		return isSelect;
	}

	/**
	 * 未选中要删除的图片 提示信息， 修改button图标，以及状态
	 */
	private void noneSelectPicture() {
		// Reached when delete is pressed with nothing marked. It leaves mark mode and restores the
		// trash icon and the open-full-size listener.
		ToastUtil.showMessgae(getString(R.string.dialog_msg_none_select_picture));
		mPhotoOprator.setImageResource(R.drawable.equipment_delete_device_normal);
		isSelectStatus = false;
		mAdapter.isSelectStatus = false;
		mAdapter.notifyDataSetChanged();
		setEnableJumpToNextPage();
	}

	private void setEnableJumpToNextPage() {
		// A tap opens PictureScaleFragment in fragment_container with the cell's position as
		// "index" and an action of "share" or an empty string. The fragment is added to the back
		// stack, so Back returns to this grid.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PictureScaleFragment pictureScaleFragment = new PictureScaleFragment();
				Bundle argument = new Bundle();
				argument.putInt("index", position);
				argument.putString("action", isSharePhotoStatus ? "share" : "");
				pictureScaleFragment.setArguments(argument);
				FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, pictureScaleFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
	}

	/**
	 * 选中了要删除的图片， 点击删除按钮时提示用户确定
	 */
	private void deletePicture() {
		if(isSelectPicture()){
			//创建自定义Dialog
			Map<String, String> dialogContentArgs = new HashMap<String, String>();
			dialogContentArgs.put("title", getResources().getString(R.string.message_dialog_system_alert));
			dialogContentArgs.put("content", getResources().getString(R.string.message_dialog_pictruedelete_checkfacility));

			// The callback runs for both answers. Only a positive answer deletes, but either way
			// the marks are cleared and the open-full-size listener is restored.
			DialogUtil.showMessageDialog(getActivity(), dialogContentArgs, true,
					new GeneralCallback() {
				@Override
				public void getReturn(boolean success) {
					if(success){
						//遍历要删除照片的HashMap，按图片名从media删除相应图片
						Iterator<String> iter = deletePictureHashMap.keySet().iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							String pictureName = deletePictureHashMap.get(key);

							// Deletes by display name inside the O2OB_PHOTO bucket, so every row
							// in that bucket with the name is removed; the returned count is only
							// logged.
							int id = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"_display_name=? AND bucket_display_name=?", new String[] {pictureName, "O2OB_PHOTO"});

							Log.e(TAG, " delete result -> " + id);
						}

						//清空原有的图片item
						filePath.clear();
						
						// Re-querying drops the deleted rows and creates fresh maps with isSelect
						// false. The rows are copied into the existing list because the adapter
						// holds it.
						List<Map<String,Object>> photoItemList = getPhotoPath(resolver);
						
						for(int i = 0; i < photoItemList.size(); i++){
							filePath.add(photoItemList.get(i));
						}

						//更换button图标
						mPhotoOprator.setImageResource(R.drawable.equipment_delete_device_normal);
					}
					deletePictureHashMap.clear();
					isSelectStatus = false;
					mAdapter.isSelectStatus = false;

					mAdapter.notifyDataSetChanged();
					setEnableJumpToNextPage();
				}
			});
		}else{
			noneSelectPicture();
		}
	}

	/**
	 * 重载 onResume函数
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Frees any Weibo share bitmap when the user returns from the sharing app.
		recycleShareBitmap();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the popup so it is not left showing while the fragment is paused.
		dismissSharePopupWindow();
	}

	/**
	 * 显示分享Window
	 */
	private void showSharePopupWindow() {
		// Works only when a photo is picked. Once the popup exists, each call toggles it between
		// shown and dismissed; the first call builds it.
		if(shareFilePath != null){
			if (null != sharePopupWindow && sharePopupWindow.isShowing()) {
				sharePopupWindow.dismiss();
			} else if (null != sharePopupWindow) {
				sharePopupWindow.showAtLocation(mFragmentName, Gravity.BOTTOM, 0, 0);
			} else {
				initPopuptWindow();
				sharePopupWindow.showAtLocation(mFragmentName, Gravity.BOTTOM, 0, 0);
			}
		}else{
			ToastUtil.showMessgae(getActivity().getString(R.string.message_share_photo_none_select));
		}
	}

	/**
	 * 关闭分享Window
	 */
	private void dismissSharePopupWindow() {
		
		if (null != sharePopupWindow && sharePopupWindow.isShowing()) {
			sharePopupWindow.dismiss();
		}
	}

	/**
	 * 初始化Window
	 */
	protected void initPopuptWindow() {
		ll_room_share.findViewById(R.id.share_wechat).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_wechat_moments).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_qq).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_sina_weibo).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_qzone).setOnClickListener(this);
		ll_room_share.findViewById(R.id.img_close_share).setOnClickListener(this);

		// The height is three times the title view's height, measured when the popup is first
		// built. Passing focusable true here is overridden by setFocusable(false) below. The empty
		// background drawable together with outside-touchable lets a tap outside dismiss the
		// popup.
		sharePopupWindow = new PopupWindow(ll_room_share,
				ViewGroup.LayoutParams.MATCH_PARENT,layoutView.findViewById(R.id.photoalbum_pairing_add_device_account_title).getHeight()*3 , true);

		sharePopupWindow.setAnimationStyle(R.style.share_pop_anima);
		sharePopupWindow.setFocusable(false);

		sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sharePopupWindow.setOutsideTouchable(true);
	}
	
	/**
	 * Stores the tapped id in shareId, which share2ThirdpartyPlatform and its completion callback
	 * read to choose the platform. WeChat requires its app, or a 301 message with a "not
	 * installed" text is posted. QQ and Qzone first upload the file under a new name and pass the
	 * download URL for that name. Weibo goes straight through.
	 */
	private void doShare(int resId){
		shareId = resId;
		ShareSDK.initSDK(getActivity());
		switch(resId){
		case R.id.share_wechat:
		case R.id.share_wechat_moments:
			if(isAppInstalled("com.tencent.mm")){
				share2ThirdpartyPlatform(shareFilePath,null,null);
			}else{
				Message msg = new Message();
				msg.what = 301;
				msg.arg1 = R.string.share_not_install_wechat;
				shareHandler.sendMessage(msg);
			}
			break;
		case R.id.share_qq:
		case R.id.share_qzone:
			//分享QQ/Qzone前需要先上传分享图片
			Log.d(TAG,"一键分享QQ或Qzone前上传图片");
			//上传图片
			String shareImageFilename = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date())+O2obUtil.getRandomStr()+shareFilePath.substring(shareFilePath.lastIndexOf("."));
			String pUrl = ApiConfig.getInstance().getBaseUrl() + "image?method=uploadShareImage&imageFileName=" + shareImageFilename + O2obUtil.getAuthParam();
			// The upload result is only printed. The share URL below is built from the chosen
			// name, not from the upload's reply.
			FileHandler.executeUploadRequest(getActivity(), pUrl, new File(shareFilePath), false, null, new GeneralCallback(){
				public void getReturn(String result) {
					System.out.println(result);
				}
			});
			String imageUrl=ApiConfig.getInstance().getBaseUrl() + "image?method=getImage&type=share&imageFileName=" + shareImageFilename;
			System.out.println("imageUrl-->"+imageUrl);
			share2ThirdpartyPlatform(shareFilePath,imageUrl,imageUrl);
			break;
		default:
			share2ThirdpartyPlatform(shareFilePath,null,null);
			break;
		}
	}
	/**
	 * 第三方分享操作实现方法
	 * @param picturePath 分享图片的本地路径
	 * @param shareImageUrl 分享图片的网络地址
	 * @param jumpUrl 标题跳转地址
	 */
	private void share2ThirdpartyPlatform(String picturePath,String shareImageUrl,String jumpUrl){
		//采用ShareSDK中UI无关的API
		Platform.ShareParams sp = new Platform.ShareParams();
		String plamformName = null;
		// Weibo returns early through its own manager, passing a bitmap decoded from the file with
		// 640 and 480, and type 1 when the Weibo app is installed or 2 otherwise. The other four
		// platforms fill ShareSDK params for the platform looked up below.
		switch (shareId) {
		case R.id.share_sina_weibo:
			//判断手机系统是否安装新浪微博
			int mShareType = isAppInstalled("com.sina.weibo") ? 1 : 2;
			recycleShareBitmap();
			sharePictureBitmap = BitmapHelper.file2Bitmap(picturePath, 640, 480);
			SinaWeiboThirdPartyLoginManager.getInstance().shareMessage(getActivity(),sharePictureBitmap,mShareType);
			return;
		case R.id.share_wechat:
			plamformName = Wechat.NAME;
			sp.setShareType(Platform.SHARE_IMAGE);
			sp.setImagePath(picturePath);
			break;
		case R.id.share_wechat_moments:
			plamformName = WechatMoments.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setShareType(Platform.SHARE_IMAGE);
			sp.setImagePath(picturePath);
			break;
		case R.id.share_qq:
			plamformName = QQ.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setTitleUrl(jumpUrl);
			sp.setText(getString(R.string.share_text_default));
			sp.setImagePath(picturePath);
			sp.setImageUrl(shareImageUrl);
			break;
		case R.id.share_qzone:
			plamformName = QZone.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setTitleUrl(jumpUrl);
			sp.setText(getString(R.string.share_text_default));
			sp.setImagePath(picturePath);
			sp.setSite(getString(R.string.share_site));
			sp.setSiteUrl(getString(R.string.share_site_url));
		default:
			break;
		}
		ShareSDK.getPlatformList();
		Platform platform = ShareSDK.getPlatform(plamformName);
		// onError posts 303 for the failure toast. onComplete posts 302 only when shareId is the
		// Weibo button and the Weibo app is absent. Cancels are only logged.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Log.e(TAG,t.toString());
				Message msg = new Message();
				msg.what = 303;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				Log.e(TAG,"onComplete");
				//第三分享成功后的回调
				if(shareId == R.id.share_sina_weibo && !(isAppInstalled("com.sina.weibo"))){//当手机没有安装新浪微博时认为微博分享成功
					Message msg = new Message();
					msg.what = 302;
					shareHandler.sendMessage(msg);
				}

			}

			@Override
			public void onCancel(Platform platform, int action) {
				Log.e(TAG,"onCancel");
			}
		});
		platform.share(sp);
	};

	/**
	 * The isRecycled check keeps repeated calls, from onResume and before each Weibo decode, from
	 * recycling the same bitmap twice; the field still points at the recycled bitmap.
	 */
	private void recycleShareBitmap(){
		if(sharePictureBitmap!=null&&!sharePictureBitmap.isRecycled()){
			sharePictureBitmap.recycle();
		}
	}
	/**
	 * 查询手机内是否安装了指定包名的应用
	 * @param packageName 包名
	 * @return 安装则返回true，否则返回false
	 */
	private boolean isAppInstalled(String packageName) {
		// Any exception from the lookup, such as an unknown package name, counts as not installed;
		// this needs an attached activity.
		try{
			getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		}catch(Exception e){
			return false;
		}
	}
}
