/*
 * Shows the photos that the device media store lists under the O2OB_PHOTO bucket as swipeable
 * full-size pages and, when opened with the action "share", adds a title button that toggles a
 * bottom popup of share targets. onCreateView reads the photo list and start index, builds the
 * shared image options, then initView installs a pager adapter that loads each page through
 * Universal Image Loader. A tapped target goes through onClick to doShare, which takes the photo
 * now on screen, checks the client app or uploads a copy for the QQ targets, then calls
 * share2ThirdpartyPlatform. Results come back as toasts through shareHandler.
 */
package com.belberex.hp.fragment;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.belberex.hp.R;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.login.SinaWeiboThirdPartyLoginManager;
import com.belberex.hp.util.view.BitmapHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * PictureScaleFragment  照片大图浏览与分享
 * 
 */
public class PictureScaleFragment extends BaseFragment implements
		View.OnClickListener {
	private static final String TAG = "PictureScaleFragment";

	private ViewPager viewpge;
	private View view;
	private String shareFilePath = null;
	private List<Map<String, Object>> filePath = null;
	/**
	 * Start page taken from the "index" argument; doShare uses its own local of the same name for
	 * the current page.
	 */
	private int position = 0;
	private DisplayImageOptions options;

	private PopupWindow sharePopupWindow;
	/**
	 * Popup content inflated only when the action is "share", which is also the only case that
	 * shows the button opening the popup.
	 */
	private View ll_room_share;
	/**
	 * Target id of the last share request, read later by share2ThirdpartyPlatform and by the
	 * platform listener.
	 */
	private int shareId = -1;
	/**
	 * Kept as a field so the previous Weibo bitmap can be recycled before the next one is decoded.
	 */
	private Bitmap sharePictureBitmap;

	private TextView mFragmentName, mShareDestination;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.picture, container, false);
		Bundle mBundle = getArguments();
		filePath = getPhotoPath();
		// getInt gives 0 when "index" is absent, so the pager then opens on the first photo.
		position = mBundle.getInt("index");
		String action = mBundle.getString("action");
		
		view.findViewById(R.id.common_title_button_left)
			.setOnClickListener(this);
		
		mFragmentName = (TextView) view.findViewById(R.id.common_title_name);
		mFragmentName.setText(R.string.picture);
		
		// Comparing from the literal side keeps a missing action from throwing; any other action
		// leaves the share button hidden.
		if("share".equals(action)){
			mShareDestination = (TextView) view.findViewById(R.id.common_title_text_right);
			mShareDestination.setVisibility(View.VISIBLE);
			mShareDestination.setText(R.string.share_photo);
			mShareDestination.setOnClickListener(this);
			ll_room_share = getActivity().getLayoutInflater().inflate(
					R.layout.layout_share_photo, null);
		}
		
		// One options object is shared by every page, and the same large default photo stands in
		// while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_photo_larg) 			//设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_photo_larg) 		//设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_photo_larg) 		 	//设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true)  								//设置图片在下载前是否重置，复位
				.cacheOnDisc(true) 											//设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)  						//设置图片的解码类型
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		initView();
		return view;
	}

	/**
	 * Column order matters: getPhotoPath reads column 0 as the display name and column 1 as the
	 * bucket name.
	 */
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };
	
	/**
	 * 查询 O2OB_PHOTO 相册中的照片
	 * @return
	 */
	 public List<Map<String, Object>> getPhotoPath(){
		 // Returns an empty list when no image is in that bucket; otherwise entries come in cursor
		 // order.
		 List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		 File fileAbsolutePath = Environment.getExternalStorageDirectory();
		 File path = new File(fileAbsolutePath.getAbsolutePath(), "O2OB"+"/"+"O2OB_PHOTO");
		 ContentResolver resolver = getActivity().getContentResolver();
         Cursor cursor = MediaStore.Images.Media.query(
         		resolver,
                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                 STORE_IMAGES);
         while(cursor.moveToNext()){
        	 String pathName = cursor.getString(0);// 文件名
        	 String enclosingFolder =cursor.getString(1);
        	 if ("O2OB_PHOTO".equals(enclosingFolder)) {
	        	 Map<String,Object> filePath = new HashMap<String, Object>();
				pathName = "file://" + path
						+ "/" + pathName;
				 filePath.put("path", pathName);
			     filePath.put("isSelect", false);
			     list.add(filePath);
			 }
         }
         cursor.close();
         return list;
	}

	@Override
	public void initView() {
		viewpge =  (ViewPager) view.findViewById(R.id.photoopen_viwepage);
		setUpAdapter();
		
	}
	@Override
	public void onPause() {
		super.onPause();
		dismissSharePopupWindow();
	}

	
	/**
	 * Does nothing when detached or when the pager view is missing; a null list leaves the pager
	 * without an adapter.
	 */
	private void setUpAdapter() {
		if (getActivity() == null || viewpge == null) {
			return;
		}

		if (filePath != null) {
			ListImgItemAdaper adapter = new ListImgItemAdaper(filePath);
			viewpge.setAdapter(adapter);
		} else {
			viewpge.setAdapter(null);
		}
		// Applied after the adapter is set, so the start index refers to the new page list.
		viewpge.setCurrentItem(position);
	}

	@Override
	public void bindEvent() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View view) {
		// The fragment listens to both the title buttons and the popup buttons, so one switch
		// routes them all by view id.
		switch (view.getId()) {
		case R.id.common_title_button_left:
			getFragmentManager().popBackStack();
			break;
		case R.id.common_title_text_right://分享
			showSharePopupWindow();
			break;
		// Reuses the toggle, which dismisses the popup because it is showing when its close button
		// is tapped.
		case R.id.img_close_share:
			showSharePopupWindow();
			break;
		case R.id.share_wechat:// 微信分享
		case R.id.share_wechat_moments:
		case R.id.share_sina_weibo:
		case R.id.share_qq:
		case R.id.share_qzone:
			doShare(view.getId());
			break;
		}
	}

	/**
	 * Toggles the popup: it is built lazily on first use and then reused, and it is anchored to
	 * the bottom of the window that holds the title view.
	 */
	private void showSharePopupWindow() {
		if (null != sharePopupWindow && sharePopupWindow.isShowing()) {
			sharePopupWindow.dismiss();
		} else {
			if (null != sharePopupWindow) {
				sharePopupWindow.showAtLocation(mFragmentName, Gravity.BOTTOM,
						0, 0);
			} else {
				initPopuptWindow();
				sharePopupWindow.showAtLocation(mFragmentName, Gravity.BOTTOM,
						0, 0);
			}
		}
	}

	private void dismissSharePopupWindow(){
		if (null != sharePopupWindow && sharePopupWindow.isShowing()) {
			sharePopupWindow.dismiss();
		}
	}
	
	/**
	 * 创建POPUPWINDOW
	 */
	protected void initPopuptWindow() {
		ll_room_share.findViewById(R.id.share_wechat).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_wechat_moments).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_qq).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_sina_weibo).setOnClickListener(this);
		ll_room_share.findViewById(R.id.share_qzone).setOnClickListener(this);
		ll_room_share.findViewById(R.id.img_close_share).setOnClickListener(this);
		// Popup height is three times the height of that title view as measured when the popup is
		// first built.
		sharePopupWindow = new PopupWindow(ll_room_share, 
				ViewGroup.LayoutParams.MATCH_PARENT,
				view.findViewById(R.id.photoalbum_pairing_add_device_account_title).getHeight() * 3, 
				true);

		// 设置动画效果
		sharePopupWindow.setAnimationStyle(R.style.share_pop_anima);

		// 点击其他地方消失
		sharePopupWindow.setFocusable(false);
		// A background drawable together with outside touch lets a tap outside the popup close it.
		sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sharePopupWindow.setOutsideTouchable(true);
	}

	/**
	 * ViewPager 图片适配器
	 * 
	 */
	private class ListImgItemAdaper extends PagerAdapter {
		/**
		 * Pages are inflated fresh for each position and removed on destroy, so no page view is
		 * reused.
		 */
		private LayoutInflater inflater;
		private List<Map<String,Object>> images;
		private  ImageLoader imageLoader;

		public ListImgItemAdaper(List<Map<String,Object>> photos) {
			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {// 未初始化时 displayImage 会抛异常
				imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
			}
			images = photos;
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// Page count follows the list passed in, which is the fragment's own list.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison
			// matches page to view.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = inflater.inflate(
					R.layout.item_pager_image, container, false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.photo_viewpage_image);

				// Loading is asynchronous; failures show a toast naming the failure type.
				imageLoader.displayImage(images.get(position).get("path").toString(), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						}
				});
			

			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}
	}
	
	/**
	 * Turns share results into toasts: 302 is success, 303 failure, and 301 shows the string
	 * resource whose id is in arg1.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 302:// 分享成功
				Toast.makeText(getActivity(), getActivity().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
				break;
			case 303:// 分享失败
				Toast.makeText(getActivity(), getActivity().getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
				break;
			case 301:// 提示 arg1 指定的文字
				Toast.makeText(getActivity(), getActivity().getString(msg.arg1), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 调用分享接口
	 * */
	private void doShare(int shareId){
		// Shares the page currently on screen, not the start index.
		int position = viewpge.getCurrentItem();
		shareFilePath = filePath.get(position).get("path").toString().replace("file://", ""); // 路径带 file:// 前缀（供图片加载用），上传和分享要本地路径
		this.shareId = shareId;
		
		ShareSDK.initSDK(getActivity());
		
		switch (shareId) {
		case R.id.share_wechat:
		case R.id.share_wechat_moments:
			// The Wechat targets need the client app; when it is absent a 301 message shows the
			// "not installed" text and sharing stops.
			if(!isAppInstalled("com.tencent.mm")){
				Message msg = new Message();
				msg.what = 301;
				msg.arg1 = R.string.share_not_install_wechat;
				shareHandler.sendMessage(msg);
				return;
			}
			break;
		case R.id.share_qq:
		case R.id.share_qzone:
			Log.d(TAG, "一键分享QQ或Qzone前上传图片");
			// The upload name is a timestamp plus a random string plus the local extension, so
			// ".../a.jpg" gives "<stamp><random>.jpg".
			String shareImageFilename = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date()) + 
											O2obUtil.getRandomStr() + shareFilePath.substring(shareFilePath.lastIndexOf("."));
			String pUrl = ApiConfig.getInstance().getBaseUrl() + "image?method=uploadShareImage&imageFileName="+shareImageFilename+O2obUtil.getAuthParam();
			// The upload response is only printed; the share below runs at once without waiting
			// for this callback.
			FileHandler.executeUploadRequest(getActivity(), pUrl, new File(shareFilePath), false, null, new GeneralCallback(){
				@Override
				public void getReturn(String returnValue) {
					System.out.println(returnValue);
				}
			});
			// The same getImage URL serves as both the image link and the title link for the QQ
			// targets.
			String imageUrl = ApiConfig.getInstance().getBaseUrl() + "image?method=getImage&type=share&imageFileName="+shareImageFilename;
			System.out.println("imageUrl-->"+imageUrl);
			share2ThirdpartyPlatform(shareFilePath, imageUrl, imageUrl);
			return;
		}
		// Only the Wechat and Weibo targets reach here, and they carry no URLs.
		share2ThirdpartyPlatform(shareFilePath, null, null);
	}
	
	/**
	 * Fills ShareParams according to the stored shareId; Weibo skips ShareSDK and goes through the
	 * login manager instead.
	 */
	private void share2ThirdpartyPlatform(String imagePath, String imageUrl, String titleUrl) {
		Platform.ShareParams sp = new Platform.ShareParams();
		String platformName = null;
		
		switch (shareId) {
		case R.id.share_wechat://微信好友
			platformName = Wechat.NAME;
			sp.setShareType(Platform.SHARE_IMAGE);
			sp.setImagePath(imagePath);
			break;
		case R.id.share_wechat_moments://微信朋友圈
			platformName = WechatMoments.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setShareType(Platform.SHARE_IMAGE);
			sp.setImagePath(imagePath);
			break;
		case R.id.share_qq://QQ
			platformName = QQ.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setTitleUrl(titleUrl);  // 标题的超链接，在QQ好友分享时可以点击到相应的URL中
			sp.setText(getString(R.string.share_text_default));
			sp.setImagePath(imagePath);
			sp.setImageUrl(imageUrl);
			break;
		case R.id.share_qzone://qq空间
			platformName = QZone.NAME;
			sp.setTitle(getString(R.string.share_title_default));
			sp.setTitleUrl(titleUrl); // 标题的超链接。分享QQ空间时，点击标题分享内容时的链接
			sp.setText(getString(R.string.share_text_default));
			sp.setImagePath(imagePath);
			sp.setSite(getString(R.string.share_site));// 分享来源网站。分享QQ空间时，点击标题时的网站名称
			sp.setSiteUrl(getString(R.string.share_site_url));//网站链接地址。分享QQ空间时，点击标题时跳转的网站地址
			break;
		case R.id.share_sina_weibo://新浪微博
			// 1：通过微博客户端分享，2：通过网页分享
			int mShareType = isAppInstalled("com.sina.weibo")?1:2;
			// Frees the previous decoded bitmap first, then decodes the file through BitmapHelper
			// with 640 and 480 passed as size bounds.
			recycleShareBitmap();
			sharePictureBitmap = BitmapHelper.file2Bitmap(imagePath, 640, 480);
			SinaWeiboThirdPartyLoginManager.getInstance().shareMessage(getActivity(), sharePictureBitmap, mShareType);
			return;
		default:
			break;
		}

		ShareSDK.getPlatformList();
		Platform platform = ShareSDK.getPlatform(platformName);
		// Errors post 303; onComplete posts 302 only when shareId is Weibo and its client is
		// missing, while other completions and cancels are only logged.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform plat, int action, Throwable t) {
				Log.e(TAG, t.toString());
				Message msg = new Message();
				msg.what = 303;
				shareHandler.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform plat, int action, HashMap<String, Object> arg2) {
				Log.e(TAG, "onComplete");
				if(shareId == R.id.share_sina_weibo && !isAppInstalled("com.sina.weibo")){
					Message msg = new Message();
					msg.what = 302;
					shareHandler.sendMessage(msg);
				}
			}

			@Override
			public void onCancel(Platform plat, int action) {
				Log.e(TAG, "onCancel");
			}
		});

		platform.share(sp);
	}
	
	/**
	 * The isRecycled check keeps a bitmap from being recycled twice.
	 */
	private void recycleShareBitmap(){
		if(sharePictureBitmap != null && !sharePictureBitmap.isRecycled()){
			sharePictureBitmap.recycle();
		}
	}

	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity().getPackageManager();
		boolean installed = false;
		try {
			// getApplicationInfo throws when the package is unknown, and any exception is treated
			// as not installed; the flag also matches packages uninstalled with their data kept.
			pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}
	
}
