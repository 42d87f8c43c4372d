/*
 * Shows and edits the pet details of a Device that the hosting activity passes in its intent. The
 * first onCreateView inflates the layout, fills the nickname and icon from the Device, sets up a
 * three-entry species spinner and starts LoadPetInfoAsyncTask, whose JSON reaches fillViewData
 * through mHandler. The edit button switches between read-only and editable fields. Leaving edit
 * mode builds an update URL and runs UpdatePetInfoAsyncTask; mHandler turns its status code into a
 * dialog, and closing the success dialog saves the device locally and sends a rename command.
 * Tapping the icon offers camera or album, passes the picture to a crop activity, then stores,
 * caches and uploads the result.
 */
package com.belberex.hp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.http.HttpConnect;
import com.belberex.hp.util.view.BitmapHelper;
import com.belberex.hp.view.dialog.BaseDialog;
import com.belberex.hp.view.dialog.HttpDialog;
import com.belberex.hp.view.dialog.MessageDialog;
import com.belberex.hp.view.dialog.PetSpeciesDailog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener types because the breed field uses a touch listener while the other
 * controls use click listeners.
 */
public class PetDetailInfoFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "PetDetailInfoFragment";

	/**
	 * Message codes for mHandler (0, 2 and 3). They are separate from the activity request codes
	 * below, so sharing 0 and 2 with FINAL_IMAGE and FROM_CAMERA causes no clash.
	 */
	private static final int SHOW_DATAPICK = 0;

	private TextView mPetBirthday; // 出生日期
	private TextView common_title_name;

	private EditText mPetNickname; // 昵称
	private EditText mPetBreed; // 品种
	private EditText mTxtPetIntroduce; // 宠物介绍

	private ImageView mImgPetIcon; // 头像
	private ImageView mImgEditPetInfo; // 编辑宠物信息
	private RadioButton mRbPetSexMale; // 宠物性别 公
	private RadioButton mRbPetSexFeMale; // 母
	private Spinner mSpinnerPetType;

	private ImageView mTxtGoBack;

	private Device mDevice;

	private View view;

	/**
	 * The edit button flips this flag, and only the change from true back to false sends the
	 * update request.
	 */
	private boolean isEditState = false; // 当前是否处于编辑状态

	/**
	 * Set to today by setDatePickerDialog and then overwritten by callBack; month is zero-based,
	 * as in Calendar.
	 */
	int year, month, day;

	/**
	 * Request code for the crop activity, which is the last step of the icon flow.
	 */
	private final int FINAL_IMAGE = 0;
	// 表示返回码
	private final static int RESULT_OK = -1;
	/**
	 * Request codes for the two picture sources; their results are both routed into the crop step
	 * in onActivityResult.
	 */
	private final int FROM_CAMERA = 2; // 相机
	private final int FROM_ALBUM = 3;// 相册
	private String deviceIcon;

	/**
	 * Spinner position of the species, following the adapter order of the dog, cat and other
	 * strings. It is sent as "species", and the spinner listener compares against it to detect a
	 * real change.
	 */
	private int petSpecies = 0;

	private static final int LOAD_PET_INFO = 2;

	private static final int UPDATE_PET_INFO = 3;

	/**
	 * Guards the one-time inflation; the inflated view is kept in the view field and returned
	 * again on later calls.
	 */
	private boolean isLoadPetInfo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "Pet detail onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "Pet detail onCreateView");
		// The first call inflates the layout and initialises it read-only; later calls return the
		// cached view with its fields enabled.
		if (!isLoadPetInfo) {
			isLoadPetInfo = true;
			view = inflater.inflate(R.layout.layout_pet_info, container,
					false);
			// initView must run before bindEvent and initData, because both use the fields it
			// looks up.
			initView();
			bindEvent();
			initData();
			setDisableEditView();
		} else {
			setEnableEditView();
		}
		return view;
	}

	/**
	 * 设置不可编辑状态
	 */
	private void setDisableEditView() {
		// EditTexts lose focusability so no keyboard appears. The other controls are disabled, and
		// disabling the breed field also stops its touch listener, so the breed chooser opens only
		// in edit mode.
		mPetNickname.setFocusable(false);
		mPetNickname.setFocusableInTouchMode(false);
		mSpinnerPetType.setEnabled(false);
		mPetBreed.setFocusable(false);
		mPetBreed.setFocusableInTouchMode(false);
		mTxtPetIntroduce.setFocusable(false);
		mTxtPetIntroduce.setFocusableInTouchMode(false);
		mPetBreed.setEnabled(false);
		mPetBirthday.setEnabled(false);
		mImgPetIcon.setEnabled(false);
		mRbPetSexMale.setEnabled(false);
		mRbPetSexFeMale.setEnabled(false);
	}

	private void setEnableEditView() {
		// Mirror of setDisableEditView; mImgEditPetInfo is never disabled, so the mode can always
		// be toggled back.
		mPetNickname.setFocusable(true);
		mPetNickname.setFocusableInTouchMode(true);
		mSpinnerPetType.setEnabled(true);
		mPetBreed.setFocusable(true);
		mPetBreed.setFocusableInTouchMode(true);
		mTxtPetIntroduce.setFocusable(true);
		mTxtPetIntroduce.setFocusableInTouchMode(true);
		mPetBreed.setEnabled(true);
		mPetBirthday.setEnabled(true);
		mImgPetIcon.setEnabled(true);
		mRbPetSexMale.setEnabled(true);
		mRbPetSexFeMale.setEnabled(true);
	}

	@Override
	public void initView() {
		mPetBirthday = (TextView) view.findViewById(R.id.txt_pet_birthday);
		common_title_name = (TextView) view
				.findViewById(R.id.common_title_name);
		mPetNickname = (EditText) view.findViewById(R.id.txt_pet_nickname);
		mSpinnerPetType = (Spinner) view.findViewById(R.id.spinner_pet_type);
		mPetBreed = (EditText) view.findViewById(R.id.txt_pet_breed);
		mTxtPetIntroduce = (EditText) view.findViewById(R.id.txt_pet_introduce);
		mTxtGoBack = (ImageView) view
				.findViewById(R.id.common_title_button_left);

		mImgPetIcon = (ImageView) view.findViewById(R.id.img_pet_icon);
		mImgEditPetInfo = (ImageView) view.findViewById(R.id.edit_pet_info);
		mRbPetSexMale = (RadioButton) view.findViewById(R.id.rb_pet_sex_male);
		mRbPetSexFeMale = (RadioButton) view.findViewById(R.id.rb_pet_sex_female);
		common_title_name.setText(getString(R.string.more_message));
	}

	@Override
	public void bindEvent() {
		// The breed field gets a touch listener instead of a click listener, so onTouch opens the
		// chooser on the first press.
		mPetBirthday.setOnClickListener(this);
		mTxtGoBack.setOnClickListener(this);
		mImgPetIcon.setOnClickListener(this);
		mImgEditPetInfo.setOnClickListener(this);
		mPetBreed.setOnTouchListener(this);
	}

	@Override
	public void initData() {
		// Precondition: the activity intent must carry a Device under "device". It is dereferenced
		// immediately and used later for the URLs and for saving.
		mDevice = (Device) getActivity().getIntent().getSerializableExtra(
				"device");
		mPetNickname.setText(mDevice.getDeviceName());

		deviceIcon = mDevice.getDeviceIcon();
		// Looks the icon up by file name in the application cache; if nothing is found, the
		// default device drawable is converted to a bitmap.
		Bitmap bitmap = O2obApplication.getInstance().getIconBitmap(getActivity(),
				deviceIcon);
		if (bitmap == null) {
			mImgPetIcon.setImageBitmap(BitmapHelper
					.drawable2Bitmap(O2obUtil
							.getDefaultDeviceDrawable(getActivity())));
		} else {
			mImgPetIcon.setImageBitmap(bitmap);
		}
		// The adapter is set before the load starts, so fillViewData, which runs later on the
		// handler, has items to select from.
		setPetAdapter();
		loadPetInfo();


	}

	
	
	private void setPetAdapter()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("name", getResources().getString(R.string.petinfo_pettype_dog));
		list.add(hashmap);
		hashmap = new HashMap<String, Object>();
		hashmap.put("name", getResources().getString(R.string.petinfo_pettype_cat));
		list.add(hashmap);
		hashmap = new HashMap<String, Object>();
		hashmap.put("name", getResources().getString(R.string.petinfo_pettype_other));
		list.add(hashmap);

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), list,
				R.layout.layout_pet_type_item, new String[] { "name" },
				new int[] { R.id.txt_pet_type_name });

		mSpinnerPetType.setAdapter(adapter);
		mSpinnerPetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View view1,
					int position, long l) {
				// The initial callback for position 0 while petSpecies is 0 leaves the breed
				// untouched. Choosing cat (1) from dog (0) clears it and stores 1.
				if (position != petSpecies) {// 换了类型才清空品种
					mPetBreed.setText("");
				}
				petSpecies = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void loadPetInfo() {
		// The device number goes into the "deviceIdentifer" parameter, and getAuthParam appends
		// the authentication query. The task shows its progress dialog in its constructor, so it
		// is created here on the caller's thread.
		String url = ApiConfig.getInstance().getBaseUrl() + "petinfo?method=load"
				+ "&deviceIdentifer=" + mDevice.getDeviceNum()
				+ O2obUtil.getAuthParam();
		new LoadPetInfoAsyncTask(url).execute();
	}

	/**
	 * Always opens at today's date rather than the birthday being shown; the chosen date comes
	 * back through callBack.
	 */
	private void setDatePickerDialog() {
		// 获取Calendar对象，用于获取当前日期
		Calendar mycalendar = Calendar.getInstance();
		// 获取系统的日期
		Date mydate = new java.util.Date();
		mycalendar.setTime(mydate);
		// 年
		year = mycalendar.get(Calendar.YEAR);
		// 月
		month = mycalendar.get(Calendar.MONTH);
		// 日
		day = mycalendar.get(Calendar.DAY_OF_MONTH);
		// 设置DatePickerDialog
		// 选择的日期会在点击DatePickerDialog上的设置按钮时被返回，在OnDateSetListener()里面监听
		new DatePickerDialog(getActivity(), callBack, year, month, day).show();

	}

	/**
	 * 日期监听 ，当点击DatePickerDialog上的设置按钮时，会被调用
	 */
	private DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth) {
			// 修改year、month、day的变量值
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			// 将选择的日期显示出来
			updateDate();
		}

		// 当DatePickerDialog关闭时，更新日期显示
		private void updateDate() {
			// Builds year-month-day without zero padding. For example, month index 2 and day 7
			// give "...-3-7".
			mPetBirthday.setText(new StringBuilder().append(year).append("-")
					// 月份从0开始，需加1
					.append(month + 1).append("-")
					.append(day).toString());
		}
	};

	/**
	 * 线程UI通信
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every case touches views or shows dialogs, so the work for the background tasks is
			// funnelled through here.
			switch (msg.what) {
			case SHOW_DATAPICK:
				setDatePickerDialog();
				break;
			case LOAD_PET_INFO:
				// Only status code 0 fills the fields; any other code leaves the values taken from
				// the Device.
				switch (msg.arg1) {
				case 0:
					fillViewData(msg.obj.toString());
					break;
				}
				break;
			case UPDATE_PET_INFO:
				// arg1 0 means success. Any other value, including the -1 used for a missing or
				// non-JSON response, shows the failure dialog.
				MessageDialog msgDialog = new MessageDialog(getActivity());
				switch (msg.arg1) {
				case 0:
					msgDialog.setTitle(getString(R.string.message_dialog_system_alert));
					msgDialog.setMessage(getString(R.string.udapter_success));
					msgDialog
							.setPositiveButton(
									getString(R.string.message_dialog_confirm),
									new BaseDialog.OnDialogButtonClickListener() {
										@Override
										public void onClick(Dialog dialog,
												View view) {
										}
									})
							.setOnDismissListener(
									new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(
												DialogInterface dialog) {
											// Local saving and the rename command happen only
											// after the user closes the success dialog.
											PetDetailInfoFragment.this
													.handleUpdatePetSuccess();
										}
									});
					msgDialog.showDialog();
					break;

				default:
					msgDialog
							.setTitle(getString(R.string.message_dialog_system_alert));
					msgDialog.setMessage(getString(R.string.udapter_fault));
					msgDialog
							.setPositiveButton(
									getString(R.string.message_dialog_confirm),
									new BaseDialog.OnDialogButtonClickListener() {
										@Override
										public void onClick(Dialog dialog,
												View view) {
										}
									});
					msgDialog.showDialog();
					break;
				}
				break;
			}
		}
	};

	private void fillViewData(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			// optString returns "" when "petInfo" is absent, so in that case nothing is changed.
			if (!"".equals(jobj.optString("petInfo"))) {
				JSONObject petInfoObj = jobj.optJSONObject("petInfo");
				String nickname = petInfoObj.optString("deviceName");
				String birthday = petInfoObj.optString("birthday");
				String species = petInfoObj.optString("species");
				String varieties = petInfoObj.optString("varieties");
				String gender = petInfoObj.optString("gender");
				String introduction = petInfoObj.optString("introduction");
				
				// Only "0", "1" or "2" is accepted. Anything else, such as "3" or "", keeps the
				// current spinner position.
				if (species.matches("[0-2]")) {// 狗、猫、其他
					// petSpecies is set before setSelection, so the spinner listener sees an
					// unchanged position and does not clear the breed; the breed is then filled
					// two lines later.
					petSpecies = Integer.parseInt(species);
					mSpinnerPetType.setSelection(petSpecies);
				}
				mPetNickname.setText(nickname);
				mPetBreed.setText(varieties);
				mTxtPetIntroduce.setText(introduction);
				mPetBirthday.setText(birthday);
				// "1" means male; any other value, including a missing one, checks female.
				if("1".equals(gender)){
					mRbPetSexMale.setChecked(true);
					mRbPetSexFeMale.setChecked(false);
				}else{
					mRbPetSexMale.setChecked(false);
					mRbPetSexFeMale.setChecked(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mDevice already holds the new name and introduction from onClick. It is persisted through
	 * DeviceService, then a TYPE_SET_DEVICE_NAME command carrying {"deviceName": name} is sent to
	 * the device id.
	 */
	private void handleUpdatePetSuccess() {
		DeviceService.getInstance().updateDevice(mDevice);
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("deviceName", mDevice.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OpenFireManager.sendMsg(mDevice.getDeviceId(),
				ConnecMethod.packageCommand(
						Constant.TYPE_SET_DEVICE_NAME, jobj));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is -1, the same value as Activity.RESULT_OK, so cancelled camera, album or
		// crop results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == FINAL_IMAGE) {
				// The crop intent sets "return-data" to true, so the cropped bitmap arrives in the
				// "data" extra.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");// 获取裁剪返回的数据，并转换为Bitmap图片格式
				// The icon file name is derived from the device id. The JPEG written at quality
				// 100 replaces any earlier file of that name in the files directory.
				String deviceIcon = O2obUtil.getDeviceIconName(mDevice
						.getDeviceId());
				try {
					String iconPath = getActivity().getFilesDir() + "/"
							+ deviceIcon;
					FileOutputStream fos = new FileOutputStream(iconPath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The cached entry is removed and re-added so that later getIconBitmap lookups
				// return the new picture.
				O2obApplication.getInstance().reMoveIconBitmap(deviceIcon);
				O2obApplication.getInstance().addBitmapToMemoryCache(deviceIcon,
						bitmap);
				mImgPetIcon.setImageBitmap(bitmap);
				mImgPetIcon.setBackgroundDrawable(null);

				// 上传新头像到服务器
				String pUrl = ApiConfig.getInstance().getBaseUrl() + "image?method=uploadDeviceIcon&imageFileName="
						+ deviceIcon
						+ "&id="
						+ mDevice.getDeviceNum()
						+ O2obUtil.getAuthParam();
				// The upload reads back the file just written under the same name; the callback
				// only prints the server reply.
				String filePath = getActivity().getFilesDir().getPath() + "/"
						+ deviceIcon;
				File file = new File(filePath);
				FileHandler.executeUploadRequest(getActivity(), pUrl, file,
						false, null, new GeneralCallback() {
							@Override
							public void getReturn(String data) {
								System.out.println(data);
							}
						});
			} else {
				Uri mUri = null;
				if (requestCode == FROM_CAMERA) {
					// When the camera returns no data, the picture is read from crop_img.png, the
					// file the capture intent was told to write. It is loaded with bounds 512 and
					// 512, then written back to its own path before cropping.
					if (data != null) {
						mUri = data.getData();
					} else {
						String cropPicDirPath = O2obUtil.getCropPicDirPath();
						mUri = Uri.fromFile(new File(cropPicDirPath, "crop_img.png"));
						Bitmap mBitmap = BitmapHelper.getBitmapFromUri(mUri, 512, 512);
						String filePath = BitmapHelper.getFilePath(
								Configuration.getContext(), mUri);
						BitmapHelper.bitmap2File(mBitmap, filePath);
					}
				} else if (requestCode == FROM_ALBUM) {
					mUri = data.getData();
				}
				// 将选中的图片交给系统裁剪
				String cropPicDirPath = O2obUtil.getCropPicDirPath();
				// The crop writes to the same crop_img.png that can also be its source when the
				// picture came from the camera.
				Uri out = Uri.fromFile(new File(cropPicDirPath, "crop_img.png"));
				Intent mIntent = getCropImageIntent(mUri, out);
				startActivityForResult(mIntent, FINAL_IMAGE);
			}
		}
	}

	/**
	 * 调用剪切功能的意图
	 */
	public Intent getCropImageIntent(Uri source, Uri out) {
		// Requests a square crop (aspect 1:1) scaled to 200 by 200. The result is both returned as
		// data and written to out.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		return intent;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.txt_pet_breed:
			// Opens the chooser on ACTION_DOWN and returns false, so the EditText still receives
			// the rest of the touch.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				selectPetBreed();
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_pet_breed:
			selectPetBreed();
			break;
		case R.id.common_title_button_left:
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			getActivity().finish();
			break;
		case R.id.txt_pet_birthday:
			// Posts a message instead of opening the picker directly; mHandler then calls
			// setDatePickerDialog.
			mHandler.sendEmptyMessage(SHOW_DATAPICK);
			break;
		case R.id.img_pet_icon:
			final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
			dialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
			dialog.setCanceledOnTouchOutside(true);
			Window dialogWindow = dialog.getWindow();
			View mBtn_CameraPic = dialogWindow
					.findViewById(R.id.mBtn_Txt_CameraPic);
			View mBtn_GalleryPic = dialogWindow
					.findViewById(R.id.mBtn_Txt_GalleryPic);
			// 照相
			mBtn_CameraPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button dismisses the chooser dialog before starting its activity.
					dialog.dismiss();
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Uri imageUri = Uri.fromFile(new File(O2obUtil
							.getCropPicDirPath(), "crop_img.png"));
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					// The camera is told to write to crop_img.png, the file onActivityResult reads
					// when no data comes back.
					startActivityForResult(openCameraIntent, FROM_CAMERA);
				}
			});
			// 相册选图
			mBtn_GalleryPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent();
					// 激活系统图库，选择一张图片
					intent.setAction(Intent.ACTION_PICK);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					// 开启一个带有返回值的Activity，请求码为FROM_ALBUM
					startActivityForResult(intent, FROM_ALBUM);
				}
			});
			dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			Display d = getActivity().getWindowManager().getDefaultDisplay();
			// The dialog is sized from the display: 80% of the width and 25% of the height, so a
			// 1080 by 1920 screen gives 864 by 480.
			lp.width = (int) (d.getWidth() * 0.8);
			lp.height = (int) (d.getHeight() * 0.25);
			lp.alpha = 0.9f;
			dialogWindow.setAttributes(lp);
			dialog.show();
			break;
		case R.id.edit_pet_info:
			// The first tap enables the fields and shows the save icon. The next tap locks the
			// fields again, reads them and sends the update.
			if (!isEditState) {
				isEditState = true;
				setEnableEditView();
				mImgEditPetInfo.setImageResource(R.drawable.selector_save_pet_info);
			} else {
				isEditState = false;
				setDisableEditView();
				mImgEditPetInfo.setImageResource(R.drawable.selector_edit_pet_info);

				String nickname = mPetNickname.getText().toString();
				String birthday = mPetBirthday.getText().toString();
				String species = String.valueOf(petSpecies);
				String varieties = mPetBreed.getText().toString();
				// Male is sent as 1; otherwise 0 is sent.
				int gender = mRbPetSexMale.isChecked() ? 1 : 0;
				String introduction = mTxtPetIntroduce.getText().toString();

				// mDevice is changed in memory before the request is sent, but it is stored only
				// in handleUpdatePetSuccess.
				mDevice.setDeviceName(nickname);
				mDevice.setDeviceIntroduce(introduction);

				// The nickname, species, breed and introduction go through URLEncoder.encode; the
				// birthday and gender are appended as they are.
				String url = ApiConfig.getInstance().getBaseUrl() + "petinfo?method=update"
						+ "&deviceIdentifer="
						+ mDevice.getDeviceNum()
						+ "&deviceName="
						+ URLEncoder.encode(nickname)
						+ "&birthday="
						+ birthday
						+ "&species="
						+ (null == species ? species : URLEncoder
								.encode(species))
						+ "&varieties="
						+ URLEncoder.encode(varieties)
						+ "&gender="
						+ gender
						+ "&introduction="
						+ URLEncoder.encode(mDevice.getDeviceIntroduce())
						+ O2obUtil.getAuthParam();
				new UpdatePetInfoAsyncTask(url).execute();
			}
			break;
		}
	}

	private void selectPetBreed() {
		// Only dog (0) and cat (1) have a breed chooser; with "other" (2) the breed stays free
		// text.
		if (petSpecies != 2) {
			new PetSpeciesDailog(getActivity(), petSpecies)
					.setPositiveButton(getString(R.string.yes),
							new BaseDialog.OnSelectPetTypeDialogClickListener() {

								@Override
								public void onClick(Dialog dialog, View view,
										String resultInfo) {
									// The chosen breed replaces the field text; the negative
									// button leaves it unchanged.
									mPetBreed.setText(resultInfo);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new BaseDialog.OnDialogButtonClickListener() {

								@Override
								public void onClick(Dialog dialog, View view) {
								}
							}).showDialog();
		}
	}

	/**
	 * 更新宠物信息 异步
	 */
	class UpdatePetInfoAsyncTask extends
			AsyncTask<Context, String, JSONObject> {

		private HttpDialog dialog;
		private String url;

		/**
		 * Shows a non-cancelable progress dialog as soon as the task is built, so it must be
		 * constructed on the UI thread; onPostExecute dismisses it.
		 */
		public UpdatePetInfoAsyncTask(String url) {
			super();
			this.url = url;
			dialog = new HttpDialog(getActivity())
					.setMessage(getString(R.string.load_pet_message));
			dialog.setCancelable(false);
			dialog.showDialog();
		}

		protected JSONObject doInBackground(Context... params) {
			// A reply that is not valid JSON is logged and turned into null.
			String result = HttpConnect.doGet(url);
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		protected void onPostExecute(JSONObject jobj) {
			try {
				dialog.dismiss();
				System.out.println(jobj);
				int code = jobj == null ? -1 : jobj.optInt("statusCode");// 无应答或应答不是JSON：按失败提示

				// The status code is passed to mHandler as arg1, and the handler picks the dialog
				// to show.
				Message msg = new Message();
				msg.what = UPDATE_PET_INFO;
				msg.arg1 = code;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取宠物信息
	 */
	class LoadPetInfoAsyncTask extends AsyncTask<Context, String, JSONObject> {

		private HttpDialog dialog;
		private String url;

		/**
		 * Same progress-dialog setup as the update task, reusing the load_pet_message text.
		 */
		public LoadPetInfoAsyncTask(String url) {
			super();
			this.url = url;
			dialog = new HttpDialog(getActivity())
					.setMessage(getString(R.string.load_pet_message));
			dialog.setCancelable(false);
			dialog.showDialog();
		}

		protected JSONObject doInBackground(Context... params) {
			// Parse failures give null, which onPostExecute does not check.
			String result = HttpConnect.doGet(url);
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		protected void onPostExecute(JSONObject jobj) {
			try {
				dialog.dismiss();
				// With a null result the exception is caught after the dialog is dismissed, so no
				// message is sent and the fields keep their initial values.
				System.out.println(jobj.toString());
				int code = jobj.optInt("statusCode");

				Message msg = new Message();
				msg.what = LOAD_PET_INFO;
				msg.arg1 = code;
				// The JSON travels as a string in obj, and fillViewData parses it again.
				msg.obj = jobj.toString();
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
