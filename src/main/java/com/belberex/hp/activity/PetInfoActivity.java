/*
 * Shows and edits the profile of a pet linked to a Device that arrives in the intent under
 * "device". initData shows the device's cached icon, fills the species spinner and starts
 * LoadPetInfoAsyncTask, which GETs the profile and posts it to mHandler to fill the fields. The
 * edit button toggles isEditState. Leaving edit mode builds an update URL and runs
 * UpdatePetInfoAsyncTask; on success, the handler's dialog saves the device locally, sends a
 * rename command and uploads the icon file. A new icon is taken by camera or album, then cropped,
 * and onActivityResult writes it to the app files directory under a name derived from the device
 * id. The static Configuration.isOpenCameraCropPhoto is set after a camera return without data,
 * read by initView to start in edit mode, and cleared whenever editing is disabled.
 */
package com.belberex.hp.activity;

import android.annotation.SuppressLint;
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
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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
 * 类描述： 宠物基本信息
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class PetInfoActivity extends NetworkBaseActivity implements View.OnClickListener,View.OnTouchListener{

	// Set only in initData from the intent; every URL, icon file name and local update reads it,
	// so initData must run before any click handler.
	private Device mDevice;
	private static final String TAG = "PetInfoActivity";
	
	private EditText mPetNickname, mPetBreed;
	private Spinner mSpinnerPetType;
	private TextView mPetBirthday,common_title_name;
	private RadioButton mRbPetSexMale, mRbPetSexFeMale;
	private EditText mTxtPetIntroduce;
	private ImageView mImgPetIcon,mTxtGoBack,mImgEditPetInfo;
	
	// Message "what" codes for mHandler; they share numbers with the request codes below but
	// travel through a different channel.
	private static final int SHOW_DATAPICK = 0;
	private static final int LOAD_PET_INFO = 2;
	private static final int UPDATE_PET_INFO = 3;
	// Same value as the platform's Activity.RESULT_OK, which this field hides inside this class.
	private static final int RESULT_OK = -1;
	
	// Decides what the edit/save button does: false enters edit mode, true saves and leaves it.
	private boolean isEditState = false;//是否正在编辑中
	
	@Override
	public void initViews() {
		this.setContentView(R.layout.layout_pet_info);
		
		initView();
		bindEvent();
	}
	
	/**
	 * 将控件设置成不可编辑状态
	 */
	private void setDisableEditView(){
		// Clearing the shared flag here means a later initView starts read-only unless a camera
		// return sets the flag again.
		Configuration.isOpenCameraCropPhoto = false;
		isEditState = false;
		// EditTexts lose focusability so they cannot be typed into; the birthday view, icon, radio
		// buttons and breed field are disabled, and a disabled view fires neither its click nor
		// its touch listener.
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
		mImgEditPetInfo.setImageResource(R.drawable.selector_edit_pet_info);
    }
	
	
	/**
	 * 将控件设置成可编辑状态
	 */
	private void setEnableEditView(){
		// Mirror of setDisableEditView, but it leaves Configuration.isOpenCameraCropPhoto as it
		// is, so the flag stays set until editing ends.
		isEditState = true;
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
		mImgEditPetInfo.setImageResource(R.drawable.selector_save_pet_info);
    }
	
	/**
	 * 填充宠物基本信息下
	 * @param content
	 */
	private void fillViewData(String content){
		// Expects {"petInfo":{...}}; when petInfo is absent, optString gives "" and no field
		// changes. Any parse error is printed and the current field values stay.
		try {
			JSONObject jobj = new JSONObject(content);
			if (!"".equals(jobj.optString("petInfo"))) {
				JSONObject petInfoObj = jobj.optJSONObject("petInfo");
				
				String nickname = petInfoObj.optString("deviceName");
				String birthday = petInfoObj.optString("birthday");
				String species = petInfoObj.optString("species");
				String varieties = petInfoObj.optString("varieties");
				String gender = petInfoObj.optString("gender");
				String introduction = petInfoObj.optString("introduction");
				
				// Only a single digit 0 to 2 is accepted, matching the spinner order dog, cat,
				// other; "1" selects cat, while "3" or "" keeps petSpecies. Setting petSpecies
				// before setSelection makes the spinner listener see an unchanged position, so it
				// keeps the breed text set below.
				if (species.matches("[0-2]")) {// 狗、猫、其他
					petSpecies = Integer.parseInt(species);
					mSpinnerPetType.setSelection(petSpecies);
				}
				mPetNickname.setText(nickname);
				mPetBreed.setText(varieties);
				mTxtPetIntroduce.setText(introduction);
				mPetBirthday.setText(birthday);
				
				// "1" means male; any other value, including a missing one, checks female. The
				// save path sends 1 for male and 0 otherwise, so values round-trip.
				if ("1".equals(gender)) {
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

	@Override
	public void initView() {
		mPetBirthday = (TextView) findViewById(R.id.txt_pet_birthday);//初始化生日
		common_title_name = (TextView) findViewById(R.id.common_title_name);//标题名称
		mPetNickname = (EditText) findViewById(R.id.txt_pet_nickname);//宠物名称
		mSpinnerPetType = (Spinner) findViewById(R.id.spinner_pet_type);//宠物类型
		mPetBreed = (EditText) findViewById(R.id.txt_pet_breed);//宠物品种
		mTxtPetIntroduce = (EditText) findViewById(R.id.txt_pet_introduce);//宠物介绍
		mTxtGoBack = (ImageView) findViewById(R.id.common_title_button_left);//返回按钮
		mImgPetIcon = (ImageView) findViewById(R.id.img_pet_icon);//宠物图标
		mImgEditPetInfo = (ImageView) findViewById(R.id.edit_pet_info);//编辑保存
		mRbPetSexMale = (RadioButton) findViewById(R.id.rb_pet_sex_male);//性别男
		mRbPetSexFeMale = (RadioButton) findViewById(R.id.rb_pet_sex_female);//性别女
		
		common_title_name.setText(getString(R.string.more_message));
		
		// After a camera-crop return has set the flag, the screen reopens in edit mode so the new
		// icon can be saved; otherwise it starts read-only.
		if (Configuration.isOpenCameraCropPhoto) {// 剪裁图片的弹窗
			isEditState = true;
			mImgEditPetInfo.setImageResource(R.drawable.selector_save_pet_info);
			setEnableEditView();
		}else{
			setDisableEditView();
		}

	}

	@Override
	public void bindEvent() {
		mPetBirthday.setOnClickListener(this);//选择生日
		mTxtGoBack.setOnClickListener(this);//返回
		mImgPetIcon.setOnClickListener(this);//宠物图标
		mImgEditPetInfo.setOnClickListener(this);//编辑保存
		// The breed field gets a touch listener rather than a click listener; onTouch opens the
		// breed picker.
		mPetBreed.setOnTouchListener(this);
	}
	
	

	@Override
	public void initData() {
		
		// The cast assumes the launching intent carries a Device under "device".
		mDevice = (Device) getIntent().getSerializableExtra("device");//获取对象
		
		mPetNickname.setText(mDevice.getDeviceName());//宠物名称
		
		// The icon name is looked up in the application's bitmap cache; a null result falls back
		// to the default device drawable.
		deviceIcon = mDevice.getDeviceIcon();
		Bitmap bitmap = O2obApplication.getInstance().getIconBitmap(mActivity, deviceIcon);
		
		if (bitmap == null) {
			mImgPetIcon.setImageBitmap(BitmapHelper.drawable2Bitmap(O2obUtil.getDefaultDeviceDrawable(mActivity)));
		}else{
			mImgPetIcon.setImageBitmap(bitmap);
		}
		
		// The adapter must be set before loadPetInfo so that fillViewData's setSelection has items
		// to select.
		setPetAdapter();
		loadPetInfo();
	}
	
	/**
	 * 选择类型
	 */
	private void setPetAdapter() {
		// Entries go in order dog, cat, other; positions 0, 1 and 2 are the species codes sent on
		// save and matched in fillViewData.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
    	Map<String, Object> hashmap = new HashMap<String, Object>(); 
    	hashmap.put("name",getResources().getString(R.string.petinfo_pettype_dog)); 
    	list.add(hashmap); 
    	hashmap = new HashMap<String, Object>(); 
    	hashmap.put("name",getResources().getString(R.string.petinfo_pettype_cat)); 
    	list.add(hashmap); 
    	hashmap = new HashMap<String, Object>(); 
    	hashmap.put("name",getResources().getString(R.string.petinfo_pettype_other)); 
    	list.add(hashmap); 
    	SimpleAdapter adapter = new SimpleAdapter(mActivity, list,R.layout.layout_pet_type_item, new String[] { "name" },new int[] { R.id.txt_pet_type_name });
        mSpinnerPetType.setAdapter(adapter);
        mSpinnerPetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {// 选中
            	// Breed is cleared only on a real change: from 0 to 1 clears it, while
            	// re-selecting the current type, or the initial callback at position 0 with
            	// petSpecies 0, keeps it.
            	if (position != petSpecies) {// 换了类型才清空品种
            		mPetBreed.setText("");
            	}
            	petSpecies = position;
            }		
            @Override
            public void onNothingSelected(AdapterView<?> parent) {// 没选中
            }
        });
	}
	
	private void loadPetInfo(){
		// A GET query with the device number plus the auth parameters; the task's constructor
		// shows a blocking progress dialog before execute.
		String url = ApiConfig.getInstance().getBaseUrl() + "petinfo"
				+ "?method=load"
				+ "&deviceIdentifer=" + mDevice.getDeviceNum()
				+ O2obUtil.getAuthParam();
		new LoadPetInfoAsyncTask(url).execute();
	}
	
	// Request codes: FROM_CAMERA and FROM_ALBUM return a picked image, and FINAL_IMAGE returns the
	// cropped result.
	private final int FINAL_IMAGE = 0;
	private final int FROM_CAMERA = 2;
	private final int FROM_ALBUM = 3;
	// month is zero-based, as given by Calendar and DatePicker.
	int year, month, day;
	// Current spinner position, 0 to 2; sent as species on save and checked in selectPetBreed.
	private int petSpecies = 0;
	private String deviceIcon;
	
	

	// 日期回调

	private DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {

			PetInfoActivity.this.year = myyear;

			PetInfoActivity.this.month = monthOfYear;

			PetInfoActivity.this.day = dayOfMonth;

			updateDate();
		}

		private void updateDate() {

			// Formats as year-(month+1)-day with no zero padding; picking day 5 of the first month
			// of year Y gives "Y-1-5".
			mPetBirthday.setText(new StringBuilder().append(PetInfoActivity.this.year).append("-").append(PetInfoActivity.this.month + 1).append("-").append(PetInfoActivity.this.day).toString());

		}

	};
	
	/**
	 * 设置date的dialog
	 */
	private void setDatePickerDialog(){
		// The picker always opens at today, not at the birthday already shown.
		Calendar mycalendar = Calendar.getInstance();
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		year = mycalendar.get(Calendar.YEAR);
		month = mycalendar.get(Calendar.MONTH);
		day = mycalendar.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(mActivity, callBack, year, month, day).show();
		
	}
	

	/**
	 * 更新宠物信息成功
	 */
	private void handleUpdatePetSuccess(){
		// Runs after the success dialog closes; persists mDevice, whose name and introduction
		// onClick already changed, then sends {"deviceName": ...} to the device, then uploads the
		// icon.
		DeviceService.getInstance().updateDevice(mDevice);
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("deviceName", mDevice.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 同步设备信息命令
		OpenFireManager.sendMsg(mDevice.getDeviceId(), 
				ConnecMethod.packageCommand(
						Constant.TYPE_SET_DEVICE_NAME, jobj));
		
		uploadDeviceIcon();
	}
	
	/**
	 * 上传宠物图标
	 */
	private void uploadDeviceIcon(){
		// Uses the same name that onActivityResult writes, so it uploads whatever icon file was
		// last saved there, even if the icon was not changed this time. The callback only prints
		// the response.
		String deviceIcon = O2obUtil.getDeviceIconName(mDevice.getDeviceId());
		String pUrl = ApiConfig.getInstance().getBaseUrl() + "image" + "?method=uploadDeviceIcon" 
				+ "&imageFileName=" + deviceIcon
				+ "&id=" + mDevice.getDeviceNum()
				+ O2obUtil.getAuthParam();
		
		String iconPath = mActivity.getFilesDir().getPath() + "/" + deviceIcon;
		File file = new File(iconPath);
		
		FileHandler.executeUploadRequest(
				mActivity, 
				pUrl, 
				file,
				false,
				null,
				new GeneralCallback() {
					@Override
					public void getReturn(String data) {
						System.out.println(data);
					}
		});
		
	}
	
	// Created on the thread that builds the activity, so every case runs on that thread's looper
	// and may touch views.
	Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATAPICK:
				//显示时间
				setDatePickerDialog();
				break;
			case LOAD_PET_INFO:
				// arg1 carries statusCode; only 0 fills the fields, and any other code leaves them
				// unchanged.
				switch (msg.arg1) {
				case 0:
					String json = msg.obj.toString();
					fillViewData(json);
					break;

				default:
					break;
				}
				break;
			case UPDATE_PET_INFO:
				// Status 0 shows a success dialog; any other code, including -1 for an unparsable
				// reply, shows the failure dialog, and nothing is saved locally.
				final MessageDialog mddialog = new MessageDialog(mActivity);
				switch (msg.arg1) {
				case 0:
					mddialog.setTitle(getString(R.string.message_dialog_system_alert));//提示信息
					mddialog.setMessage(getString(R.string.udapter_success));//内容
					mddialog.setPositiveButton(getString(R.string.message_dialog_confirm), new BaseDialog.OnDialogButtonClickListener() {
						
						@Override
						public void onClick(Dialog dialog, View view) {
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// Tied to dismissal rather than the button, so the local save and sync
							// run however the dialog closes.
							handleUpdatePetSuccess();
						}
					});
					mddialog.showDialog();
					break;

				default:
					mddialog.setTitle(getString(R.string.message_dialog_system_alert));//提示信息
					mddialog.setMessage(getString(R.string.udapter_fault));//内容
					mddialog.setPositiveButton(getString(R.string.message_dialog_confirm), new BaseDialog.OnDialogButtonClickListener() {
						@Override
						public void onClick(Dialog dialog, View view) {
						}
					});
					mddialog.showDialog();
					break;
				}
				
				
			default:
				break;
			}
		};
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Camera or album results open the crop screen with FINAL_IMAGE; the crop result then
		// comes back here and is saved.
		if (resultCode == RESULT_OK) {
			if (requestCode== FINAL_IMAGE) {
				// Because the crop intent sets "return-data", the cropped bitmap arrives in the
				// extras under "data".
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				
				String deviceIcon = O2obUtil.getDeviceIconName(mDevice.getDeviceId());
				
				FileOutputStream fos = null;
				try {
					
					// Written as quality-100 JPEG into the internal files directory;
					// uploadDeviceIcon later reads this same path. An IO error is only printed,
					// and the cache and view are still updated.
					String filename = mActivity.getFilesDir() + "/" + deviceIcon;
					fos = new FileOutputStream(filename);
					
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				//剪裁完成之后，将新的设备图画填充
				O2obApplication.getInstance().reMoveIconBitmap(deviceIcon);
				// Removing and then re-adding under the same name makes later getIconBitmap calls,
				// as in initData, return the new bitmap.
				O2obApplication.getInstance().addBitmapToMemoryCache(deviceIcon, bitmap);
				mImgPetIcon.setImageBitmap(bitmap);
				mImgPetIcon.setBackgroundDrawable(null);
			}else{
				Uri fromUrl = null;
				//拍照后的处理
				if (requestCode == FROM_CAMERA) {
					//剪裁修改
					if (data != null) {
						fromUrl = data.getData();
					}else{
						String cropPicDirPath = O2obUtil.getCropPicDirPath();
						File pictureFile = new File(cropPicDirPath, "crop_img.png");
						fromUrl = Uri.fromFile(pictureFile);
						
						/* begin,将数据进行缩放（节省空间），然后清空路径 */
						Bitmap mBitmap = BitmapHelper.getBitmapFromUri(fromUrl, 
								512, 512);
						String filePath = BitmapHelper.getFilePath(Configuration.getContext(), fromUrl);
						BitmapHelper.bitmap2File(mBitmap, filePath);
						
						Configuration.isOpenCameraCropPhoto = true;
						/* end,将数据进行缩放（节省空间），然后清空路径 */
					}
				}else if (requestCode == FROM_ALBUM) {				
					// An album pick returns the chosen image's URI in data.
					fromUrl = data.getData();
				}
				
				String cropPicDirPath = O2obUtil.getCropPicDirPath();
				File pictureFile = new File(cropPicDirPath, "crop_img.png");
				// The crop output goes to the same crop_img.png that the camera wrote, so the crop
				// overwrites its own input file.
				Uri toUrl = Uri.fromFile(pictureFile);
				Intent mIntent = getCropImageIntent(fromUrl, toUrl);
				startActivityForResult(mIntent, FINAL_IMAGE);
			}

		}
	}
	
	/**
	 * 调用剪裁页面
	 * @param fromUrl
	 * @param toUrl
	 * @return
	 */
    public Intent getCropImageIntent(Uri fromUrl, Uri toUrl) { 
    	
        // Asks for a 1:1 crop scaled to 200 by 200. The result is also written to toUrl, and
        // "return-data" is what lets onActivityResult read the bitmap from the extras.
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        // 照片的URI地址
        intent.setDataAndType(fromUrl, "image/*"); 
        intent.putExtra("crop", "true");

        // 照片的宽高比例

        intent.putExtra("aspectX", 1); 
        intent.putExtra("aspectY", 1);

        // 返回照片的高宽

        intent.putExtra("outputX", 200); 
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // 照片的URI存储地址
        intent.putExtra("output", toUrl); 
        intent.putExtra("noFaceDetection", true); 
        intent.putExtra("return-data", true); 
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent; 
    } 
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()) {
		case R.id.txt_pet_breed:
			// Only ACTION_DOWN opens the picker, so one touch opens one dialog; returning false
			// lets the EditText still handle the event.
			if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				selectPetBreed();
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left://返回按钮
			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			mActivity.finish();
			break;
		case R.id.edit_pet_info://编辑保存
			// First press unlocks the fields; the next press locks them and saves.
			if (!isEditState) {//编辑模式
				setEnableEditView();
			}else{
				setDisableEditView();
				
				//保存宠物基本信息
				String nickname = mPetNickname.getText().toString();
				
				String birthday = mPetBirthday.getText().toString();
				
				// Species comes from the spinner position held in petSpecies, not from the spinner
				// text.
				String species = String.valueOf(petSpecies);				
				
				String varieties = mPetBreed.getText().toString();//品种
				
				int gender = mRbPetSexMale.isChecked() ? 1 : 0;//性别

				String introduction = mTxtPetIntroduce.getText().toString();//简介
				
				// mDevice changes in memory before the server answers; it reaches the local
				// database only through handleUpdatePetSuccess.
				mDevice.setDeviceName(nickname);
				mDevice.setDeviceIntroduce(introduction);
				
				// Free-text values are URL-encoded; birthday and gender are appended as they are.
				// HttpConnect.doGet sends the whole update as a GET.
				String url = ApiConfig.getInstance().getBaseUrl() + "petinfo" + "?method=update"
						+ "&deviceIdentifer=" + mDevice.getDeviceNum()
						+ "&deviceName=" + URLEncoder.encode(nickname)
						+ "&birthday=" + birthday
						+ "&species=" + (species == null ? species : URLEncoder.encode(species))
						+ "&varieties=" + URLEncoder.encode(varieties)
						+ "&gender=" + gender
						+ "&introduction=" + URLEncoder.encode(mDevice.getDeviceIntroduce())
						+ O2obUtil.getAuthParam();
				
				new UpdatePetInfoAsyncTask(url).execute();
			}
			break;
		case R.id.img_pet_icon://宠物图标
			
			// Two-choice dialog: camera or album.
			final Dialog dialog = new Dialog(mActivity, R.style.Dialog);
			dialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
			dialog.setCanceledOnTouchOutside(true);

			Window dialogWindow = dialog.getWindow();

			View mBtn_CameraPic = dialogWindow.findViewById(R.id.mBtn_Txt_CameraPic);
			View mBtn_GalleryPic = dialogWindow.findViewById(R.id.mBtn_Txt_GalleryPic);

			mBtn_CameraPic.setOnClickListener(new View.OnClickListener() {

				// 相机拍照对话框
				@Override
				public void onClick(View v) {

					dialog.dismiss();

					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String cropPicDirPath = O2obUtil.getCropPicDirPath();
					File pictureFile = new File(cropPicDirPath, "crop_img.png");
					// The camera writes its image to crop_img.png in the crop directory, which the
					// FROM_CAMERA branch reads when data is null.
					Uri imageUri = Uri.fromFile(pictureFile);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(openCameraIntent, FROM_CAMERA);
				}

			});

			mBtn_GalleryPic.setOnClickListener(new View.OnClickListener() {

				// 本地相册选择对话框
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, FROM_ALBUM);
				}

			});

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();

			dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
			dialogWindow.setGravity(Gravity.CENTER);
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			// Sized to 80% of the display width and 25% of its height; a 1080x1920 display gives
			// 864x480.
			lp.width = (int) (display.getWidth() * 0.8);
			lp.height = (int) (display.getHeight() * 0.25);
			lp.alpha = 0.9f;
			dialogWindow.setAttributes(lp);
			dialog.show();
			
			break;
			
		case R.id.txt_pet_birthday:
			// The birthday click goes through the handler, whose SHOW_DATAPICK case opens the date
			// picker.
			mHandler.sendEmptyMessage(SHOW_DATAPICK);
			break;
		case R.id.txt_pet_breed:
			selectPetBreed();
			break;
		default:
			break;
		}
		
	}

	private void selectPetBreed() {
		// A list is offered only for dog (0) and cat (1); for other (2), the breed is typed by
		// hand.
		if (petSpecies != 2) {
			// The dialog receives the species to choose its list, and the chosen text replaces the
			// breed field.
			PetSpeciesDailog dialog = new PetSpeciesDailog(mActivity, petSpecies);
			dialog.setPositiveButton(getString(R.string.yes), new BaseDialog.OnSelectPetTypeDialogClickListener() {
				@Override
				public void onClick(Dialog dialog, View view, String info){
					mPetBreed.setText(info);
				}
			}).setNegativeButton(getString(R.string.no), new BaseDialog.OnDialogButtonClickListener() {
				@Override
				public void onClick(Dialog dialog, View view) {
						
				}
			}).showDialog();
		}
	}
	
	// The constructor runs on the caller's thread and shows a non-cancelable progress dialog.
	// doInBackground returns null when the reply is not JSON. onPostExecute passes statusCode and
	// the JSON text to mHandler as LOAD_PET_INFO.
	class LoadPetInfoAsyncTask extends AsyncTask<Context, String, JSONObject> {

		private HttpDialog dialog;
		private String url;

		public LoadPetInfoAsyncTask(String url) {
			this.url = url;
			dialog = new HttpDialog(mActivity).setMessage(getString(R.string.load_pet_message));
			dialog.setCancelable(false);
			dialog.showDialog();
		}

		@Override
		protected JSONObject doInBackground(Context... contexts) {
			String result = HttpConnect.doGet(url);
			JSONObject json =  null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {// 相当于Handler处理UI的方式
			try {
				// Dismiss comes first, so the progress dialog closes even when jobj is null and
				// the next call throws into the catch.
				dialog.dismiss();
				System.out.println(jobj.toString());
				
				int result = jobj.optInt("statusCode");
				Message message = new Message();
				message.what = LOAD_PET_INFO;
				message.arg1 = result;
				message.obj = jobj.toString();
				mHandler.sendMessage(message);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	// Same shape as the load task, with the same loading message, but it posts UPDATE_PET_INFO
	// with only the status code.
	class UpdatePetInfoAsyncTask extends AsyncTask<Context, String, JSONObject> {

		private HttpDialog dialog;
		private String url;

		public UpdatePetInfoAsyncTask(String url) {
			this.url = url;
			dialog = new HttpDialog(mActivity).setMessage(getString(R.string.load_pet_message));
			dialog.setCancelable(false);
			dialog.showDialog();
		}

		@Override
		protected JSONObject doInBackground(Context... contexts) {
			String result = HttpConnect.doGet(url);
			JSONObject json =  null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {// 相当于Handler处理UI的方式
			try {
				dialog.dismiss();
				System.out.println(jobj);
				
				// A null reply becomes -1, which the handler's default case shows as a failed
				// update.
				int result = jobj == null ? -1 : jobj.optInt("statusCode");
				Message message = new Message();
				message.what = UPDATE_PET_INFO;
				message.arg1 = result;
				mHandler.sendMessage(message);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
