/*
 * Lets the user configure the feeding prompt sound of one device taken from the activity's intent.
 * The user can turn the sound on or off, pick one of two built-in sounds or a recorded custom
 * clip, and set the speaker volume. onCreateView finds the widgets, sets their state from the
 * device's audio type and state, and only then attaches listeners. Each choice is written to the
 * device object, saved through DeviceService and pushed to the device with OpenFireManager.
 * Recording is paced by a Timer thread that posts messages to the handler, which stops the
 * recorder, uploads the file and pushes the file name the server returns.
 */
package com.belberex.hp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.Mp3Player;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 喂食提示音配置界面Fragment
 */
public class FeedSoundRecordFragment extends BaseFragment implements
		View.OnClickListener {
	

	private View view;
	private Device device;
	/**
	 * 手动录音按钮
	 */
	private View mStartRecord;
	/**
	 * 录音进度条控件
	 */
	private ProgressBar mProgressBarRecord;
	/**
	 * 录制的音频文件播放
	 */
	private ImageView mBtnPlayRecord;
	/**
	 * 录制的音频文件播放
	 */
	private TextView mTxtPlayRecord;
	/**
	 * D默认录音控件（切换提示音）
	 */
	private RadioButton mDefaultRecord;
	/**
	 * 个性化提示Rb
	 */
	private RadioButton mGexingRecord;
	/**
	 * 默认提示音1
	 */
	private RadioButton mDefaultSound1;
	/**
	 * 默认提示音2
	 */
	private RadioButton mDefaultSound2;
	private CheckBox mSwitchBox;
	private RadioGroup mrgSoundtype;
	/**
	 * Current feed audio type sent to the device: 0 when the switch is off, 1 or 2 for the first
	 * or second built-in sound, and 3 for the recorded sound. initData seeds it from the device.
	 */
	private int mAudioType;
	/**
	 * Last chosen type, starting at 1. Most listeners set it equal to mAudioType, but the two
	 * built-in sound listeners store the previous type before overwriting it. The switch listener
	 * reads it to decide whether to re-enable the built-in buttons.
	 */
	private int mLastDefaultAudioType = 1;
	/**
	 * 喂食提示音
	 * 播放器
	 */
	private MediaPlayer mediaPlayer;
	private SeekBar btnAjustDeviceVolume;
	/**
	 * 录音计时器
	 */
	private Timer recordTimer;
	/**
	 * 音频录制对象
	 */
	private MediaRecorder mediaRecorder;
	/**
	 * 录音文件存储路径
	 */
	private String mRecordFilePath;

	/**
	 * Set once the upload of the current recording has begun, so repeated stop messages upload
	 * only once. startRecord clears it.
	 */
	private boolean isUploadFeedAudio;

	/**
	 * Count of 100 ms timer ticks since recording started. Ticks 1 to 50 drive the progress bar,
	 * and stopRecord resets it to 0.
	 */
	private int mRecordProcess;

	private final String TAG = "FeedSoundRecordFragment";
	
	/**
	 * Handler message codes: a progress tick from the record timer, a stop request (timer limit or
	 * finger lifted), and end of playback.
	 */
	private final int MSG_UPDATE_PROGRESSBAR = 101;
	private final int MSG_STOP_RECORDING = 102;
	private final int MSG_PLAY_AUDIO_FINISH = 103;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_setfeedsound, container, false);
		// The Device object comes from the hosting activity's intent extras. It is changed here
		// and handed back in goback.
		device = (Device) getActivity().getIntent().getSerializableExtra("device");
		// Order matters: initData needs the widgets found by initView. bindEvent runs last, so the
		// setChecked calls in initData fire no listeners and push nothing.
		initView();
		initData();
		bindEvent();
		
		return view;
	}
	

	/**
	 * 初始化按钮不可点击状态
	 */
	private void disEnableAudioButton() {
		mDefaultRecord.setEnabled(false);
		mGexingRecord.setEnabled(false);
		mDefaultSound1.setEnabled(false);
		mDefaultSound2.setEnabled(false);
		mStartRecord.setEnabled(false);
		mBtnPlayRecord.setEnabled(false);
	}
	
	/**
	 * 初始化按钮可点击状态
	 */
	private void enableAudioButton() {
		// Unlike disEnableAudioButton, this leaves the two built-in sound buttons as they are.
		// initData enables them itself for types 1 and 2.
		mDefaultRecord.setEnabled(true);
		mGexingRecord.setEnabled(true);
		mStartRecord.setEnabled(true);
		mBtnPlayRecord.setEnabled(true);
	}
	
	public void initData() {
		mAudioType = device.getDeviceAudioType();
		// Any state other than 1 leaves the controls disabled and creates no MediaPlayer.
		// playAudio creates one on demand.
		if (device.getDeviceState() != 1) {
			mSwitchBox.setEnabled(false);
			disEnableAudioButton();
		} else if (device.getDeviceState() == 1 && mAudioType == 0) {
			// Type 0 shows the switch off but preselects the first built-in sound. Turning the
			// switch on then resolves to type 1 in its listener.
			mediaPlayer = new MediaPlayer();
			mSwitchBox.setChecked(false);
			mSwitchBox.setEnabled(true);
			mDefaultRecord.setChecked(true);
			mDefaultSound1.setChecked(true);
			disEnableAudioButton();
		} else if (device.getDeviceState() == 1 && mAudioType == 1) {
			mediaPlayer = new MediaPlayer();
			mSwitchBox.setChecked(true);
			mSwitchBox.setEnabled(true);
			enableAudioButton();
			mDefaultRecord.setChecked(true);
			mDefaultSound1.setChecked(true);
			mDefaultSound1.setEnabled(true);
			mDefaultSound2.setEnabled(true);
			
		} else if (device.getDeviceState() == 1 && mAudioType == 2) {
			mDefaultRecord.setChecked(true);
			mDefaultSound2.setChecked(true);
			mDefaultSound1.setEnabled(true);
			mDefaultSound2.setEnabled(true);
			mediaPlayer = new MediaPlayer();
			mSwitchBox.setChecked(true);
			mSwitchBox.setEnabled(true);
			enableAudioButton();
		} else if (device.getDeviceState() == 1 && mAudioType == 3) {
			// Type 3 sets a path from getFeedAudioNewFileName, so playAudio has a file to play
			// before anything is recorded on this screen.
			mGexingRecord.setChecked(true);
			mDefaultSound1.setChecked(true);
			mediaPlayer = new MediaPlayer();
			mSwitchBox.setChecked(true);
			mSwitchBox.setEnabled(true);
			enableAudioButton();
			mRecordFilePath = O2obUtil.getFeedAudioDirPath(device.getDeviceId())+"/"+O2obUtil.getFeedAudioNewFileName(device.getDeviceId());
			mGexingRecord.setChecked(true);
			mBtnPlayRecord.setImageResource(R.drawable.selector_play_record);
			gexingSoundHighLight();
		}
		// Runs for every device state, after whichever branch matched.
		btnAjustDeviceVolume.setProgress(device.getDeviceAudioVolume());
	}

	public void initView() {
		
		mStartRecord = view.findViewById(R.id.record_widget);
		mProgressBarRecord = (ProgressBar) view.findViewById(R.id.record_progressbar);
		mBtnPlayRecord = (ImageView) view.findViewById(R.id.btn_record_play);
		mTxtPlayRecord = (TextView) view.findViewById(R.id.txt_record_play);
		
		mSwitchBox = (CheckBox) view.findViewById(R.id.mcb_soundSwitchBox);
		mDefaultRecord = (RadioButton) view.findViewById(R.id.mCb_default_record);
		mGexingRecord = (RadioButton) view.findViewById(R.id.mCb_gexing_record);
		mDefaultSound1 = (RadioButton) view.findViewById(R.id.mRb_default_sound1);
		mDefaultSound2 = (RadioButton) view.findViewById(R.id.mRb_default_sound2);
		mrgSoundtype = (RadioGroup) view.findViewById(R.id.mrg_sound_type);
		btnAjustDeviceVolume = (SeekBar) view.findViewById(R.id.btn_ajust_device_volume);
		TextView mTitleName = (TextView) view.findViewById(R.id.common_title_name);
		mTitleName.setText(getString(R.string.equipment_sound_equipmentSound));
	}

	public void bindEvent() {
		view.findViewById(R.id.common_title_button_left).setOnClickListener(this);
		view.findViewById(R.id.btn_record_play).setOnClickListener(this);

		// The listeners below are attached only when the device state is 1. Otherwise only the
		// back and play clicks respond.
		if (device.getDeviceState() == 1) {
			// 整体开关监听
			mSwitchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Turning on rebuilds the type from the checked radio buttons; the custom-sound
				// check runs last, so it wins. Either way the result is saved and pushed without a
				// file name.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mDefaultRecord.setEnabled(true);
						mGexingRecord.setEnabled(true);
						
						if (mDefaultSound1.isChecked()) {
							mAudioType = 1;
							mLastDefaultAudioType = mAudioType;
						} else if (mDefaultSound2.isChecked()) {
							mAudioType = 2;
							mLastDefaultAudioType = mAudioType;
						}
						
						if (mGexingRecord.isChecked()) {
							mAudioType = 3;
							mLastDefaultAudioType = mAudioType;
							mStartRecord.setEnabled(true);
							mBtnPlayRecord.setEnabled(true);
							gexingSoundHighLight();
						}
						
						// After the custom branch this value is 3, so the built-in buttons stay
						// disabled while the custom sound is chosen.
						if (mLastDefaultAudioType == 1 || mLastDefaultAudioType == 2) {
							mDefaultSound1.setEnabled(true);
							mDefaultSound2.setEnabled(true);
						}
						
						
					} else {
						// Type 0 tells the device the sound is off. The radio selections are kept,
						// so switching back on restores them.
						mAudioType = 0;
						mDefaultRecord.setEnabled(false);
						mGexingRecord.setEnabled(false);
						mDefaultSound1.setEnabled(false);
						mDefaultSound2.setEnabled(false);
						mStartRecord.setEnabled(false);
						mBtnPlayRecord.setEnabled(false);
						defaultSoundLowLight();
						gexingSoundLowLight();
					}
					device.setDeviceAudioType(mAudioType);
					DeviceService.getInstance().updateDevice(device);
					OpenFireManager.sendMsg(device.getDeviceId(), 
							ConnecMethod.packageCommand(
									Constant.TYPE_SET_FEED_AUDIO,
									getPushContent(null)));
				}
			});
			
			// 长按开始录制
			mStartRecord.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					startRecord();
					// Returning false leaves the long press unconsumed; recording is stopped by
					// the touch listener below when the finger is lifted.
					return false;
				}
			});
			
			// 长按释放停止录制
			mStartRecord.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the finger release is handled. The handler ignores the stop message
					// when no recording is running, as after a short tap.
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						Message msg = handler.obtainMessage();
						msg.what = MSG_STOP_RECORDING;
						handler.sendMessage(msg);
						break;
					}
					
					// Returning false lets the view go on processing the touch, which is what
					// allows the long-click listener to fire.
					return false;
				}
			});
			
			// 默认提示音监听
			mDefaultRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Choosing built-in sounds greys out the recording controls and sets the type from
				// the selected sound. It does not save or push that type; the radio group listener
				// below does.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mDefaultSound1.setEnabled(true);
						mDefaultSound2.setEnabled(true);
						mStartRecord.setEnabled(false);
						mBtnPlayRecord.setEnabled(false);
						gexingSoundLowLight();
						if (mDefaultSound1.isChecked()) {
							// The Mp3Player is only constructed with the sound number; the local
							// reference is not used afterwards.
							Mp3Player mp3Player = new Mp3Player(O2obApplication.getInstance(),1);
							mAudioType = 1;
							mLastDefaultAudioType = mAudioType;
						} else if (mDefaultSound2.isChecked()) {
							Mp3Player mp3Player = new Mp3Player(O2obApplication.getInstance(),2);
							mAudioType = 2;
							mLastDefaultAudioType = mAudioType;
						}
					}
				}
			});
			
			// 提示音类型切换监听
			mrgSoundtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				// Saves and pushes the built-in type when the group moves to the default option. A
				// move to the custom option is handled by mGexingRecord's own listener.
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch(checkedId){
			        case R.id.mCb_default_record:
			        	if (mDefaultSound1.isChecked()) {
			        		mAudioType = 1;
							mLastDefaultAudioType = mAudioType;
							device.setDeviceAudioType(mAudioType);
							DeviceService.getInstance().updateDevice(device);
							OpenFireManager.sendMsg(device.getDeviceId(), 
									ConnecMethod.packageCommand(
											Constant.TYPE_SET_FEED_AUDIO,
											getPushContent(null)));
						} else if (mDefaultSound2.isChecked()) {
							mAudioType = 2;
							mLastDefaultAudioType = mAudioType;
							device.setDeviceAudioType(mAudioType);
							DeviceService.getInstance().updateDevice(device);
							OpenFireManager.sendMsg(device.getDeviceId(), 
									ConnecMethod.packageCommand(
											Constant.TYPE_SET_FEED_AUDIO,
											getPushContent(null)));
						}
			            break;
				        }
				}
			});
			
			// 默认提示音1监听
			mDefaultSound1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						Mp3Player mp3Player = new Mp3Player(O2obApplication.getInstance(),1);
						// Here the previous type is stored first. For example, after moving from
						// sound 2 to sound 1, mLastDefaultAudioType is 2 and mAudioType is 1.
						mLastDefaultAudioType = mAudioType;
						mAudioType = 1;
						device.setDeviceAudioType(mAudioType);
						DeviceService.getInstance().updateDevice(device);
						OpenFireManager.sendMsg(device.getDeviceId(), 
								ConnecMethod.packageCommand(
										Constant.TYPE_SET_FEED_AUDIO,
										getPushContent(null)));
					}
				}
			});
			
			// 默认提示音2监听
			mDefaultSound2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						Mp3Player mp3Player = new Mp3Player(O2obApplication.getInstance(),2);
						mLastDefaultAudioType = mAudioType;
						mAudioType = 2;
						device.setDeviceAudioType(mAudioType);
						DeviceService.getInstance().updateDevice(device);
						OpenFireManager.sendMsg(device.getDeviceId(), 
								ConnecMethod.packageCommand(
										Constant.TYPE_SET_FEED_AUDIO,
										getPushContent(null)));
					}
				}
			});
			
			// 个性提示音监听
			mGexingRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Checks whether the device's audio directory holds any file. With none, the path
				// is cleared and a dialog offers to record. With one, that clip becomes playable
				// and type 3 is saved and pushed.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						String dirPath = O2obUtil.getFeedAudioDirPath(device.getDeviceId());
						File file = new File(dirPath);
						if (file.list().length == 0) {
							mRecordFilePath = null;
						} else {
							mRecordFilePath = O2obUtil.getFeedAudioDirPath(device.getDeviceId())+"/"+O2obUtil.getFeedAudioNewFileName(device.getDeviceId());
						}
						mAudioType = 3;
						mLastDefaultAudioType = mAudioType;
						device.setDeviceAudioType(mAudioType);
						mStartRecord.setEnabled(true);
						defaultSoundLowLight();
						gexingSoundHighLight();
						// With no file, type 3 is set only on the in-memory device and is neither
						// saved nor pushed here. The push follows once a recording uploads.
						if (file.list().length == 0) {
							final Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("title",FeedSoundRecordFragment.this.getResources().getString(R.string.message_dialog_system_alert));
							dataMap.put("content",FeedSoundRecordFragment.this.getResources().getString(R.string.message_dialog_untranscribe));
							DialogUtil.showMessageDialog(FeedSoundRecordFragment.this.getActivity(), dataMap, false, new GeneralCallback() {
								@Override
								public void getReturn(boolean isOk) {
									if (isOk) {
										// Recording started from the dialog stops when the timer
										// passes 55 ticks or when a touch on the record button is
										// released.
										startRecord();
									}
								}
							});
							mStartRecord.setEnabled(true);
						} else {
							mBtnPlayRecord.setEnabled(true);
							DeviceService.getInstance().updateDevice(device);
							OpenFireManager.sendMsg(device.getDeviceId(), 
									ConnecMethod.packageCommand(
											Constant.TYPE_SET_FEED_AUDIO,
											getPushContent(null)));
						}
					}
				}
			});
			// 设备音量调节
			btnAjustDeviceVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Volume is sent only when the user lets go of the thumb, not on each change.
					// It goes as a string beside the device number and is then stored locally.
					int progress = seekBar.getProgress();
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("volume", String.valueOf(progress));
						jobj.put("deviceIdentifer", String.valueOf(device.getDeviceNum()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					OpenFireManager.sendMsg(device.getDeviceId(), ConnecMethod.packageCommand(
							Constant.TYPE_SET_PU_SPEAKER_VOLUME, jobj));
					device.setDeviceAudioVolume(progress);
					DeviceService.getInstance().updateDevice(device);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
		}
	}
	
	/**
	 * Builds the TYPE_SET_FEED_AUDIO payload from the current mAudioType, so callers must update
	 * mAudioType first. A null name leaves out the audioFileName key, because org.json's put
	 * removes the mapping for a null value.
	 */
	private JSONObject getPushContent(String audioFileName) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("audioType", mAudioType);
			jobj.put("audioFileName", audioFileName);
			jobj.put("deviceIdentifer", String.valueOf(device.getDeviceNum()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jobj;
	}
	
	/**
	 * Uploads the file at mRecordFilePath, naming it in the URL after the device id plus .amr.
	 * Only a JSON reply with statusCode 0 leads to a push; a missing statusCode defaults to 1 and
	 * is treated like any other failure.
	 */
	private void uploadFeedAudioFile() {
		String pUrl = ApiConfig.getInstance().getBaseUrl() + "audio?method=uploadFeedAudio&audioFileName="
				+ device.getDeviceId() + ".amr" + O2obUtil.getAuthParam();
		File file = new File(mRecordFilePath);
		FileHandler.executeUploadRequest(getActivity(),pUrl, file,false,null, new GeneralCallback() {
					@Override
					public void getReturn(String data) {
						try {
							JSONObject jobj = new JSONObject(data);
							int statusCode = jobj.optInt("statusCode", 1);
							if (statusCode == 0) {
								// The name pushed to the device is the one the server returns, not
								// the local file name.
								String audioFileName = jobj.optString("audioFileName");
								OpenFireManager.sendMsg(device.getDeviceId(), 
										ConnecMethod.packageCommand(
												Constant.TYPE_SET_FEED_AUDIO,
												getPushContent(audioFileName)));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	
	/**
	 * Only disables the two built-in sound buttons; no colours change.
	 */
	private void defaultSoundLowLight() {
		mDefaultSound1.setEnabled(false);
		mDefaultSound2.setEnabled(false);
	}
	/**
	 * The play icon and label are highlighted only when a recording path is known.
	 */
	private void gexingSoundHighLight() {
		mStartRecord.setBackgroundResource(R.drawable.bg_green);
		if (mRecordFilePath != null) {
			mBtnPlayRecord.setImageResource(R.drawable.record_play_on);
			mTxtPlayRecord.setTextColor(getResources().getColor(R.color.theme_color));
		}
	}
	/**
	 * Greys the record background, play icon and labels. Enabled states are left to the callers.
	 */
	private void gexingSoundLowLight() {
		mGexingRecord.setTextColor(getResources().getColor(R.color.text_color));
		mStartRecord.setBackgroundResource(R.drawable.bg_grey);
		mBtnPlayRecord.setImageResource(R.drawable.record_play_off);
		mTxtPlayRecord.setTextColor(getResources().getColor(R.color.text_color));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_record_play:
			// Taps are ignored until a path exists, set by initData's type 3 branch, the
			// custom-sound listener or a recording.
			if (mRecordFilePath != null) {
				playAudio();
			}
			break;
		/**
		 * 返回按钮监听
		 */
		case R.id.common_title_button_left:
			goback();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Releases playback, the record timer and the recorder so none of them outlive the
		// fragment.
		super.onDestroy();
		this.stopPlayAudio();
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {// 刚开始录音就停止时没有录到数据，stop()会抛出异常，录音器仍要释放
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}

	}

	/**
	 * Repeating playback progress task, kept in a field so it can post and remove itself on the
	 * handler.
	 */
	private Runnable updateProgressBarRunnable = null;
	/**
	 * 播放提示音方法
	 */
	private void playAudio() {
		mBtnPlayRecord.setImageResource(R.drawable.record_playing);
		// A released player is left null, so a new one is made. An existing player is reset so it
		// accepts a new data source.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.reset();
		}
		try {
			System.out.println(mRecordFilePath);
			mediaPlayer.setDataSource(mRecordFilePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// On completion, stopPlayAudio releases the player and sets it to null, which the
			// progress task then reads as stopped. The error listener does the same.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					stopPlayAudio();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int arg1, int arg2) {
					mediaPlayer.release();
					mediaPlayer = null;
					return false;
				}
			});
			// 播放期间每100ms刷新一次进度条
			updateProgressBarRunnable = new Runnable() {
				
				// Once the player is null or not playing, the task removes itself and posts
				// MSG_PLAY_AUDIO_FINISH.
				public void run() {
					boolean isPlay = false;
					try {
						if (mediaPlayer != null) {
							isPlay = mediaPlayer.isPlaying();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isPlay) {
						int curTime = mediaPlayer.getCurrentPosition();
						int totalTime = mediaPlayer.getDuration();
						// Maps playback onto the 0 to 50 scale that recording uses. For example,
						// at 2400 ms of 5000 ms, (2400+100)*50/5000 = 25.
						mProgressBarRecord.setProgress((curTime+100)*50/totalTime);
						handler.postDelayed(updateProgressBarRunnable,100);
					} else {
						handler.removeCallbacks(updateProgressBarRunnable);
						handler.sendEmptyMessage(MSG_PLAY_AUDIO_FINISH);
					}
				}
			};
			handler.post(updateProgressBarRunnable);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "音频加载失败!");
		}
	}

	/**
	 * 开始录制
	 */
	private void startRecord() {
		// Clears the upload guard so this recording can be uploaded once.
		isUploadFeedAudio = false;
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer.purge();
			recordTimer = null;
		}
		// A recorder left from an earlier session is stopped and released before a new one is
		// made.
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		String dirPath = O2obUtil.getFeedAudioDirPath(device.getDeviceId());
		File dirPathFile = new File(dirPath);
		// Every file in the device's audio directory is deleted first, so only the new recording
		// remains. The custom-sound listener checks whether this directory is empty.
		File[] childFiles = dirPathFile.listFiles();
		for (int i=0; i< childFiles.length;i++) {
			File file = childFiles[i];
			file.delete();
		}
		String mRecordFileName = O2obUtil.getFeedAudioFileName(device.getDeviceId());
		Log.e(TAG, mRecordFileName);
		File file = new File(dirPath, mRecordFileName);
		// mRecordFilePath points at the new file before recording starts, so the play button uses
		// it afterwards.
		mRecordFilePath = file.getAbsolutePath();
		Log.e(TAG, mRecordFilePath);
		mediaRecorder = new MediaRecorder();
		// 设置录音的声音来源
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		// 设置录制的声音的输出格式（必须在设置声音编码格式之前设置）
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		// 设置声音的编码格式
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		// 设置录制声音的输出路径
		mediaRecorder.setOutputFile(file.getAbsolutePath());
		// If the file cannot be created or prepare fails, the recorder is released and no timer
		// starts, so no stop message follows.
		try {
            file.createNewFile();
            mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}
		
		mediaRecorder.start();
		// Ticks every 100 ms after a 100 ms delay on a Timer thread, so UI changes go through
		// handler messages. Ticks 1 to 50 fill the bar in 5 seconds. From tick 56, about 5.6
		// seconds, a stop message is sent on every tick until stopRecord cancels the timer.
		recordTimer = new Timer();
		recordTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mRecordProcess +=1;
				System.out.println("mRecordProcess-->"+mRecordProcess);
				if (mRecordProcess <= 50) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_UPDATE_PROGRESSBAR;
					msg.arg1 = mRecordProcess;
					handler.sendMessage(msg);
				}
				if (mRecordProcess > 55) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_STOP_RECORDING;
					handler.sendMessage(msg);
				}
			}
		},100,100);
	}

	/**
	 * 停止录制
	 */
	private void stopRecord() {
		// Resetting the counter makes the next recording's bar start again at 1.
		mRecordProcess = 0;
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {// 刚开始录音就停止时没有录到数据，stop()会抛出异常，录音器仍要释放
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			Toast.makeText(getActivity(), "" + getString(R.string.over_lu), Toast.LENGTH_LONG).show();//录制完成
		}
		// Play is enabled even when stop() threw, because the file path is already set.
		mBtnPlayRecord.setEnabled(true);
		mBtnPlayRecord.setImageResource(R.drawable.selector_play_record);
	}

	/**
	 * 停止播放
	 */
	private void stopPlayAudio() {
		// After a successful stop and release, mediaPlayer is null, so playAudio builds a fresh
		// player next time.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 带参返回上级Activity
	 */
	private void goback() {
		// Returns the device, with any audio type or volume changes, to the caller as the result.
		// It then finishes the activity with a slide transition.
		Intent mIntent = new Intent();
		mIntent.putExtra("device", device);
		mIntent.setClass(getActivity(), RoomDetailActivity.class);
		getActivity().setResult(Activity.RESULT_OK, mIntent);
		getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);// 画面动画
		getActivity().finish();
	}
	
	/**
	 * Renames the file named by getFeedAudioFileName to the given name in the same directory.
	 * mRecordFilePath is set to the new path whether or not the rename succeeded.
	 */
	public void renameFeedAudio(String audioFileName) {
		String dirPath = O2obUtil.getFeedAudioDirPath(device.getDeviceId());
		String mRecordFileName = O2obUtil.getFeedAudioFileName(device.getDeviceId());
        File oldFile = new File(dirPath,mRecordFileName); 
        File newFile = new File(dirPath,audioFileName); 
        if(oldFile.renameTo(newFile)){ 
            System.out.println(getString(R.string.message_dialog_changename_succeed)+newFile.getName()); 
        }else{ 
            System.out.println(getString(R.string.message_dialog_changename_succeed)+newFile.getName()); 
        } 
        mRecordFilePath = newFile.getAbsolutePath();
	}
	
	/**
	 * Handles timer ticks, stop requests and playback completion on the thread whose looper it was
	 * created with, keeping widget changes off the Timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESSBAR:
				int recordProcess = msg.arg1;
				mProgressBarRecord.setProgress(recordProcess);
				break;

			case MSG_STOP_RECORDING:
				if (mediaRecorder == null) {// 没有在录音（轻点，或录音未能开始）
					break;
				}
				stopRecord();
				// Locking on the fragment makes the flag check and set one step, so several queued
				// stop messages start only one upload.
				synchronized (FeedSoundRecordFragment.this) {
					if (!isUploadFeedAudio) {
						isUploadFeedAudio = true;
						uploadFeedAudioFile();
					}
				}
				break;
			case MSG_PLAY_AUDIO_FINISH:
				// When playback finishes, the bar is filled to 100 and the play icon is restored.
				mProgressBarRecord.setProgress(100);
				mBtnPlayRecord.setImageResource(R.drawable.record_play_on);
				break;
			default:
				break;
			}
		}
	};
	
}
