/*
 * Runs one feeding device's screen: live WebRTC video, feed plans in a right-hand sliding menu, a
 * feed history chart, snapshots, LED and audio toggles, feeding and hold-to-talk intercom.
 * onCreate reads the Device extra, then initView, bindEvent and initData run in that order; device
 * replies arrive as messages on eventHandle. Play sends a get-video command and arms a
 * TimerCheckTask; message 903 brings room id and URL, startCall joins the room, and the signaling
 * and peer callbacks, reposted to the UI thread, build the connection until onIceConnected shows
 * video. Configuration.isCapture marks a running session, which stopPlay, disconnectRoom and
 * disconnect tear down.
 */
package com.belberex.hp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.FeedHistoryService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.FeedHistory;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.adapter.PlanListViewAdapter;
import com.belberex.hp.bean.FeedPet;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.service.HeartbeatService;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.AnimaUtil;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.ScreenUtils;
import com.belberex.hp.util.TimerCheckTask;
import com.belberex.hp.util.ToastUtil;
import com.belberex.hp.util.audio.AudioRecordUtil;
import com.belberex.hp.util.date.DateUtils;
import com.belberex.hp.util.dialog.DialogUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.util.view.BitmapHelper;
import com.belberex.hp.util.view.ChartViewUtil;
import com.belberex.hp.view.IntercomPopwindow;
import com.belberex.hp.view.SwipeListView;
import com.belberex.hp.view.chart.LineView;
import com.belberex.hp.view.dialog.BaseDialog;
import com.belberex.hp.view.dialog.HttpDialog;
import com.belberex.hp.view.dialog.RecommendPlanDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.WebSocketRTCClient;
import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mwebrtc.MyVideoRendererGui;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

/**
 * The activity is its own click, long-click and touch listener and the event sink for both the
 * signaling client and the peer connection client. Those clients call back off the UI thread, so
 * each callback below reposts its work with runOnUiThread before it touches views or shared
 * fields.
 */
public class RoomDetailActivity extends SlidingFragmentActivity implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener,AppRTCClient.SignalingEvents,PeerConnectionClient.PeerConnectionEvents {

    private static final String TAG = "RoomDetailActivity";
    /**
     * Request codes for startActivityForResult: changeIcon uses the camera and album codes, and
     * the recording entry in the sliding menu uses CHANGE_SOUND. onActivityResult acts only on
     * CHANGE_NAME and CHANGE_SOUND.
     */
    final private int FROM_CAMERA = 2;
    final private int FROM_ALBUM = 3;
    final private int CHANGE_NAME = 4;
    final private int CHANGE_SOUND = 5;
    /**
     * GET_VIDEO_TIMER is the DO_WHAT key that setTimerCheck switches on. GET_VIDEO_END is the
     * message its timeout posts to mCommandHandler, which turns it into 608 on videoHandler and so
     * into stopPlay.
     */
    private final int GET_VIDEO_TIMER = 1001;
    private final int GET_VIDEO_END = 2001;
    /**
     * Delay in milliseconds before hidePreviewLayout starts fading out the overlay on the video
     * frame.
     */
    private final int hideTime = 6000;
    /**
     * Holds the resultCode picked in RecommendPlanDialog and is passed to
     * PuPlanService.getPlanTjfa when message 932 is confirmed; the dialog's click handler sets it
     * back to 0 before each showing.
     */
    private int tjjhType = 0;
    // Local preview screen position before call is connected.
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 0;
    private static final int LOCAL_HEIGHT_CONNECTING = 0;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    /**
     * Passed to MyVideoRendererGui.create in initWebRtc next to the zero-sized local rectangle, so
     * only the remote rectangle has any area on the GL surface.
     */
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;
    private Timer connectVideoTimer = null;
    /**
     * initView takes this from the layout; initWebRtc creates one and inserts it at index 0 of
     * layout_room_surface only when it is still null.
     */
    private GLSurfaceView mGLSurfaceView;
    private Activity mActivity;
    private Device mDevice;
    private SwipeListView mListView;
    private SlidingMenu sm;
    private PlanListViewAdapter mAdapter;
    private RelativeLayout surLayout = null;
    private HorizontalScrollView horizontalScrollView;
    private LineView ll_acharView;
    private TextView btn_device_state, txt_lastFeedTime, txt_nextFeedTime, mtxt_tjfa;
    private ImageView videoVoice, btn_led_6, connect_video, btn_video_play, img_picshow, img_animPicShow,
            btn_fit_screen;
    /**
     * The same list object is handed to PlanListViewAdapter, so every update here clears it and
     * refills it in place before refreshListView; assigning a new list would leave the adapter
     * showing the old one.
     */
    private List<Puplan> vibPlanList;
    /**
     * At most one check runs at a time: setTimerCheck exits the previous task before creating a
     * new one, and cancelConnectVideoTimer exits it on teardown.
     */
    private TimerCheckTask timerCheck;
    /**
     * Starts as the device's stored doodle picture; asyncDrawSharePhoto overwrites it from a
     * background thread with the snapshot path plus "_doodle" before the extension.
     */
    private String doodlepicFilePath = null;
    /**
     * Last snapshot for this device, loaded in initData from the "lastPhotopath" preferences keyed
     * by device id and replaced by each screenshot callback; null means no snapshot, and the
     * picshow click then returns early.
     */
    private String picFilePath;
	/**
	 * Uses the current time in milliseconds as text until message 903 supplies the real room_id
	 * through initConnectVideo.
	 */
	private  String mRoomID =System.currentTimeMillis()+"";
	private  String mRoomUrl="";
	/**
	 * True when the device's state is 1 at creation. It decides which listeners bindEvent and
	 * setSlidingMenu attach, whether the plan adapter works online, and whether the device name
	 * gets the offline suffix.
	 */
	private  boolean isOnLine = false;
	private  boolean isPreviewed = true;
	/**
	 * Set by previewLayoutAsyncTask when a fade ends and by the surfaceframe click; it picks the
	 * direction of the next tap on the video frame.
	 */
	private  boolean isPreButHiden = false;
	/**
	 * MyVideoRendererGui.setView is called only on the first initWebRtc; later calls skip it and
	 * go straight to createPeerConnectionFactory.
	 */
	private boolean isInitVideoRendererGui=false;
	/**
	 * startPlay clears it and onIceConnected sets it; the GET_VIDEO_TIMER check polls it to decide
	 * whether the video request succeeded.
	 */
	private  boolean isGetVideoSuccess = false;
	/**
	 * Passed to audioManager.init when a call starts, flipped by the voice button, and overwritten
	 * from the device's AudioStatus in handleGetEquipmentStatus.
	 */
	private  boolean isSpeakerPhone = true;
	private  boolean isOpenNightVisionLed = false;
	/**
	 * Guards initWebRtc so it builds renderers and the signaling client once per session;
	 * disconnect clears it so the next startPlay builds them again.
	 */
	private boolean isInitWebrtc = false;
	
	
	/**
	 * Read from the device in initData and updated from the CHANGE_SOUND result; it is written
	 * back into mDevice before the recording screen is opened.
	 */
	private  int mAudioType = 0;
	
	/**
	 * Made anew on each long press of the feed button and stopped on the matching ACTION_UP in
	 * onTouch.
	 */
	private FeedPet feedPet;
	
	/**
	 * Non-cancelable progress dialog shown while a snapshot is being written;
	 * dismissTakePictureDialog nulls it after closing it.
	 */
	private HttpDialog takePictureDialog;

    /**
     * Preference keys read from string resources in initWebRtc, which then uses them to look up
     * the call settings.
     */
    private String keyprefVideoCallEnabled;
    private String keyprefResolution;
    private String keyprefFps;
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefVideoCodec;
    private String keyprefHwCodecAcceleration;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private String keyprefAudioCodec;
    private String keyprefCpuUsageDetection;
    private String keyprefDisplayHud;

	private SharedPreferences sharedPref;
    private MyVideoRendererGui.ScalingType scalingType;

	/**
	 * Created on the UI thread by createPeerConnectionFactory only when null; disconnect closes
	 * and nulls it, so each new call builds a fresh one.
	 */
	private PeerConnectionClient peerConnectionClient = null;
    private AppRTCClient appRtcClient;
    /**
     * Kept when the room connects before the EGL context is ready, so createPeerConnectionFactory
     * can finish the connection later; initWebRtc resets it to null for each new session.
     */
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    /**
     * Stamped in startCall; the log lines in createPeerConnectionFactory and callConnected measure
     * their delays from it.
     */
    private long callStartedTimeMs = 0;
    /**
     * True from onIceConnected until disconnect or disconnectRoom. It gates snapshots, makes the
     * play button follow the overlay fade, and decides the play button alpha in onResume.
     */
    private boolean iceConnected;
    /**
     * Set on the first channel or peer connection error of a call; startCall clears it.
     */
    private boolean isError;
    /**
     * JSON text from the launching intent; handleDeviceData reads device details, feed plans and a
     * month of feed records from it.
     */
    private String deviceInfo = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            Log.e("onCreate", "onCreate");
            // requestWindowFeature has to come before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mActivity = this;
            setContentView(R.layout.activity_room_detail);
            int state = getResources().getConfiguration().orientation;
            // Landscape at creation hides the title and footer bars here; later rotations go
            // through onConfigurationChanged instead.
            if (state == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
                isLandScape = true;
                findViewById(R.id.room_detail_roomTitle).setVisibility(View.GONE);
                findViewById(R.id.room_footbar).setVisibility(View.GONE);
            }else{
                isLandScape = false;
                findViewById(R.id.room_detail_roomTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.room_footbar).setVisibility(View.VISIBLE);
            }
            mDevice = (Device)getIntent().getSerializableExtra("device");
            isOnLine = mDevice.getDeviceState()==1;
            initView();
            bindEvent();
            initData();
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}

	/**
	 * Builds the per-session WebRTC pieces: it reads call settings from preferences, creates both
	 * renderers and the peer connection parameters, and makes the WebSocketRTCClient. It does not
	 * join a room; startCall does that once playVideo has set roomConnectionParameters.
	 */
	private void initWebRtc() {
		if(isInitWebrtc){
			return;
		}else{
			isInitWebrtc = true;
		}
        // Reached only when initView found no glview_call in the layout.
        if (mGLSurfaceView == null) {
            mGLSurfaceView = new GLSurfaceView(mActivity);
            layout_room_surface.addView(mGLSurfaceView, 0);
        }

        // This resource URL only appears in the log line below; the call itself uses mRoomUrl from
        // message 903.
        String roomUrl = getString(R.string.pref_room_server_url_default);

        // With readAgain false the defaults from R.xml.preferences are written only when they have
        // never been applied, so the user's saved values stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keyprefVideoCallEnabled = getString(R.string.pref_videocall_key);
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefVideoBitrateType = getString(R.string.pref_startvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_startvideobitratevalue_key);
        keyprefVideoCodec = getString(R.string.pref_videocodec_key);
        keyprefHwCodecAcceleration = getString(R.string.pref_hwcodec_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefAudioCodec = getString(R.string.pref_audiocodec_key);
        keyprefCpuUsageDetection = getString(R.string.pref_cpu_usage_detection_key);
        keyprefDisplayHud = getString(R.string.pref_displayhud_key);

        // Video call enabled flag.
        boolean videoCallEnabled = sharedPref.getBoolean(keyprefVideoCallEnabled,
            Boolean.valueOf(getString(R.string.pref_videocall_default)));

        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        String resolution =
            sharedPref.getString(keyprefResolution, getString(R.string.pref_resolution_default));
        // The regex splits on runs of spaces or 'x', so "1280 x 720" gives ["1280", "720"] and
        // sets 1280 by 720. Any other shape, or a non-number, leaves both at 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                Log.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        String fps = sharedPref.getString(keyprefFps, getString(R.string.pref_fps_default));
        // The same split turns "30 fps" into ["30", "fps"], and only the first part is parsed,
        // giving 30; anything that does not split into two parts leaves 0.
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong camera fps setting: " + fps);
            }
        }

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        String bitrateTypeDefault =
            getString(R.string.pref_startvideobitrate_default);
        String bitrateType =
            sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
        // The numeric start bitrate is read only when the chosen type differs from the default
        // type; otherwise it stays 0. The audio block below follows the same rule.
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                getString(R.string.pref_startvideobitratevalue_default));
            videoStartBitrate = Integer.parseInt(bitrateValue);
        }
        int audioStartBitrate = 0;
        bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
        bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
                getString(R.string.pref_startaudiobitratevalue_default));
            audioStartBitrate = Integer.parseInt(bitrateValue);
        }
        // Get video and audio codec.
        String videoCodec =
            sharedPref.getString(keyprefVideoCodec, getString(R.string.pref_videocodec_default));
        String audioCodec =
            sharedPref.getString(keyprefAudioCodec, getString(R.string.pref_audiocodec_default));

        // Check HW codec flag.
        boolean hwCodec = sharedPref.getBoolean(keyprefHwCodecAcceleration,
            Boolean.valueOf(getString(R.string.pref_hwcodec_default)));

        // Check CPU usage detection.
        boolean cpuOveruseDetection = sharedPref.getBoolean(keyprefCpuUsageDetection,
            Boolean.valueOf(getString(R.string.pref_cpu_usage_detection_default)));

        // Check statistics display option.
        sharedPref.getBoolean(keyprefDisplayHud,
            Boolean.valueOf(getString(R.string.pref_displayhud_default)));

        Log.d(TAG, "Connecting to room " + mRoomID + " at URL "
                + roomUrl);

        // Call state is reset before the renderers are made, so callbacks from the previous
        // session cannot be taken as belonging to this one.
        iceConnected = false;
        signalingParameters = null;

        scalingType = MyVideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
        // On the first run, setView gets a runnable that creates the factory once the GL view is
        // set up; on later runs the view is already bound, so the factory is requested at once.
        if(isInitVideoRendererGui== true){
            createPeerConnectionFactory();
        }else{
            MyVideoRendererGui.setView(mGLSurfaceView, new Runnable() {
                @Override
                public void run() {
                    createPeerConnectionFactory();
                }
            });
        }
        isInitVideoRendererGui = true;
        // New remote and local renderers are created on every initWebRtc run, and
        // createPeerConnection later draws into them.
        remoteRender = MyVideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        localRender = MyVideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        
        peerConnectionParameters =
            new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, false,
                videoWidth, videoHeight, cameraFps, videoStartBitrate, videoCodec, hwCodec,
                audioStartBitrate, audioCodec, cpuOveruseDetection);

        // Create connection client.
        LooperExecutor executor = new LooperExecutor();
        // The client reports signaling events back to this activity and runs its work on the
        // LooperExecutor made just above.
        appRtcClient = new WebSocketRTCClient(this,executor);
    }
	
    /**
     * Requires playVideo to have set roomConnectionParameters and initWebRtc to have created
     * appRtcClient. It clears isError, so the first error of this call is reported again.
     */
    private void startCall() {
        if (appRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartedTimeMs = System.currentTimeMillis();
        isError = false;

        // Start room connection.
        appRtcClient.connectToRoom(roomConnectionParameters);

        // Create an audio manager that reports audio state changes.
        audioManager = AppRTCAudioManager.create(this, new Runnable() {
            @Override
            public void run() {
                onAudioManagerChangedState();
            }
        }
        );
        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init(isSpeakerPhone);
    }

    // Should be called from UI thread
    private void callConnected() {
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        // From here on, stats arrive at onPeerConnectionStatsReady every STAT_CALLBACK_PERIOD
        // (1000 ms).
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }

	private void onAudioManagerChangedState() {
	}

	// Create peer connection factory when EGL context is ready.
	private void createPeerConnectionFactory() {
	    // Runs on the UI thread, so it creates the factory and reads signalingParameters on the
	    // same thread where the signaling callbacks are reposted, and the two cannot interleave.
	    runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	        if (peerConnectionClient == null) {
	          final long delta = System.currentTimeMillis() - callStartedTimeMs;
	          Log.d(TAG, "Creating peer connection factory, delay=" + delta + "ms");
	          peerConnectionClient = new PeerConnectionClient();
	          peerConnectionClient.createPeerConnectionFactory(RoomDetailActivity.this,
	              MyVideoRendererGui.getEGLContext(), peerConnectionParameters, RoomDetailActivity.this);
	        }
	        // Handles the case where the room connected first: onConnectedToRoomInternal stored
	        // the parameters and returned early, and this call finishes its work. When the factory
	        // comes first, signalingParameters is still null here and the room callback does the
	        // work later.
	        if (signalingParameters != null) {
	          Log.w(TAG,"EGL context is ready after room connection.");
	          onConnectedToRoomInternal(signalingParameters);
	        }
	      }
	    });
	}

	// Disconnect from remote resources and dispose of local resources.
	private void disconnect() {
		iceConnected = false;
		if (appRtcClient != null) {
			appRtcClient.disconnectFromRoom();
			appRtcClient = null;
		}
		if (peerConnectionClient != null) {
			peerConnectionClient.close();
			peerConnectionClient = null;
		}
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		isInitWebrtc = false;
		Configuration.isCapture = false;
		findViewById(R.id.rel_video_bg).setVisibility(View.VISIBLE);
	}

	/**
	 * The only path for channel and peer errors. The isError latch in the callers lets it run once
	 * per call, showing the message as a long toast before the teardown.
	 */
	private void disconnectWithErrorMessage(final String errorMessage) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			disconnect();
	}

	// Activity interfaces
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (sm.isMenuShowing()) {
				sm.showContent(false);
				return false;
			}

			// onConfigurationChanged leaves the orientation LOCKED, so the flag tells landscape.
			if(isLandScape){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				goback();
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancleAllTimer();
        btn_video_play.setAlpha(1.0f);
		if (mGLSurfaceView != null)
			mGLSurfaceView.onPause();
		if (peerConnectionClient != null) {
			peerConnectionClient.stopVideoSource();
		}
		disconnect();
		stopPlay(905);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("RoomDetailActivity", "onResume");
		mGLSurfaceView.onResume();
        if(!iceConnected){
            btn_video_play.setAlpha(1.0f);
        }
	}

	@SuppressLint("HandlerLeak")
	public void hidePreviewLayout() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					previewLayoutAsyncTask task = new previewLayoutAsyncTask();
					task.execute(1.0f);
				}
				super.handleMessage(msg);
			}
		};
		hidetimer = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.dispatchMessage(message);
				cancelHideTimer();
			}
		};
		hidetimer.schedule(task, hideTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("RoomDetailActivity", "onDestroy");
		cancleAllTimer();
		if (appRtcClient != null) {
			disconnect();
		}
        if (mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        if (takePictureBitmap != null){
            takePictureBitmap.recycle();
        }
	}
	
	private void cancleAllTimer(){
		cancelConnectVideoTimer();
		cancelHideTimer();
	}

	/**
	 * The parameter is the starting alpha: above 0.5 it fades out in steps of 0.2, otherwise it
	 * fades in, sleeping 70 ms between steps. From 1.0 it publishes about 0.8, 0.6, 0.4 and 0.2,
	 * then returns when the next step reaches the end, so the end value is never published.
	 */
	class previewLayoutAsyncTask extends AsyncTask<Float, Float, Float> {
		@Override
		protected Float doInBackground(Float... params) {

			float currentAlpha = params[0];
			float delta = params[0] > 0.5 ? -0.2f : 0.2f;
			while (true) {
				// 根据alpha的大小决定图片透明度的大小
				currentAlpha += delta;
				if ((delta > 0 && currentAlpha >= 1) || (delta < 0 && currentAlpha <= 0)) {
					// Set from the background thread when a fade ends: true after fading out,
					// false after fading in.
					isPreButHiden = delta > 0 ? false : true;
					return null;
				}
				publishProgress(currentAlpha);

				try {
					Thread.sleep(70);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
            // The play button takes part in the fade only while a call is connected; otherwise it
            // stays at the alpha set elsewhere.
            if(iceConnected){
                btn_video_play.setAlpha(values[0]);
            }
            findViewById(R.id.surfaceview_port).setAlpha(values[0]);
		}

	}
	

	/**
	 * One-shot timer created by hidePreviewLayout and cleared by cancelHideTimer.
	 */
	private Timer hidetimer;

	/**
	 * The order matters: setSlidingMenu sets the behind view and loads the plans, the views are
	 * then looked up, and initWebRtc runs last because it needs layout_room_surface and
	 * mGLSurfaceView.
	 */
	private void initView(){
		setSlidingMenu();
       
		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.glview_call);
		connect_video = (ImageView) findViewById(R.id.video_connecting);
		img_picshow = (ImageView) findViewById(R.id.picshow);
		img_animPicShow = (ImageView) findViewById(R.id.anim_picshow);

		btn_device_state = (TextView) findViewById(R.id.room_detail_mTxt_device_state);
		videoVoice = (ImageView) findViewById(R.id.video_voice);
		btn_led_6 = (ImageView) findViewById(R.id.mBtn_room_led6);
		txt_lastFeedTime = (TextView) findViewById(R.id.last_feed_time);
		txt_nextFeedTime = (TextView) findViewById(R.id.next_feed_time);
		btn_video_play = (ImageView) findViewById(R.id.video_play);
		btn_fit_screen = (ImageView) findViewById(R.id.fit_screen);
		layout_room_surface = (FrameLayout) findViewById(R.id.room_surface_layout);
        surLayout = (RelativeLayout) findViewById(R.id.surfaceframe);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        ll_acharView = (LineView) findViewById(R.id.ll_acharView);
		TextView menu_title = (TextView) findViewById(R.id.mTxt_menu_title);
		menu_title.setText(mDevice.getDeviceName());

		// An offline device shows its name followed by the slidingmenu_text_roomName string.
		if (isOnLine) {
			((TextView) findViewById(R.id.mTxt_device_name)).setText(mDevice.getDeviceName());
		}else{
			((TextView) findViewById(R.id.mTxt_device_name)).setText(mDevice.getDeviceName()+getString(R.string.slidingmenu_text_roomName));
		}
		hidePreviewLayout();
		setSurfaceViewSize();
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // The big snapshot preview is laid out with the display height as its width and 0.75 of
        // the display width as its height; on a 1080 by 1920 portrait display that is 1920 by 810.
        img_animPicShow.setLayoutParams(new RelativeLayout.LayoutParams(p.y, (int) (0.75 * p.x)));

		initWebRtc();
	}
	
	/**
	 * Back, video frame tap, menu toggle, voice and LED listeners are always attached; feeding,
	 * intercom, play, fit screen, capture, add plan and share only when the device is online.
	 */
	private void bindEvent(){
		findViewById(R.id.room_detail_backtoRoomList).setOnClickListener(this);
		findViewById(R.id.surfaceframe).setOnClickListener(this);
		findViewById(R.id.openSlidingMenu).setOnClickListener(this);
		videoVoice.setOnClickListener(this);
		btn_led_6.setOnClickListener(this);
		if(isOnLine){
			findViewById(R.id.img_menu_feedpet).setOnLongClickListener(this);   
			findViewById(R.id.img_menu_intercom).setOnLongClickListener(this);
			findViewById(R.id.img_menu_feedpet).setOnTouchListener(this);
			findViewById(R.id.img_menu_intercom).setOnTouchListener(this);
			btn_video_play.setOnClickListener(this);
			btn_fit_screen.setOnClickListener(this);
			findViewById(R.id.picshow).setOnClickListener(this);
			findViewById(R.id.img_menu_capture).setOnClickListener(this);

			findViewById(R.id.addPlanTime).setOnClickListener(this);
			findViewById(R.id.mBtn_share_photo).setOnClickListener(this);
		}
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("onConfigurationChanged","onConfigurationChanged");
		int state = newConfig.orientation;
		if (state == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isLandScape = true;
            if (mGLSurfaceView != null){
                mGLSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            surLayout.setLayoutParams(params);
            findViewById(R.id.room_detail_roomTitle).setVisibility(View.GONE);
            findViewById(R.id.room_footbar).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.room_video_logo)).setImageResource(R.drawable.landscape_room_video_logo);
            btn_fit_screen.setImageResource(R.drawable.landscape_video_fit_screen);
			ll_acharView.setVisibility(View.GONE);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isLandScape = false;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW,R.id.room_detail_roomTitle);
            surLayout.setLayoutParams(params);
            setSurfaceViewSize();
            setdisplayAreaSize();
            findViewById(R.id.room_detail_roomTitle).setVisibility(View.VISIBLE);
            findViewById(R.id.room_footbar).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.room_video_logo)).setImageResource(R.drawable.room_video_large_logo);
            btn_fit_screen.setImageResource(R.drawable.video_fit_screen);
			ll_acharView.setVisibility(View.VISIBLE);
			refreshFeedTime();
            
		}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * initData registers this handler with O2obEventHandler and AudioRecordUtil, so their results
	 * arrive here. The activity also posts to it itself: 905 from stopPlay and disconnectRoom, and
	 * 932 from the recommend dialog.
	 */
	Handler eventHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				Message sendResultMsg;
				
                switch (msg.what) { 
                    // 402 and 403 are both passed on as 404 through the queue.
                    case 402:
                        sendResultMsg = eventHandle.obtainMessage();
                        sendResultMsg.what = 404;
                        eventHandle.sendMessage(sendResultMsg);
                        break;
                    case 403:
                        sendResultMsg = eventHandle.obtainMessage();
                        sendResultMsg.what = 404;
                        eventHandle.sendMessage(sendResultMsg);
                        break;
                    case 404:
                        eventHandle.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }, 1500);

                        break;
                    // Sent after a name change; it writes the plain device name into both titles,
                    // without the offline suffix.
                    case 503:
                        TextView main_title_name = (TextView) findViewById(R.id.mTxt_device_name);
                        TextView menu_title = (TextView) findViewById(R.id.mTxt_menu_title);
                        main_title_name.setText(mDevice.getDeviceName());
                        menu_title.setText(mDevice.getDeviceName());
                        break;
                    // arg1 0 means success. obj is the JSONArray of feed records, which replaces
                    // the stored history before the summary and the chart are redrawn. The success
                    // toast shows even if that step throws.
                    case 922:
						if (msg.arg1 == 0) {
							try{
								JSONArray jarr = (JSONArray) msg.obj;
								handleFeedRecords(jarr);
								refreshFeedTime();
							}catch(Exception e){
                                e.printStackTrace();
							}
							Toast.makeText(mActivity, ""+ getString(R.string.feed_success), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mActivity, ""+getString(R.string.feed_fault), Toast.LENGTH_LONG).show();
						}
						break;
                    // obj is JSON text with room_id and room_url; initConnectVideo starts the call
                    // from it.
                    case 903:
                        initConnectVideo(msg.obj.toString());
                        break;
                    // Stops the spinner and shows the play button again. When the JSON in obj has
                    // "RELUST" equal to "1", videoHandler also resets the button image through
                    // 607.
                    case 905:
                        try {
                            connect_video.clearAnimation();
                            connect_video.setVisibility(View.GONE);
                            btn_video_play.setVisibility(View.VISIBLE);
                            JSONObject jobj = new JSONObject(msg.obj.toString());
                            if ("1".equals(jobj.getString("RELUST"))) {
                                videoHandler.sendEmptyMessage(607);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 936:
                        handleGetEquipmentStatus((JSONObject) msg.obj);
                        break;
                    // 930 and 608 both end in stopPlay(608).
                    case 930:
                        videoHandler.sendEmptyMessage(608);
                        break;
                    case 934:
                        dismissTakePictureDialog();
                        break;
                    case 933:
                        showTakePictureDialog();
                        break;
					// Posted when the recommend dialog is confirmed. After a second confirmation,
					// the in-memory list is refilled with the recommended plans for tjjhType, the
					// device's stored plans are replaced with them, the list is redrawn and the
					// plan is sent to the device. The list is refilled first, so the recommended
					// plans are what gets saved.
					case 932:
						Map<String , String> map =  new HashMap<String , String>();
						map.put("title", getResources().getString(R.string.message_dialog_system_alert));
						map.put("content", getResources().getString(R.string.room_delete_feedplan));
						DialogUtil.showMessageDialog(mActivity, map, true, new GeneralCallback() {
							
							@Override
							public void getReturn(boolean isResult) {
								if(isResult){
									vibPlanList.clear();
									vibPlanList.addAll(PuPlanService.getPlanTjfa(mDevice.getDeviceNum(),tjjhType));
									PuPlanService.getInstance().deleteAllPuplan(mDevice.getDeviceId());
									PuPlanService.getInstance().saveFeedPlanLists(vibPlanList);
									mAdapter.refreshListView();
									addTjfaToPu(vibPlanList);
								}
							}
						});
						break;
                    // Whichever button closes this dialog, playback stops through 608.
                    case 911:
                        Map<String , String> map2 =  new HashMap<String , String>();
                        map2.put("title", getResources().getString(R.string.message_dialog_system_alert));
                        map2.put("content", getResources().getString(R.string.message_dialog_in_the_call));
                        DialogUtil.showMessageDialog(mActivity, map2, false, new GeneralCallback() {

                            @Override
                            public void getReturn(boolean isResult) {
                                videoHandler.sendEmptyMessage(608);
                            }
                        });
                        break;
                    // Gives rotation back to the user and turns on the system auto-rotate setting;
                    // writing Settings.System requires the app to hold the write-settings
                    // permission.
                    case 913:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 1);
						break;
                }
        }
    };

    /**
     * Sends the same TYPE_SET_AUDIO_STATUS command with an empty payload as openSpeakerPhone; only
     * the local flag and icon differ, and handleGetEquipmentStatus later sets them from the
     * device's reported AudioStatus.
     */
    private void closeSpeakerPhone(){
        OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_SET_AUDIO_STATUS,""));
		isSpeakerPhone = false;
		videoVoice.setImageResource(R.drawable.surface_voiceclose);
	}
	
	private void openSpeakerPhone(){
        OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_SET_AUDIO_STATUS,""));
		isSpeakerPhone = true;
		videoVoice.setImageResource(R.drawable.surface_voiceopen);
	}
	
	/**
	 * Gives the video frame a 4:3 height from the display width, for example 0.75 × 1080 = 810
	 * pixels.
	 */
	private void setSurfaceViewSize() {
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        
        RelativeLayout.LayoutParams surPara = (RelativeLayout.LayoutParams) surLayout.getLayoutParams();
		surPara.height = (int)(0.75 * p.x);
		surLayout.setLayoutParams(surPara);
	}
	
	/**
	 * Applies the same 0.75 × width height to the GL view; the cast expects its parent to be a
	 * FrameLayout.
	 */
	private void setdisplayAreaSize() {
        if (mGLSurfaceView != null){
            Point p = new Point();
            getWindowManager().getDefaultDisplay().getSize(p);
            FrameLayout.LayoutParams surPara = (FrameLayout.LayoutParams) mGLSurfaceView.getLayoutParams();
            surPara.height = (int)(0.75 * p.x);
            mGLSurfaceView.setLayoutParams(surPara);
        }
	}
	
	/**
	 * Order: the device id is set as the connected device, the last snapshot thumbnail is loaded
	 * at 43 by 43, eventHandle is registered so replies reach this screen, the receiver is
	 * registered, the deviceInfo extra is parsed, and the equipment status is requested last, its
	 * reply arriving as 936.
	 */
	public void initData(){
        Configuration.setConnectDeviceId(mDevice.getDeviceId());
		doodlepicFilePath = mDevice.getDeviceDoodlePicture();
		mAudioType = mDevice.getDeviceAudioType();
        SharedPreferences sp =  getSharedPreferences("lastPhotopath", MODE_PRIVATE);
        picFilePath = sp.getString(mDevice.getDeviceId(), null);
		if(picFilePath != null){
            takePictureBitmap = BitmapHelper.file2Bitmap(picFilePath, 43, 43);
            img_picshow.setImageBitmap(takePictureBitmap);
		}
		O2obEventHandler.getInstance().setHandler(eventHandle);
		AudioRecordUtil.setHandler(eventHandle);
        initReceiver();
		deviceInfo = getIntent().getStringExtra("deviceInfo");
        handleDeviceData(deviceInfo);
        OpenFireManager.sendMsg(mDevice.getDeviceId(), ConnecMethod.packageCommand(Constant.TYPE_GET_EQUIPMENT_STATUS, ""));
    }

    /**
     * Acts only when statusCode is 0. A JSONException skips the rest of the parsing, so a missing
     * feedPlans array also skips the records. The finally block redraws the feed summary whatever
     * happened.
     */
    private void handleDeviceData(String deviceInfo) {
        try {
            try {
                JSONObject jobj = new JSONObject(deviceInfo);
                if(jobj.optInt("statusCode",-1) == 0){
                    //获取device信息
                    JSONObject mDeviceJson = jobj.getJSONObject("device");
                    int volume=mDeviceJson.optInt("volume",0);
                    // This local shadows the field, so only mDevice receives the value; the field
                    // keeps what initData read earlier.
                    int mAudioType = mDeviceJson.optInt("audioType",0);
                    mDevice.setDeviceAudioVolume(volume);
                    mDevice.setDeviceAudioType(mAudioType);
                    mDevice.setDeviceModel(mDeviceJson.optString("deviceModel"));
                    mDevice.setDeviceIpAddress(mDeviceJson.optString("ipAddress"));
                    mDevice.setDeviceMacAddress(mDeviceJson.optString("macAddress"));
                    mDevice.setDeviceVersionCode(mDeviceJson.optString("sysVersion"));
                    DeviceService.getInstance().updateDevice(mDevice);
                    //获取最近一次喂食信息
                    String lastFeedTime = mDeviceJson.optString("lastFeedTime");
                    String lastFeedAmount = mDeviceJson.optString("lastFeedAmount");
                    String nextFeedTime = mDeviceJson.optString("nextFeedTime");
                    String nextFeedAmount = mDeviceJson.optString("nextFeedAmount");
                    // The cache written here is what refreshFeedTime reads for the last and next
                    // feed lines.
                    O2obCacheManager.saveLastFeedRecords(mDevice.getDeviceId(), lastFeedTime, lastFeedAmount, nextFeedTime, nextFeedAmount);
                    //获取计划喂食信息
                    JSONArray mFeedPlansJarr = jobj.getJSONArray("feedPlans");
                    updateFeedPlan(mFeedPlansJarr);
                    //获取喂食记录
                    JSONArray mFeedRecordsJarr = jobj.getJSONArray("feedRecordsPreviousOneMonth");
                    handleFeedRecords(mFeedRecordsJarr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }finally {
            refreshFeedTime();
        }

    }


    /**
     * All stored history for the device is deleted first, then each record is saved with its date
     * changed by DateUtils.compactDateToDash. An exception partway through leaves only the records
     * saved before it.
     */
    private void handleFeedRecords(JSONArray mFeedRecordsJarr){
        try {
            FeedHistoryService.getInstance().deleteFeedHistory(mDevice.getDeviceId());
            for (int i = 0;i < mFeedRecordsJarr.length();i++) {
                JSONObject jobj = mFeedRecordsJarr.getJSONObject(i);
                FeedHistory mFeedHistory = new FeedHistory();
                mFeedHistory.setCount(jobj.optInt("feedTimes"));
                mFeedHistory.setValue(jobj.optInt("feedAmount"));
                mFeedHistory.setDate(DateUtils.compactDateToDash(jobj.optString("feedDate")));
                mFeedHistory.setDeviceId(mDevice.getDeviceId());
                FeedHistoryService.getInstance().saveFeedInfo(mFeedHistory);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Builds the right-hand menu with the device's feed plans. The list height is measured from
	 * its rows and used as its max height, and swiping is turned off when landscape is requested.
	 */
	public void setSlidingMenu(){
		setBehindContentView(R.layout.room_slidingmenu);
		ScrollView mScrollview = (ScrollView) findViewById(R.id.slidingmenu_scrollview);
		mListView = (SwipeListView) findViewById(R.id.timeListView);
        mtxt_tjfa = (TextView)findViewById(R.id.mtxt_tjfa);
		// A copy: greenDAO answers no rows with an immutable empty list.
		vibPlanList = new ArrayList<Puplan>(PuPlanService.getInstance().loadAllPuplan(mDevice.getDeviceId()));
		mAdapter = new PlanListViewAdapter(mListView,vibPlanList,this,isOnLine);
		mListView.setAdapter(mAdapter);
		mListView.setParentScrollView(mScrollview);
		int height = PlanListViewAdapter.setListViewHeight(mListView);
		mListView.setMaxHeight(height);
		sm = getSlidingMenu();
		sm.setAlpha(70);
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}else{
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		sm.setMode(SlidingMenu.RIGHT);
		sm.setShadowDrawable(R.drawable.shadowright);
		sm.setShadowWidthRes(R.dimen._50dp);
		sm.setFadeEnabled(true);
		sm.setFadeDegree(0.35f);
		sm.setBehindOffsetRes(R.dimen._60dp);
		sm.setBehindScrollScale(0.4f);
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				if(!isPreviewed){
					
				}
			}
		});

        // Only online devices get the recommend-plan dialog and row expansion; the recording,
        // device info, option, deposit and plan-area listeners below are attached in every case.
        if(isOnLine){
            mtxt_tjfa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tjjhType = 0;
                    new RecommendPlanDialog(mActivity).setMessage(getString(R.string.dialog_msg_eat_less))
                    .setTitle(getString(R.string.message_dialog__warmprompt))
                    .setPositiveButton(getString(R.string.message_dialog_confirm), new BaseDialog.OnSelectTypeDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View v, int resultCode) {
                            dialog.dismiss();
                            tjjhType = resultCode;
                            eventHandle.sendEmptyMessage(932);
                        }
                    }).setNegativeButton(getString(R.string.no), new BaseDialog.OnSelectTypeDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View v, int resultCode) {
                        }
                    })
                    .showDialog();
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Accordion behaviour: every other row collapses, and the tapped row toggles
                    // between expanded and collapsed.
                    for(int i = 0;i < vibPlanList.size();i++){
                        if(i != position){
                            vibPlanList.get(i).setIsDetail(false);
                        }
                    }
                    boolean isDetail = vibPlanList.get(position).getIsDetail()?true:false;
                    if(isDetail){
                        vibPlanList.get(position).setIsDetail(false);
                    }else{
                        vibPlanList.get(position).setIsDetail(true);
                    }
                    mAdapter.refreshListView();
                }
                });
            }
            // Opens the recording screen for a result under CHANGE_SOUND; onActivityResult takes
            // the updated device and audio type back from it.
            findViewById(R.id.mtxt_gexing_recording).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mDevice.setDeviceAudioType(mAudioType);
                    Intent mIntent = new Intent();
                    mIntent.putExtra("device", mDevice);
                    mIntent.putExtra("action", "FeedSoundRecord");
                    mIntent.setClass(RoomDetailActivity.this,HappyPetMainActivity.class);
                    startActivityForResult(mIntent, CHANGE_SOUND);
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                }
            });
            
            // The device object goes in under both "device" and "deviceInfo".
            findViewById(R.id.mtxt_device_info).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent mIntent = new Intent();
					mIntent.putExtra("action", "DeviceDetail");
					mIntent.putExtra("device", mDevice);
					mIntent.putExtra("deviceInfo",mDevice);
					mIntent.setClass(RoomDetailActivity.this,HappyPetActivity.class);
					startActivity(mIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
            });
            
            findViewById(R.id.mRel_openUp_option).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNoOpenFunction();
				}
			});
            
            findViewById(R.id.mRel_deposit_pet).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNoOpenFunction();
				}
			});
            
            // Tapping the plan area takes every row out of edit mode.
            findViewById(R.id.mLl_feedPlan).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < vibPlanList.size(); i++) {
						vibPlanList.get(i).setIsEdit(false);
					}
					mAdapter.refreshListView();
				}
			});
		}
		
		private void showNoOpenFunction(){
			Map<String , String> map =  new HashMap<String , String>();
			map.put("title", getResources().getString(R.string.message_dialog_system_alert));
			map.put("content", getResources().getString(R.string.message_dialog_function_notopen));
			DialogUtil.showMessageDialog(mActivity, map, false, new GeneralCallback() {
				
				@Override
				public void getReturn(boolean isResult) {
						
				}
			});
		}
		
		/**
		 * Sends {"newPlan": plans, "deviceIdentifer": device number} as
		 * TYPE_ADD_REFERRAL_FEED_PLAN. If filling the object throws, whatever was already put is
		 * still sent.
		 */
		private void addTjfaToPu(List<Puplan> vibPlanList){
			try {
				JSONObject jobj = new JSONObject();
				try {			
					jobj.put("newPlan", PuPlanService.listConvertToJsonArrray(vibPlanList));
					jobj.put("deviceIdentifer",mDevice.getDeviceNum());
				} catch (Exception e) {
                    e.printStackTrace();
				}
			    OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_ADD_REFERRAL_FEED_PLAN,jobj));
			} catch (Exception e) {
                e.printStackTrace();
			}
			
		}
		
		/**
		 * FROM_CAMERA (2) opens the camera writing crop_img.png in the crop directory, and
		 * FROM_ALBUM (3) opens the album. Any other value only plays the transition.
		 */
		public void changeIcon(int source) {
			Intent intent = new Intent();
			if (source == FROM_CAMERA) {
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE); // 打开相机Action
				Uri imageUri = Uri.fromFile(new File(O2obUtil.getCropPicDirPath(), "crop_img.png")); // 指定图片输出地址
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(openCameraIntent, FROM_CAMERA);
			} else if (source == FROM_ALBUM) {
				intent.setAction(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, FROM_ALBUM);
			}
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			switch (resultCode) {
			case Activity.RESULT_OK:
				try {
					if (requestCode == CHANGE_NAME) {
						// 当道名字设置界面后返回后full.添加到data
						mDevice = (Device) intent.getExtras().get("data");
						eventHandle.sendEmptyMessage(503);
					} else if (requestCode == CHANGE_SOUND) {
						mDevice = (Device) intent.getSerializableExtra("device");
						mAudioType = mDevice.getDeviceAudioType();  
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		

		
		/**
		 * The count line comes from the stored history and the last and next lines from the cache.
		 * With only a last feed, the next line shows the fixed next_time_feed1 text; with neither,
		 * only the noFeedPlan line shows. The chart is redrawn last from the same array.
		 */
		private void refreshFeedTime(){
			try {
				List<FeedHistory> mHistoryList = FeedHistoryService.getInstance().loadAllFeedHistory(mDevice.getDeviceId());
				JSONArray jarr = FeedHistoryService.getInstance().convertListToJsonArray(mHistoryList);
				//显示今天总喂食次数
				int todayFeedNum = 0;
				if(jarr.length()>0){
					todayFeedNum = FeedHistoryService.getInstance().getTodayFeedNum(jarr);
				}
                ((TextView) findViewById(R.id.mTxt_feed_count)).setText(getString(R.string.room_detail_feed_count) + todayFeedNum + getResources().getString(R.string.feed_unit));
				String nextFeedTime = O2obCacheManager.getNextFeedTime(mDevice.getDeviceId());
				String lastFeedTime = O2obCacheManager.getLastFeedTime(mDevice.getDeviceId());
				String lastfeedamount = O2obCacheManager.getLastFeedAmount(mDevice.getDeviceId());
				String nextFeedAmount = O2obCacheManager.getNextFeedAmount(mDevice.getDeviceId());
				//显示一组喂食记录的显示逻辑
				if(lastFeedTime == null && nextFeedTime == null){
					txt_lastFeedTime.setVisibility(View.VISIBLE);
					txt_nextFeedTime.setVisibility(View.GONE);
					txt_lastFeedTime.setText(getResources().getString(R.string.noFeedPlan));
				}
				if(lastFeedTime != null && nextFeedTime == null){
					txt_lastFeedTime.setVisibility(View.VISIBLE);
					txt_nextFeedTime.setVisibility(View.VISIBLE);
					txt_lastFeedTime.setText(getResources().getString(R.string.last_time_feed1)+lastfeedamount+getResources().getString(R.string.feed_unit)+lastFeedTime);
					txt_nextFeedTime.setText(R.string.next_time_feed1);
				}else if(lastFeedTime == null && nextFeedTime != null){
					txt_lastFeedTime.setVisibility(View.VISIBLE);
					txt_nextFeedTime.setVisibility(View.VISIBLE);
					txt_lastFeedTime.setText(R.string.last_time_feed2);
					txt_nextFeedTime.setText(getResources().getString(R.string.next_time_feed2)+nextFeedAmount+getResources().getString(R.string.feed_unit)+nextFeedTime);
				}else if(lastFeedTime != null && nextFeedTime != null){
					txt_lastFeedTime.setVisibility(View.VISIBLE);
					txt_nextFeedTime.setVisibility(View.VISIBLE);
					txt_lastFeedTime.setText(getResources().getString(R.string.last_time_feed1)+lastfeedamount+getResources().getString(R.string.feed_unit)+lastFeedTime);
					txt_nextFeedTime.setText(getResources().getString(R.string.next_time_feed2)+nextFeedAmount+getResources().getString(R.string.feed_unit)+nextFeedTime);
				}
				
				refreshFeedHistoryChartView(jarr);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * When no record counts for today, a zero entry dated today (yyyy-MM-dd) is appended to
		 * the passed array, so the chart always ends on today.
		 */
		private void refreshFeedHistoryChartView(JSONArray jobjArr){
	        int todayFeedNum = FeedHistoryService.getInstance().getTodayFeedNum(jobjArr);
	        // Add an empty entry for today when there is no feed record for it
	        if(jobjArr.length()==0 || todayFeedNum==0){
	        	try {
	        		String feedDate = DateUtils.getCurrentDate("yyyy-MM-dd");
	        		JSONObject jobj = new JSONObject();
	        		jobj.put("feedAmount", "0");
	        		jobj.put("feedDate", ""+feedDate);
	        		jobj.put("feedTimes", "0");
	        		jobjArr.put(jobjArr.length(), jobj);
	        	}catch (Exception e) {
                    e.printStackTrace();
				}
	        }
	        ArrayList<String> bottomTextList = ChartViewUtil.getDefineXLabelValue(jobjArr);
	        ArrayList<Integer> dataList = ChartViewUtil.getYLabelValue(jobjArr);
	        
	        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<ArrayList<Integer>>();
	        dataLists.add(dataList);
			ll_acharView.setBottomTextList(bottomTextList);
			ll_acharView.setShowPopup(1);
			ll_acharView.setDataList(dataLists);
			
	        scrollToRight(bottomTextList, dataLists, horizontalScrollView, ll_acharView);
			
		}
		
		// ---------设置滚动到最右边的代码------------------
		public void scrollToRight(final ArrayList<String> list, final ArrayList<ArrayList<Integer>> lists,
				final View scroll, final View inner) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (scroll == null || inner == null) {
						return;
					}
					int offset = ScreenUtils.measureViewWidth(inner);
					if (offset < 0) {
						offset = 0;
					}
					scroll.scrollTo(offset, 0);
					// 再加载数据
					ll_acharView.setBottomTextList(list);
			        ll_acharView.setDataList(lists);
		                
				}
			}, 500);
		}
		
		/*
		 * Led6Status: 0 表示LED6关闭, 1 表示LED开启
		 * AudioStatus: 0 表示手机端静音, 1 表示手机端播放声音
		 * 修改状态要根据这两个字段来操作
		 */
		private void handleGetEquipmentStatus(JSONObject json) {
			// A missing field defaults to "0", so an empty status shows the LED off and the audio
			// muted; any value other than "0" counts as on.
			String Led6Status = json.optString("Led6Status", "0");
			String AudioStatus = json.optString("AudioStatus", "0");
			isOpenNightVisionLed = !"0".equals(Led6Status);
			if("0".equals(Led6Status)){
				btn_led_6.setImageResource(R.drawable.close_led6);
			}else{
				btn_led_6.setImageResource(R.drawable.open_led6);
			}
			if("0".equals(AudioStatus)){
				isSpeakerPhone = false;
				videoVoice.setImageResource(R.drawable.surface_voiceclose);
			}else{
				isSpeakerPhone = true;
				videoVoice.setImageResource(R.drawable.surface_voiceopen);
			}
		}

        /**
         * Each call makes a new dialog and overwrites the reference to the previous one.
         */
        private void showTakePictureDialog(){
            takePictureDialog = new HttpDialog(mActivity).setMessage(getResources().getString(R.string.dialog_msg_take_picture));
            takePictureDialog.setCancelable(false);
            takePictureDialog.showDialog();
        }

        /**
         * A dialog that is no longer showing is left as it is and keeps its reference.
         */
        private void dismissTakePictureDialog(){
            if(takePictureDialog != null && takePictureDialog.isShowing()){
                takePictureDialog.dismiss();
                takePictureDialog = null;
            }
        }

        /**
         * Both room_id and room_url are required; if either is missing the exception is logged and
         * no call starts. While the call runs the intercom is disabled.
         */
        private void initConnectVideo(String roomInfo){
            try {
                JSONObject jobj = new JSONObject(roomInfo);
                mRoomID = jobj.getString("room_id");
                mRoomUrl = jobj.getString("room_url");
                playVideo();
                disableIntercomOption();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
		private void sharePicture() {
			Intent mIntent = new Intent(mActivity, HappyPetMainActivity.class);
			mIntent.putExtra("action", "PictureFolder");
			mIntent.putExtra("extra", "share");
			startActivity(mIntent);
		}

        /**
         * The 43 by 43 thumbnail shown in img_picshow; it is recycled before being replaced and in
         * onDestroy.
         */
        private Bitmap takePictureBitmap = null;
		/**
		 * Without an SD card it only shows an alert. Without a connected call nothing happens.
		 * Otherwise the renderer's takePic flag asks it to save the next frame and report the
		 * path, and the UI work is reposted to the UI thread.
		 */
		private void takingPictures() {
			if (!O2obUtil.existSDCard()){// 判断是否插入了SD卡
				Map<String , String> map =  new HashMap<String , String>();
				map.put("title", getResources().getString(R.string.message_dialog_system_alert));
				map.put("content", getResources().getString(R.string.message_dialog_unfind_sdcard));
				DialogUtil.showMessageDialog(mActivity, map, false, new GeneralCallback() {

					@Override
					public void getReturn(boolean isResult) {

					}
				});
				return;
			}
			if(iceConnected){
                showTakePictureDialog();
				O2obUtil.playTakeSnapshotAudio();
				MyVideoRendererGui.takePic = true;
				MyVideoRendererGui.getScreenShotFilePath(new MyVideoRendererGui.TakePicturesCallBack() {
					@Override
					public void reture(String path) {
                        // Stored before the post, so the helpers below, including the background
                        // doodle thread, read the new path.
                        picFilePath = path;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                dismissTakePictureDialog();
                                recycleTakePictureBitmap();
                                File file = new File(picFilePath);
                                // On success the order is: toast, gallery insert, large preview,
                                // saved path, watermarked copy in the background, and the
                                // animation that moves the image into the thumbnail.
                                if (file.exists()) {
                                    takePictureBitmap = BitmapHelper.file2Bitmap(picFilePath, 43, 43);
                                    if(takePictureBitmap != null){
                                        ToastUtil.showMessgae(getResources().getString(R.string.room_take_picture_success));
                                        insertMediaStore(picFilePath);
                                        showTakePicture(takePictureBitmap);
                                        saveTakePictureToSharePre(picFilePath);
                                        asyncDrawSharePhoto();
                                        execTakePictureAnima(takePictureBitmap);
                                    }else{
                                        ToastUtil.showMessgae(getResources().getString(R.string.room_take_picture_failure));
                                    }
                                }else{
                                    ToastUtil.showMessgae(getResources().getString(R.string.room_take_picture_failure));
                                }
							}
						});
					}
				});
			}
		}
		
		private void recycleTakePictureBitmap(){
            if(takePictureBitmap != null && !takePictureBitmap.isRecycled()){
                // The thumbnail lets go of it first, or its next draw uses a recycled bitmap.
                img_picshow.setImageBitmap(null);
                takePictureBitmap.recycle();
            }
		}
		
		/**
		 * When the animation ends, the large preview is hidden and cleared, the thumbnail shows
		 * the bitmap, and the photo time is saved on the device and in the cache.
		 */
		private void execTakePictureAnima(final Bitmap bitmap){
			final Animation takeSnapshotAnim = AnimationUtils.loadAnimation(mActivity, R.anim.take_snapshot_anim); 
			takeSnapshotAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					img_animPicShow.setVisibility(View.GONE);
					img_animPicShow.setImageBitmap(null);
					img_picshow.setImageBitmap(bitmap);
                    mDevice.setLastPhotoTime(DateUtils.getCurrTime("yyyy-MM-dd HH:mm"));
        			DeviceService.getInstance().updateDevice(mDevice);
        			O2obCacheManager.saveTakePictureTime(mDevice.getDeviceUser(),mDevice.getLastPhotoTime());
				}

			});
			img_animPicShow.startAnimation(takeSnapshotAnim);
		}
		
		private void saveTakePictureToSharePre(String picFilePath){
            SharedPreferences sp =  getSharedPreferences("lastPhotopath", MODE_PRIVATE);
            // commit writes synchronously, so the path is stored before the method returns.
            sp.edit().putString(mDevice.getDeviceId(), picFilePath).commit();
            
		}
		
		private void showTakePicture(Bitmap bitmap){
			img_animPicShow.setImageBitmap(bitmap);
			img_animPicShow.setVisibility(View.VISIBLE);
		}
		
		/**
		 * insertImage copies the file into the gallery, and scanFile also indexes the original
		 * path; a missing file is only logged.
		 */
		private void insertMediaStore(final String picFilePath){
			try {
				MediaStore.Images.Media.insertImage(this.getContentResolver(), picFilePath, "", "");
				MediaScannerConnection.scanFile(this, new String[] { picFilePath }, null, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		/**
		 * On a new thread it derives the doodle path by putting "_doodle" before the extension,
		 * for example "/a/shot.png" becomes "/a/shot_doodle.png", then writes the watermark and
		 * the time stamp in that order.
		 */
		private void asyncDrawSharePhoto() {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					StringBuffer sbBuffer = new StringBuffer();
					sbBuffer.append(picFilePath.substring(0, picFilePath.lastIndexOf(".")));
					sbBuffer.append("_doodle");
					sbBuffer.append(picFilePath.substring(picFilePath.lastIndexOf("."), picFilePath.length()));
					doodlepicFilePath = sbBuffer.toString();
					doDoodle2Photo(doodlepicFilePath);
					drawText2Photo(doodlepicFilePath);
				}
			};
			new Thread(runnable).start();
		}
		
		/**
		 * Decodes the snapshot within 640 by 480, lays the photo_water_mark drawable over it,
		 * writes the result to the doodle path and recycles the bitmap.
		 */
		private void doDoodle2Photo(String doodlepicFilePath) {
			Bitmap bmp = BitmapHelper.file2Bitmap(picFilePath, 640, 480);
			Bitmap bg = FileHandler.readBitMap(mActivity, R.drawable.photo_water_mark);
			bmp = FileHandler.addDoodle(bmp, bg);
			BitmapHelper.bitmap2File(bmp, doodlepicFilePath);
			bmp.recycle();
		}

		/**
		 * Must run after doDoodle2Photo, because it reads back the doodle file, draws the current
		 * time at (20, 70) and writes the file again.
		 */
		private void drawText2Photo(String doodlepicFilePath) {
			Bitmap bmp = BitmapHelper.file2Bitmap(doodlepicFilePath, 640, 480);
			bmp = FileHandler.drawText(bmp, DateUtils.getCurrTime("yyyy-MM-dd HH:mm"), 20, 70);
			BitmapHelper.bitmap2File(bmp, doodlepicFilePath);
			bmp.recycle();
		}

		/**
		 * Cancels and purges the hide timer and drops it, so hidePreviewLayout can arm a new one.
		 */
		private void cancelHideTimer() {
			if (hidetimer != null) {
				hidetimer.cancel();
				hidetimer.purge();
				hidetimer = null;
			}
		}
		
		private void cancelConnectVideoTimer(){
			if(connectVideoTimer!=null){
				Log.e("RoomDetailActivity", "销毁定时器 cancelConnectVideoTimer");
				connectVideoTimer.cancel();
				connectVideoTimer.purge();
				connectVideoTimer = null;
			}
			// The video connect check (setTimerCheck) ends too, or its timeout stops a later call.
			if(timerCheck != null){
				timerCheck.exit();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.room_detail_backtoRoomList:
				goback();
				break;
			case R.id.img_menu_capture:
				takingPictures();
				break;
			case R.id.mBtn_room_led6:
                // The flag and icon flip locally; the TYPE_NIGHT_VISION_LED command carries no
                // state, and the next equipment status sets them again.
                if(isOpenNightVisionLed){
                    isOpenNightVisionLed = false;
                    btn_led_6.setImageResource(R.drawable.close_led6);
                }else{
                    isOpenNightVisionLed = true;
                    btn_led_6.setImageResource(R.drawable.open_led6);
                }
                OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_NIGHT_VISION_LED,""));
				break;
			case R.id.video_play:
				// Configuration.isCapture decides the action: start when no session runs,
				// otherwise stop locally and tell the device TYPE_STOP_VIDEO.
				if(!Configuration.isCapture){
					startPlay();
				}else{
					stopPlay(905);
                    OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_STOP_VIDEO,""));
				}
					

				break;
			case R.id.picshow:
				if(picFilePath==null)
					return;
				break;
			case R.id.video_voice:
				if(isSpeakerPhone == true)
					closeSpeakerPhone();
				else
					openSpeakerPhone();
				
				break;
			// When the overlay is hidden, it fades in from 0 and the 6 s auto-hide is armed again;
			// when it is shown, it fades out at once. The flag is set here ahead of the task,
			// which sets it again when it ends.
			case R.id.surfaceframe:
				cancelHideTimer();
				if(isPreButHiden){
					previewLayoutAsyncTask task = new previewLayoutAsyncTask();
					task.execute(0.0f);
					isPreButHiden = false;
					hidePreviewLayout();
				}else{
					previewLayoutAsyncTask task = new previewLayoutAsyncTask();
					task.execute(1.0f);
					isPreButHiden = true;
				}
				break;
			case R.id.openSlidingMenu:
				toggle();
				break;
			case R.id.addPlanTime:
				// No more than 12 plans. A new plan starts at 00:00 with amount 1, switched on and
				// expanded, and goes into the list through the adapter.
				if(vibPlanList.size() >= 12){
	                Map<String , String> map =  new HashMap<String , String>();
	                map.put("title", getResources().getString(R.string.message_dialog_system_alert));
	                map.put("content", getResources().getString(R.string.feed_limit));
	                DialogUtil.showMessageDialog(mActivity, map, false, new GeneralCallback() {
	                    
	                    @Override
	                    public void getReturn(boolean isResult) {
	                            
	                    }
	                });
					return;
				}
				Puplan planBean = new Puplan();
				planBean.setDeviceIdentifer(mDevice.getDeviceNum());
				planBean.setPuId(mDevice.getDeviceId());
				planBean.setTime("00:00");
				planBean.setPlanId(O2obUtil.getPlanId());
				planBean.setIsOpened(1);
				planBean.setFeedAmount(1);
				planBean.setIsDetail(true);
				mAdapter.addItem(planBean);
				break;
			case R.id.fit_screen:
				// Only requests the orientation; onConfigurationChanged does the layout work and
				// then locks it.
				if(isLandScape){
					isLandScape = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else{
					isLandScape = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			case R.id.mBtn_share_photo:
				sharePicture();
				break;
			case R.id.img_close_share:
                sharePicture();
				break;
			}
		}

        private boolean isNeedHiddenPlayBtn = false;
		/**
		 * The capture flag is set first, so a second tap stops the session. initWebRtc rebuilds
		 * what disconnect released, 602 starts the spinner, the device is asked for video, and a
		 * TimerCheckTask with count 10 and delay 1500 waits for isGetVideoSuccess before its
		 * timeout posts GET_VIDEO_END.
		 */
		private void startPlay(){
			Configuration.isCapture = true;
			initWebRtc();
            isGetVideoSuccess = false;
            Message msg = new Message();
			msg.what = 602;
			videoHandler.sendMessage(msg);
			OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_GET_VIDEO,""));
			setTimerCheck(GET_VIDEO_TIMER, 10, 1500, GET_VIDEO_END);
		}
		
		/**
		 * Tears down in this order: flag, timers, WebRTC, intercom, heartbeat. Only 608 and 905
		 * then post 905 with the pause payload to reset the play button; other ids post nothing.
		 */
		private void stopPlay(int MESSAGE_ID) {
			Configuration.isCapture = false;
			cancelConnectVideoTimer();
			disconnect();
			enableIntercomOption();
			stopSendHeartbeat();
			Message msg = new Message();
			switch (MESSAGE_ID) {
			case 608:
				msg.what = 905;
				msg.obj = O2obUtil.getTryOutPauseCaptureData();
				eventHandle.sendMessage(msg);
				break;
			case 905:
				msg.what = 905;
				msg.obj = O2obUtil.getTryOutPauseCaptureData();
				eventHandle.sendMessage(msg);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Drives the play area: 601 and 602 show the spinner, 604 shows the running state with a
		 * pause icon and hides the background, 605 resets and stops, 607 only resets the icon, and
		 * 608 stops playback.
		 */
		Handler videoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 601:
                    connect_video.setVisibility(View.VISIBLE);
					btn_video_play.setVisibility(View.GONE);
					connect_video.startAnimation(AnimaUtil.getRotateAnimaSsz());
					btn_device_state.setTextColor(getResources().getColor(R.color.red));
					break;
				case 602:
					btn_video_play.setVisibility(View.GONE);
					connect_video.setVisibility(View.VISIBLE);
					connect_video.setBackgroundResource(R.drawable.video_connecting);
					connect_video.startAnimation(AnimaUtil.getRotateAnimaSsz());

					break;
				case 604:
							btn_video_play.setVisibility(View.VISIBLE);
							btn_video_play.setImageResource(R.drawable.btn_pause_video);
                            connect_video.setVisibility(View.GONE);
                            connect_video.clearAnimation();
							findViewById(R.id.rel_video_bg).setVisibility(View.GONE);
                            isNeedHiddenPlayBtn = true;
					break;
				case 605:
							connect_video.setVisibility(View.GONE);
							btn_video_play.setVisibility(View.VISIBLE);
							btn_video_play.setImageResource(R.drawable.selector_video);
							connect_video.clearAnimation();
							stopPlay(905);
					break;
				case 607:
                            connect_video.setVisibility(View.GONE);
                            connect_video.clearAnimation();
                            btn_video_play.setVisibility(View.VISIBLE);
					        btn_video_play.setImageResource(R.drawable.selector_video);
							break;
                case 608:
                    stopPlay(608);
                    break;
				}
			}
		};
		
	
		/**
		 * Each poll succeeds once isGetVideoSuccess is true: it sends 604 and exits. If the count
		 * runs out first, doTimeOutWork exits and posts MESSAGE_ID. onIceConnected also sends 604,
		 * so videoHandler can receive it twice.
		 */
		private void setTimerCheck(final int DO_WHAT, int count, int delay, final int MESSAGE_ID) {
			if (timerCheck != null) {
				timerCheck.exit();
			}
			timerCheck = new TimerCheckTask() {
				@Override
				public void doTimerCheckWork() {
					boolean flag = false;

					switch (DO_WHAT) {
					case GET_VIDEO_TIMER:
                            if(isGetVideoSuccess){
                                flag = isGetVideoSuccess;
                                if(flag){
                                    videoHandler.sendEmptyMessage(604);
                                }
                            }else if(isGetVideoSuccess){
                                videoHandler.sendEmptyMessage(604);
                            }
						break;
					}

					if (flag) {
						exit();// 退出
						Log.d("RoomDetailActivity", "timerCheck ..." + DO_WHAT + " succeed");
					} else {
						// 继续等待
						Log.d("RoomDetailActivity", "timercheck ..." + DO_WHAT + "....");
					}
				}

				@Override
				public void doTimeOutWork() {
					exit();
					// 加载失败
					mCommandHandler.obtainMessage(MESSAGE_ID).sendToTarget();
				}
			};
			timerCheck.start(count, delay);// 开始运行
		}

		private Handler mCommandHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_VIDEO_END:
						videoHandler.sendEmptyMessage(608);
					break;
				}
			}
		};

        /**
         * The filter also includes connectivity changes, but only ACTION_REFRESH_FEED_INFO
         * triggers a redraw of the feed summary.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (O2obCommonValues.ACTION_REFRESH_FEED_INFO.equals(intent.getAction())){
                    refreshFeedTime();
                }
            }
        };
        
        /**
         * Registered once from initData and unregistered in onDestroy.
         */
        private void initReceiver(){
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(O2obCommonValues.ACTION_REFRESH_FEED_INFO);
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, mFilter);
        }

		@Override
        public boolean onLongClick(View v) {
		    
			switch (v.getId()) {
				case R.id.img_menu_feedpet:
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("deviceIdentifer", mDevice.getDeviceNum());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
					OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_FEEDING,jobj));
					feedPet=new FeedPet();
					feedPet.startfeed((Button)findViewById(R.id.img_menu_feedpet));
					break;
					
				case R.id.img_menu_intercom:
                    isAudioRecording = true;
					audioPath = AudioRecordUtil.startRecord(mDevice.getDeviceId());
                    mIntercomPopwindow = new IntercomPopwindow();
                    mIntercomPopwindow.show(mActivity);
					break;

				default:
					break;
			}

            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (v.getId() == R.id.img_menu_feedpet) {
                        if (feedPet != null){
                            feedPet.stopFeet();
                        }
                    }else if(v.getId() == R.id.img_menu_intercom){
                        // Upload happens only when a recording was started and the recorder still
                        // exists; the popup is dismissed either way.
                        if(isAudioRecording && AudioRecordUtil.mediaRecorder != null){
                            AudioRecordUtil.stopRecord();
                        	AudioRecordUtil.uploadAudio(audioPath, mDevice.getDeviceId());
                        }
                        dismissIntercomPopwindow();
                    }
                    break;
            }

            return false;
        }

		
        /**
         * Only tells the device to stop; the local teardown follows in onPause and onDestroy when
         * the activity finishes.
         */
        private void goback() {
            if(Configuration.isCapture){
                OpenFireManager.sendMsg(mDevice.getDeviceId(),ConnecMethod.packageCommand(Constant.TYPE_STOP_VIDEO,""));
            }
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        	finish();
		}
		
	  /**
	   * Uses the room URL and id that initConnectVideo took from message 903.
	   */
	  private void playVideo() {
		  roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(mRoomUrl, mRoomID,false);
	      startCall();
	  }

		@Override
		public void onChannelClose() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    Log.e(TAG, "onChannelClose()");
                    disconnectRoom();
				}
			});
		}

        /**
         * Synchronized and acting only while capturing, so a second close or ICE loss after
         * teardown does nothing. It resets the flags, posts 905 to reset the button, re-enables
         * the intercom and disconnects.
         */
        private void disconnectRoom() {
            synchronized (this) {
                if(Configuration.isCapture){
                    Configuration.isCapture = false;
                    iceConnected = false;
                    isNeedHiddenPlayBtn = false;
                    btn_video_play.setAlpha(1.0f);
                    Message msg = new Message();
                    msg.what = 905;
                    msg.obj = O2obUtil.getTryOutPauseCaptureData();
                    eventHandle.sendMessage(msg);
                    enableIntercomOption();
                    disconnect();
                }
            }
        }

		@Override
		public void onChannelError(final String description) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "onChannelError()");
					if (!isError) {
						isError = true;
						disconnectWithErrorMessage(description);
					}
				}
			});
		}

		@Override
		public void onLocalDescription(final SessionDescription sdp) {
			final long delta = System.currentTimeMillis() - callStartedTimeMs;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (appRtcClient != null) {
						if (signalingParameters.initiator) {
							appRtcClient.sendOfferSdp(sdp);
						} 
						else {
							appRtcClient.sendAnswerSdp(sdp);
						}
					}
				}
			});
		}
		

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (appRtcClient != null) {
						 appRtcClient.sendLocalIceCandidate(candidate);
					}
				}
			});
		}

		@Override
		public void onIceConnected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iceConnected = true;
                    float alpha = findViewById(R.id.surfaceview_port).getAlpha();
                    btn_video_play.setAlpha(alpha);
					callConnected();
                    isGetVideoSuccess = true;
                    videoHandler.sendEmptyMessage(604);
					startSendHeartbeat();
				}
			});
		}

		@Override
		public void onIceDisconnected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                        Log.e(TAG, "onIceDisconnected()");
                        disconnectRoom();
                }
			});
		}

		@Override
		public void onConnectedToRoom(
				final AppRTCClient.SignalingParameters params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onConnectedToRoomInternal(params);
				}
			});
		}

	    /**
	     * The parameters are stored before the EGL check, so createPeerConnectionFactory can
	     * resume from them. The initiator creates an offer; otherwise any offer and ICE candidates
	     * already in the room are applied, and an answer follows.
	     */
	    private void onConnectedToRoomInternal(AppRTCClient.SignalingParameters params) {
	        long delta = System.currentTimeMillis() - callStartedTimeMs;
	        signalingParameters = params;
	        if (peerConnectionClient == null) {
	          Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
	          return;
	        }
	        peerConnectionClient.createPeerConnection(localRender, remoteRender, signalingParameters);

	        if (signalingParameters.initiator) {
	          peerConnectionClient.createOffer();
	        } else {
	          if (params.offerSdp != null) {
	            peerConnectionClient.setRemoteDescription(params.offerSdp);
	            peerConnectionClient.createAnswer();
	          }
	          if (params.iceCandidates != null) {
	            // Add remote ICE candidates from room.
	            for (IceCandidate iceCandidate : params.iceCandidates) {
	              peerConnectionClient.addRemoteIceCandidate(iceCandidate);
	            }
	          }
	        }
	    
	    }

		@Override
		public void onRemoteDescription(final SessionDescription sdp) {
			final long delta = System.currentTimeMillis() - callStartedTimeMs;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnectionClient == null) {
						Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
						return;
					}
					peerConnectionClient.setRemoteDescription(sdp);
					if (!signalingParameters.initiator) {
						peerConnectionClient.createAnswer();
					}
				}
			});
		}

		@Override
		public void onRemoteIceCandidate(final IceCandidate candidate) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnectionClient == null) {
						Log.e(TAG, "Received ICE candidate for non-initilized peer connection.");
						return;
					}
					peerConnectionClient.addRemoteIceCandidate(candidate);
				}
			});
		}

		@Override
		public void onPeerConnectionClosed() {
			
		}


		@Override
		public void onPeerConnectionError(final String description) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isError) {
						isError = true;
						disconnectWithErrorMessage(description);
					}
				}
			});
		}
		
		@Override
		public void onPeerConnectionStatsReady(final StatsReport[] reports) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isError && iceConnected) {
					}
				}
			});
		}
		
		/**
		 * Enables the intercom button when no video runs; disableIntercomOption turns it off while
		 * a call starts. The cast expects the view to be a TextView.
		 */
		private void enableIntercomOption(){
			findViewById(R.id.img_menu_intercom).setEnabled(true);
			findViewById(R.id.img_menu_intercom).setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_intercom));
			((TextView)findViewById(R.id.img_menu_intercom)).setTextColor(getResources().getColor(R.color.intercom_press_color));
		}
		
		private void disableIntercomOption(){
			findViewById(R.id.img_menu_intercom).setEnabled(false);
			findViewById(R.id.img_menu_intercom).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_intercom_press));
			((TextView)findViewById(R.id.img_menu_intercom)).setTextColor(getResources().getColor(R.color.white));
		}
		
		/**
		 * The start time is recorded in Configuration before HeartbeatService starts; stopPlay
		 * stops the service.
		 */
		private void startSendHeartbeat(){
            Configuration.setHeartbeatTime(System.currentTimeMillis());
            Intent intent = new Intent(RoomDetailActivity.this, HeartbeatService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
		}
		
		private void stopSendHeartbeat(){
            Intent intent = new Intent(this, HeartbeatService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stopService(intent);
		}

		/**
		 * A plan entry that fails to parse is skipped. The device's stored plans are replaced,
		 * then the shared list is refilled in place from storage so the adapter shows what was
		 * saved.
		 */
		protected void updateFeedPlan(JSONArray feedPlansJarr) {
			List<Puplan> list = new ArrayList<Puplan>();
			for (int i = 0; i < feedPlansJarr.length(); i++) {
				try {
					JSONObject json;
					json = feedPlansJarr.getJSONObject(i);
					Puplan bean = new Puplan();
					bean.setPuId(mDevice.getDeviceId());
					bean.setPlanId(json.optString("planId"));
					bean.setIsDetail(false);
					bean.setTime(json.optString("feedTime"));
					bean.setIsOpened(json.optInt("planStatus"));
					bean.setFeedAmount(json.optInt("feedScore"));
					bean.setDeviceIdentifer(json.optInt("deviceIdentifer"));
					list.add(bean);
				} catch (Exception e) {
                    e.printStackTrace();
				}
			}
			PuPlanService.getInstance().deleteAllPuplan(mDevice.getDeviceId());
			PuPlanService.getInstance().saveFeedPlanLists(list);
			vibPlanList.clear();
			vibPlanList.addAll(PuPlanService.getInstance().loadAllPuplan(mDevice.getDeviceId()));
			mAdapter.refreshListView();
		}
		
		/**
		 * Holds the GL view that initWebRtc inserts when the layout had none.
		 */
		private FrameLayout layout_room_surface;
		private boolean isLandScape = false;
		private IntercomPopwindow mIntercomPopwindow;
		/**
		 * Set when an intercom long press starts recording; onTouch checks it before stopping and
		 * uploading the file at audioPath.
		 */
		boolean isAudioRecording = false;
		String audioPath = null;
		
		private void dismissIntercomPopwindow(){
            if(mIntercomPopwindow != null && mIntercomPopwindow.isShow()){
                mIntercomPopwindow.dismiss();
            }
		}
}
