/*
 * Serves as the process-wide application object. onCreate starts the share, push, crash-report and
 * app setup libraries, logs the screen size, registers a broadcast receiver and builds the Volley
 * queue. The object then hands out lazily built shared resources: the request queue, the database
 * helper and session, display metrics, an icon bitmap cache and a socket handler. Static helpers
 * reach these through the instance field set in onCreate, so they only work after onCreate has
 * run. Push switching happens in two places: the static enable/disable helpers switch the push
 * agent, while turnOnPush and turnOffPush only send the user's preference to the server.
 */
package com.belberex.hp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belberex.hp.SQLiteManager.DatabaseHelper;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.core.service.MyPushIntentService;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.core.setup.AppSetup;
import com.belberex.hp.util.socket.SocketClientHandler;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.ToastUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通过使用Android的自定义Application，实现Android的全局域，方便对数据进行处理和管理；
 */
public class O2obApplication extends MultiDexApplication {

    /**
     * Public, and built lazily by getRequestQueue; onCreate calls that once, so after start-up the
     * field is non-null.
     */
    public RequestQueue requestQueue;  // Volley queue
    /**
     * Set in onCreate; every static helper below except getInstance dereferences it and throws
     * NullPointerException if called earlier.
     */
    private static O2obApplication instance = null;  // 当前Application实例对象
    private DatabaseHelper dbHelper;  // 数据库帮助类实例对象
    private DaoSession database; // 数据库会话
    private DisplayMetrics displayMetrics; // 屏幕相关的信息
    private SocketClientHandler socketHandler = null;  // Socket处理器
    /**
     * Kept equal to socketHandler by setupSocket and closeSocket, so readers of this static field
     * see null once the socket is closed.
     */
    public static SocketClientHandler mSocketClientHandler = null;  // 与socketHandler相同，供旧代码静态访问
    /**
     * LruCache's default sizeOf counts each entry as 1, so the limit is 32 bitmaps whatever their
     * pixel size; adding a 33rd evicts the least recently used one.
     */
    private LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(32);  // 图标内存缓存

    public int unreadCount = 0;
    private PushAgent pushAgent;    //Push推送业务的入口
    public IUmengRegisterCallback registerCallback;
    public IUmengUnregisterCallback unregisterCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        ShareSDK.initSDK(this);
        // Assigned after ShareSDK init but before AppInitializer, push setup and AppSetup, so any
        // of those steps that goes through getInstance or the static helpers finds it set.
        instance = this;
        AppInitializer.init(this);
        logDisplayMetrics();    // 记录屏幕分辨率等信息
        initPush();                // PUSH 相关设置
        // messageReceiver has a field initializer, which runs while the object is constructed and
        // before onCreate, so it is already non-null here even though it is declared further down.
        registerMessageReceiver();
        AppSetup.init(this);
        // Builds the Volley queue eagerly; the result is kept in requestQueue.
        getRequestQueue();
        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);
    }

    /**
     * Fills the cached metrics through getDisplayMetrics and logs height before width, for example
     * 1920*1080 on a portrait phone.
     */
    private void logDisplayMetrics() {
        displayMetrics = getDisplayMetrics();
        Logger.logInfo("O2obApplication",
                "屏幕分辨率是：" + displayMetrics.heightPixels + "*" + displayMetrics.widthPixels
                        + "density:" + (double) displayMetrics.density + "--densityDpi:"
                        + (double) displayMetrics.densityDpi);
    }

    public DisplayMetrics getDisplayMetrics() {
        // Filled from the default display once and then reused, so later calls return the values
        // read on the first call, even if the display has since changed, for example after
        // rotation.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    public void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        // The same action string is checked in onReceive and set on the service intent; change all
        // three together.
        filter.addAction("com.belberex.action.accept_umeng_msg");
        registerReceiver(messageReceiver, filter);
    }

    /**
     * Forwards each matching broadcast by starting SyncUserDataService, with the same action set
     * on the service intent; other actions are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 接收到友盟推送信息
            if ("com.belberex.action.accept_umeng_msg".equals(action)) {
                Intent serviceIntent = new Intent(instance,
                        SyncUserDataService.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.setAction(
                        "com.belberex.action.accept_umeng_msg");
                startService(serviceIntent);
            }
        }
    };

    /**
     * 返回该应用的Volley请求队列
     * @return RequestQueue对象
     */
    public RequestQueue getRequestQueue() {
        // Uses the application context, so the queue is not tied to any Activity's lifetime.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }


    public DatabaseHelper getDbHelper(Context context) {
        // Built only on the first call: the context passed then is the one used to open o2ob_db,
        // and contexts given on later calls are ignored.
        if (dbHelper == null) {
            DatabaseHelper.OpenHelper helper = new DatabaseHelper.DatabaseOpenHelper(context, "o2ob_db", null);
            dbHelper = new DatabaseHelper(helper.getWritableDatabase());
        }
        return dbHelper;
    }

    public DaoSession getDatabase() {
        // Caches one session for the whole process; when no helper exists yet, it is created with
        // the application itself as the context.
        if (database == null) {
            if (dbHelper == null){
                dbHelper = getDbHelper(this);
            }
            database = dbHelper.newSession();
        }
        return database;
    }

    public void initPush() {
        //获取消息推送代理示例
        pushAgent = PushAgent.getInstance(getApplicationContext());
        //开启推送并设置注册的回调处理
        pushAgent.enable();
        pushAgent.setDebugMode(false);

        // Handles only clicks on notifications carrying a custom action, by toasting the message's
        // custom field.
        UmengNotificationClickHandler notificationClickHandler = new
                UmengNotificationClickHandler() {
                    @Override
                    public void dealWithCustomAction(Context context, UMessage msg) {
                        ToastUtils.show(msg.custom);
                    }
                };

        pushAgent.setNotificationClickHandler(notificationClickHandler);


        //注册推送服务的回调
        registerCallback = new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String s) {
                // The argument is not used; the registration id is read back from the agent
                // together with its enabled and registered flags.
                Logger.logError("O2obApplication",
                        "应用包名：" + getApplicationContext().getPackageName() + "\n" +
                                String.format("enabled:%s  isRegistered:%s  DeviceToken:%s",
                                        pushAgent.isEnabled(), pushAgent.isRegistered(),
                                        pushAgent.getRegistrationId()));
            }
        };

        pushAgent.setRegisterCallback(registerCallback);

        //使用完全自定义处理
        pushAgent.setPushIntentServiceClass(MyPushIntentService.class);

        // Mirrors the register callback and logs the same three values after unregistration.
        unregisterCallback = new IUmengUnregisterCallback() {

            @Override
            public void onUnregistered(String registrationId) {
                Logger.logError("O2obApplication",
                        "应用包名：" + getApplicationContext().getPackageName() + "\n" +
                                String.format("enabled:%s  isRegistered:%s  DeviceToken:%s",
                                        pushAgent.isEnabled(), pushAgent.isRegistered(),
                                        pushAgent.getRegistrationId()));
            }
        };

        pushAgent.setUnregisterCallback(unregisterCallback);
    }

    /**
     * Only tells the server to stop sending push content for this user; the local push agent is
     * not touched, unlike disablePushAgent.
     */
    public void turnOffPush(){
        setPushMessage("0");
    }

    /**
     * Server-side counterpart of turnOffPush; enablePushAgent is the separate local switch.
     */
    public void turnOnPush(){
        setPushMessage("1");
    }

    /**
     * 设置推送相关值，如果feed,food,devSys的值为1则表示接收推送信息消息
     * @param isReceive "1" 接收推送，"0" 不接收
     */
    private void setPushMessage(String isReceive) {
        Map<String, String> params = new HashMap<String, String>();
        // Configuration.getO2OBUser() must return a non-null user here, otherwise getUsername
        // throws a NullPointerException.
        params.put("username", Configuration.getO2OBUser().getUsername());
        // One flag drives all three categories, so feed, food and deviceSys always get the same
        // value, for example all "0" for turnOffPush.
        params.put("feed", isReceive);
        params.put("food", isReceive);
        params.put("deviceSys", isReceive);
        ApiConfig.getInstance();
        // Success and failure are only logged; no result reaches the caller.
        HttpRequester.request(
                "userpreference?method=setPushMessage",
                params, new HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject msg) {
                        Logger.logError("O2obApplication", "设置是否接收推送：" + msg.toString());
                    }

                    @Override
                    public void onError(VolleyError error) {
                        com.belberex.hp.util.Logger.e(error, "");
                    }
                });
    }

    public PushAgent getPushAgent() {
        return pushAgent;
    }

    public static O2obApplication getInstance() {
        return instance;
    }

    /**
     * The context argument is not used; the session comes from the single instance via
     * getDatabase.
     */
    public static DaoSession getDaoSession(Context context) {
        return instance.getDatabase();
    }

    /**
     * Returns null until initPush has run inside onCreate.
     */
    public static PushAgent getmPushAgent() {
        return instance.pushAgent;
    }

    /**
     * Both switch the push agent itself and require onCreate to have run; they send nothing to the
     * server.
     */
    public static void enablePushAgent() {
        instance.pushAgent.enable();
    }

    public static void disablePushAgent() {
        instance.pushAgent.disable();
    }

    /**
     * The ip argument becomes the handler's resource name through setupSocket.
     */
    public static void setupSocketClientHandler(Context ctx, String ip, Handler handler) {
        instance.setupSocket(ctx, ip, handler);
    }

    public static void closeSocketClientHandler() {
        instance.closeSocket();
    }

    /**
     * 图标：先取内存缓存，没有则读应用文件目录下同名文件；都没有时返回null
     */
    public Bitmap getIconBitmap(Context context, String iconName) {
        // Lookup order is the memory cache, then the file of the same name under getFilesDir(). A
        // name that exists in neither place is read from disk again on every call, because a null
        // result is never cached.
        Bitmap bitmap = iconCache.get(iconName);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + iconName);
            if (bitmap != null) {
                addBitmapToMemoryCache(iconName, bitmap);
            }
        }
        return bitmap;
    }

    public void addBitmapToMemoryCache(String iconName, Bitmap bitmap) {
        iconCache.put(iconName, bitmap);
    }

    /**
     * After removal, the next getIconBitmap reads the file again, which picks up a file that has
     * been replaced on disk.
     */
    public void reMoveIconBitmap(String iconName) {
        iconCache.remove(iconName);
    }

    /**
     * 设备项背景：最后一张照片（路径为null时用默认图），按下时变暗
     */
    public StateListDrawable getStateListDrawable(String photoPath) {
        // A null path skips decoding, and a file that cannot be decoded also yields null from
        // decodeFile; both cases fall back to the default photo.
        Bitmap bitmap = photoPath == null ? null : BitmapFactory.decodeFile(photoPath);
        Drawable normal = bitmap == null ? getResources().getDrawable(R.drawable.default_photo_larg)
                : new BitmapDrawable(getResources(), bitmap);
        // The pressed drawable is a separate mutated copy, so the color filter below does not also
        // darken the normal drawable that shares its constant state.
        Drawable pressed = normal.getConstantState().newDrawable().mutate();
        // MULTIPLY by Color.GRAY (0xFF888888) scales each channel by 136/255, about 0.53, so a
        // white pixel becomes 0x888888.
        pressed.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        StateListDrawable drawable = new StateListDrawable();
        // Order matters: StateListDrawable uses the first state set that matches, and the empty
        // set matches every state, so adding it first would hide the pressed image.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * 关闭SOCKET
     */
    public void closeSocket() {
        Logger.logDebug("O2obApplication", "closeSocketClientHandler");
        // Clears both references, so a second call finds socketHandler null and only logs.
        if (socketHandler != null) {
            socketHandler.close();
            socketHandler = null;
            mSocketClientHandler = null;
        }
    }

    public void setupSocket(Context ctx, String resourcename, Handler handler) {
        // Closes any previous handler first, so at most one handler is held at a time and the
        // static copy never points at a closed one.
        this.closeSocket();
        Logger.logDebug("O2obApplication", "setupSocketClientHandler");
        socketHandler = new SocketClientHandler(ctx);
        socketHandler.setResourceName(resourcename);
        socketHandler.setHandler(handler);
        mSocketClientHandler = socketHandler;
    }

    public SocketClientHandler getSocketHandler() {
        return socketHandler;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Fresco's in-memory image caches when the system reports low memory.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
