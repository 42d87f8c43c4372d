/*
 * Holds app-wide static state and small device helpers. initContext captures the context,
 * resources, preferences, Wi-Fi manager, version data and stored Config. initDisplayMetrics
 * captures the screen size. Mutable fields hold device ids, login flags, the current user, a
 * pending device and a Weibo access token. Run initContext before px2Dip, dip2Px, getContext or
 * getVersionCode, and initDisplayMetrics before reading the screen size, because those methods
 * read the captured fields. Network helpers query ConnectivityManager or TelephonyManager on every
 * call, and each push-alias call starts its own background thread.
 */
package com.belberex.hp.core;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 系统配置参数工具类
 * 保存系统的一些公用参数信息 比如: 获取屏幕尺寸,屏幕分辩率,版本号
 * 服务器的URL,Port等
 */
public class Configuration {
    /**
     * 手机最新Activity的Context
     */
    private static Context CONTEXT = null;

    /**
     * 手机资源的Resources
     */
    private static Resources APPLICATION_RESOURCES = null;

    /**
     * SharedPreferences工具类
     */
    private static SharedPreferences SHARED_PREFERENCES = null;

    /**
     * 闹钟管理类
     */
    private static AlarmManager mAlarmManager = null;

    /**
     * 手机屏幕分辩率的类
     */
    private static DisplayMetrics DISPLAY_METRICS = null;

    /**
     * 获取wifi管理的类
     */
    private static WifiManager WIFI_MANAGER = null;

    /**
     * 手机屏幕的高
     */
    private static int screenH;

    /**
     * 手机屏幕的宽
     */
    private static int screenW;

    /**
     * 获取该应用系统版本号的Code
     */
    private static int versionCode = 1;

    /**
     * 获取系统版本号的Name
     */
    private static String versionName = "1.0";

    /**
     * 本系统的Tag
     */
    public static String TAG = Configuration.class.getSimpleName();

    /**
     * 本系统的APIKEY
     */
    public static String AUTH_KEY = "";

    /**
     * 本系统APP的秘钥
     */
    public static String AUTH_SECRET = "";

    /**
     * wifi扫描网络ID队列里面的ID号
     */
    public static String mScanDeviceId = "";

    /**
     * 选择的wifi网络的ID的索引
     */
    public static int wifiListIndex = 0;

    /**
     * 系统的心跳检查的时间
     */
    private static long heartbeatTime = System.currentTimeMillis();

    /**
     * 用户的配置信息
     */
    private static Config configUser;

    /**
     * 是否开启截屏
     */
    public static boolean isCapture = false;

    /**
     * 用户的登录状态
     */
    public static boolean isLogin = false;

    /**
     * 是否初始化数据
     */
    public static boolean isInitData = false;

    /**
     * 是否添加设备
     */
    public static boolean isAddDevice = false;

    /**
     * 是否下载了新版本的APP
     */
    public static boolean isDownloadNewVersionApp = false;

    /**
     * 是否开启裁剪照片
     */
    public static boolean isOpenCameraCropPhoto = false;

    /**
     * 连接设备的ID
     */
    public static String mConnectDeviceId = null;

    /**
     * 手机端用户实体类
     */
    public static O2obUser user;

    /**
     * 新浪微博的Token
     */
    public static Oauth2AccessToken mAccessToken;

    /**
     * 待添加的设备实例
     */
    public static Device pDevice;

    /**
     * 获取当前连接扫描到的设备的ID
     * @return 设备ID
     */
    public static String getScanDeviceId(){
        return mScanDeviceId;
    }

    /**
     * 保存当前扫描到的设备ID
     * @param deviceId 设备的ID
     */
    public static void setScanDeviceId(String deviceId){
        mScanDeviceId = deviceId;
    }

    /**
     * 获取当前待连接的设备ID
     * @return 设备的ID
     */
    public static String getConnectDeviceId(){
        // Returns null until setConnectDeviceId is called, while the scan id starts as an empty
        // string.
        return mConnectDeviceId;
    }

    /**
     * 保存待连接的设备ID
     * @param deviceid 待连接设备的ID
     */
    public static void setConnectDeviceId(String deviceid){
        mConnectDeviceId = deviceid;
    }

    /**
     * 获取系统的心跳检查的时间
     * @return 系统的心跳检查的时间
     */
    public static long getHeartbeatTime(){
        // Starts as the wall-clock time in milliseconds when the class was loaded, until
        // setHeartbeatTime replaces it.
        return heartbeatTime;
    }

    /**
     * 设置系统的心跳检查的时间
     * @param hearbeatTime 系统的心跳检查的时间
     */
    public static void setHeartbeatTime(long hearbeatTime){
        Configuration.heartbeatTime = hearbeatTime;
    }


    /**
     * 初始化系统变量的Context
     * @param context 	初始化Context
     */
	public final static void initContext(Context context) {
        try{
            // Stored first because the next lines read resources and package info through it. All
            // steps share one try, so an exception part way is only printed and leaves the later
            // fields at their earlier values: versionCode stays 1 and configUser stays null.
            CONTEXT = context;
            APPLICATION_RESOURCES = CONTEXT.getResources();
            SHARED_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context);
            WIFI_MANAGER = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            versionCode = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0).versionCode;
            versionName = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            // Loaded once here; getConfigUser falls back to an empty Config when this never ran or
            // threw.
            configUser = ConfigService.getInstance().getConfig();
        }catch (Exception e){
            e.printStackTrace();
        }
	}

    /**
     * 初始化屏幕分辩率
     * @param wm windoManager类
     */
	public final static void initDisplayMetrics(WindowManager wm) {
		DISPLAY_METRICS = new DisplayMetrics();
		// Fills the metrics object in place from the default display; getScreenW and getScreenH
		// return 0 until this has run.
		wm.getDefaultDisplay().getMetrics(DISPLAY_METRICS);
		screenH = DISPLAY_METRICS.heightPixels;
		screenW= DISPLAY_METRICS.widthPixels;
		Log.i(TAG, "屏幕分辨率是："+ DISPLAY_METRICS.heightPixels +"*"+ DISPLAY_METRICS.widthPixels);
	}

    /**
     * 检查网络是否处于连接状态
     * @param context 用于获取系统服务的Context
     * @return 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or no active network yields false; otherwise the result is the active
        // network's availability flag.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取手机资源的Context
     * @return 初始化时保存的Context
     */
    public static Context getContext() {
		return CONTEXT;
	}

    /**
     * 获取手机屏幕的宽
     * @return 屏幕宽
     */
	public static int getScreenW() {
		return screenW;
	}

    /**
     * 获取手机屏幕的高
     * @return 屏幕高
     */
	public static int getScreenH() {
		return screenH;
	}


    /**
     * 获取O2OB手机端的用户配置信息
     * @return 手机端的用户配置信息
     */
	public static Config getConfigUser() {
        // The new Config is kept in the static field so later calls share the same object; nothing
        // here saves it.
        if(configUser == null){
            configUser = new Config();
        }
		return configUser;
	}

    /**
     * 将px值转换为dip或dp值，保证尺寸大小不变
     * @param pxValue px值
     * @return dip值
     */
    public static int px2Dip(int pxValue) {
        final float scale = CONTEXT.getResources().getDisplayMetrics().density;
        // Adds or subtracts 0.5 before the cast truncates toward zero, so the result rounds half
        // away from zero. With density 2.0, 15 px gives 7.5 + 0.5 = 8.0, so 8, and -15 px gives
        // -7.5 - 0.5 = -8.0, so -8. Needs initContext first, since it reads CONTEXT.
        return (int) (pxValue / scale + 0.5f * (pxValue>=0 ? 1 : -1));
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     * @param dipValue dip值
     * @return px值
     */
    public static int dip2Px(int dipValue) {
        final float scale = CONTEXT.getResources().getDisplayMetrics().density;
        // Same rounding as px2Dip: 10 dp at density 1.5 gives 15.0 + 0.5 = 15.5, truncated to 15,
        // and -10 dp gives -15.
        return (int) (dipValue * scale + 0.5f * (dipValue>=0 ? 1 : -1));
    }

    /**
     * 添加设备接受推送消息的设备号
     * @param activeUserName 用于加载设备列表的用户名
     */
    public static void addAcceptPuPush(final String activeUserName) {
        // Each call starts its own thread, so the caller returns before any alias is added and two
        // calls can overlap.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //添加接受推送消息的别名
                O2obApplication.enablePushAgent();
                List<Device> deviceList = DeviceService.getInstance().loadAllDevice(activeUserName);
                for(int i=0;i<deviceList.size();i++){
                    Device device = deviceList.get(i);
                    String alias = device.getDeviceId();
                    try {
                        // Each device id serves as both alias and alias type. A failure is printed
                        // and the loop goes on to the next device.
                        O2obApplication.getmPushAgent().addAlias(alias, alias);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        new Thread(runnable).start();
    }

    /**
     * 移除设备接受推送的设备号
     * @param activeUserName 用于加载设备列表的用户名
     */
    public static void removeAcceptPuPush(final String activeUserName) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<Device> deviceList = DeviceService.getInstance().loadAllDevice(activeUserName);
                for(int i=0;i<deviceList.size();i++){
                    Device device = deviceList.get(i);
                    String alias = device.getDeviceId();
                    try {//移除接受推送消息的别名
                        O2obApplication.getmPushAgent().removeAlias(alias, alias);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Disabled only after a removal has been attempted for every device in the list.
                O2obApplication.disablePushAgent();
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 检测手机是否可以ping通网络通
     * @param pingUrl     	未使用，固定ping外网地址
     * @return 			ping是否成功
     */
    public final static boolean ping(String pingUrl) {
        String result = null;
        try {
            String ip = ApiConfig.getInstance().getServerHost();// ping 的地址：应用的服务器（设置项）
            // Runs the system ping command with three echo requests (-c 3) and a -w deadline; the
            // exit status read below decides the result.
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
            // 读取ping的内容，可不加。
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // Reads the output to its end before waitFor, so the child process cannot stall on a
            // full output pipe.
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            // PING的状态
            int status = p.waitFor();
            if (status == 0) {
                result = "successful~";
                return true;
            } else {
                result = "failed~ cannot reach the IP address";
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            Log.i(TAG, "result = " + result);
        }
        return false;
    }

    /**
     * 获取用户图像的名字
     * @return 图像的名字
     */
    public static String getUserIconName(){
        // Reads the config from O2obCacheManager, not from this class's configUser field. With
        // active user u1, a main account gives u1_ followed by PlatfromSupport.PHONE's text and
        // .png. Any other non-empty type T gives u1_T.png, and an empty type returns null.
        Config configUser = O2obCacheManager.getConfigUser();
        String iconName = null;
        if (!"".equals(configUser.getActiveUsertype())){
            if(PlatfromSupport.MAIN_ACCOUNT.toString().equals(configUser.getActiveUsertype())){//主账号
                iconName = configUser.getActiveUser()+"_"+ PlatfromSupport.PHONE.toString()+".png";//手机端上传的图像默认为png
            }else {//第三方登录账号
                iconName = configUser.getActiveUser()+"_"+configUser.getActiveUsertype()+".png";//手机端上传的图像默认为png
            }
        }
        return iconName;
    }

    /**
     * 获取主机的端口号
     * @return 网络端口号
     */
    public static int getHostPort() {
        // Fixed at 80, regardless of any configuration.
        return 80;
    }

    /**
     * 获取新浪微博的验证Token
     * @return Token信息
     */
    public static Oauth2AccessToken getSinaWeiboAccessToken() {
        return mAccessToken;
    }

    /**
     * 保存新浪微博的验证Token
     * @param accessToken 新浪微博的Token
     */
    public static void setSinaWeiboAccessToken(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }


    /**
     * 检查网络是否可用
     * @param context 用于获取系统服务的Context
     * @return 网络是否可用
     */
    public static boolean isConnectNetwork(Context context) {
        boolean isConnectNetwork = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network; otherwise it returns that network's
        // availability flag, fetching the info a second time to read it.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            isConnectNetwork = connectivityManager.getActiveNetworkInfo()
                    .isAvailable();
        }
        return isConnectNetwork;
    }

    /**
     * 获取主机的IP地址
     * @return 获取运营商所设置的网络IP地址
     */
    public static String getHostName() {
        int operatorId = getOperatorId(O2obApplication.getInstance());

        String ip = "";
        // Operator ids 1 and 2 map to the same fixed address and 3 to another. Id 0, meaning no
        // code matched, maps to an empty string.
        switch (operatorId) {
            case 1:
                ip = "10.0.0.172";
                break;
            case 2:
                ip = "10.0.0.172";
                break;
            case 3:
                ip = "10.0.0.200";
                break;
            default:
                ip = "";
                break;
        }
        return ip;
    }


    /**
     * 获取主机IP地址的运营商Id：
     * 0：未获取到，1：中国移动，2：中国联通，3：中国电信
     */
    private static int getOperatorId(Context context) {
        int operator = 0;
        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorId = mTelephonyMgr.getSimOperator();
        // The SIM operator code is compared against four fixed codes, two of which map to id 1;
        // any other code leaves the result at 0.
        if (operatorId != null) {
            if (operatorId.equals("46000") || operatorId.equals("46002")) {
                //中国移动
                operator = 1;
            } else if (operatorId.equals("46001")) {
                // 中国联通
                operator = 2;
            } else if (operatorId.equals("46003")) {
                // 中国电信
                operator = 3;
            }
        }
        return operator;
    }

    /**
     * 判别链接的类型
     * @return -1 :无网络 1 :wifi 2 :wap 3 :net
     */
    public static int getAPNType(){
        int netType = -1;
        ConnectivityManager connMgr = (ConnectivityManager)O2obApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo==null){
            return netType;
        }
        int nType = networkInfo.getType();
        System.out.println("networkInfo.getExtraInfo() is "+networkInfo.getExtraInfo());
        if(nType==ConnectivityManager.TYPE_MOBILE){
            String extraInfo = networkInfo.getExtraInfo();
            // A mobile network returns 3 only when its extra info equals cmnet ignoring case, for
            // example CMNET; null or any other extra info gives 2.
            if(extraInfo != null && extraInfo.toLowerCase().equals("cmnet")){
                netType = 3;
            }
            else{
                netType = 2;
            }
        }
        else if(nType==ConnectivityManager.TYPE_WIFI){
            // Any other connection type, such as Ethernet, leaves -1 even though a network is
            // active.
            netType = 1;
        }
        return netType;
    }

    /**
     * 设置准备添加的设备信息
     * @param device 准备添加的设备
     */
    public static void setPrepareAddDevice(Device device) {
        pDevice = device;
    }

    /**
     * 获取准备添加的设备信息
     * @return 准备添加的设备，不存在时创建带默认名称和介绍的设备
     */
    public static Device getPrepareAddDevice() {
        // Created lazily with the default name and introduction from string resources; calling
        // setPrepareAddDevice(null) makes the next call build a fresh device.
        if(pDevice==null){
            pDevice = new Device();
            pDevice.setDeviceName(O2obUtil.getString(R.string.default_device_name));
            pDevice.setDeviceIntroduce(O2obUtil.getString(R.string.default_device_introduction));
        }
        return pDevice;
    }

    /**
     * 获取手机端的用户信息
     */
    public static O2obUser getO2OBUser() {
        // Lazily creates an empty user and keeps it, so getSdcardCachePath always gets a user
        // object.
        if (user == null) {
            user = new O2obUser();
        }
        return user;
    }

    //保存最近一次手机端登录的用户信息
    public static void setO2obUser(O2obUser user) {
        Configuration.user = user;
    }

    /**
     * 检查是否需要离线登录
     * @param email 登录的账号
     * @return 是否有需要离线登录
     */
    public static boolean isNeedOfflineLogin(String email) {
        boolean isHasUsername = false;
        Context mConnect = O2obApplication.getInstance();
        // Offline login is reported only when there is no network and the email differs from the
        // empty string. A null email also counts, because the empty string's equals returns false
        // for null.
        if(isConnectNetwork(mConnect)){//有网络情况下直接返回没有离线登录
            isHasUsername = false;
        }else if(!"".equals(email)){//无网络且登录是一个曾经登录没有退出的account
            isHasUsername = true;
        }else{//无网络且userName为空
            isHasUsername = false;
        }
        return isHasUsername;
    }

    /**
     * 获取应用的版本号Code
     * @return 手机应用的版本号Code
     */
    public static int getVersionCode() {
        // Asks O2obUtil on each call instead of returning the versionCode field cached by
        // initContext.
        return O2obUtil.getVersionCode(CONTEXT);
    }

    /**
     * 获取SD卡的缓存路径
     * @return SD卡的缓存路径
     */
    public static String getSdcardCachePath() {
        // Joins the external storage root, /O2OB/ and the username; user bob gives root/O2OB/bob.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/O2OB/"+getO2OBUser().getUsername();
    }
}
