/*
 * Static helpers with no common flow: an app version lookup, IPv4 formatting of a packed int, a
 * foreground check, the Wi-Fi DHCP server address, keyboard hiding, a JSON Wi-Fi config string,
 * icon padding for older API levels, a cached logo bitmap, stack trace capture, animations, locale
 * checks and random ints. Only a few methods call one another: getGatewayIp formats through
 * intToIp, setDrawablePaddingRes delegates to setDrawablePadding, and both padding paths compare
 * against getSdkVersion. The only shared state is bitmapCache.
 */
package com.belberex.hp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.util.security.AlgorithmMD5;
import com.belberex.hp.util.view.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 *
 * 工具类
 *
 */
public class AppUtils {
    /**
     * Held softly so the garbage collector may free the logo under memory pressure; getLogoBitmap
     * rebuilds it when that happens.
     */
    private static SoftReference<Bitmap> bitmapCache;

    /**
     * Reads versionCode from the PackageManager info for the caller's own package, with flags 0.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi_verCode = null;
        try {
            pi_verCode = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.logThrowable("O2obUtil", e);
        }
        return pi_verCode.versionCode;
    }

    public static String getVersionName(Activity context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi_verCode = null;
        try {
            pi_verCode = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.logThrowable("O2obUtil", e);
        }
        return pi_verCode.versionName;
    }

    public static String intToIp(int infMask) {
        StringBuilder maskBuilder = new StringBuilder();
        int addr[] = new int[4];
        addr[0] = infMask & 0xFF;
        addr[1] = (infMask >> 8) & 0xFF;
        addr[2] = (infMask >> 16) & 0xFF;
        addr[3] = (infMask >> 24) & 0xFF;
        maskBuilder.append(addr[0])
                .append(".")
                .append(addr[1])
                .append(".")
                .append(addr[2])
                .append(".").append(addr[3]);
        return maskBuilder.toString();
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for only the topmost task. The method returns true only when that task's top
        // activity belongs to this package, and false for a null or empty list.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            Logger.logInfo("O2obUtil", "topActivity:" + topActivity.flattenToString());
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static String getGatewayIp(Context context) {
        WifiManager my_wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo myDhcpInfo = my_wifiManager.getDhcpInfo();
        // Reads DhcpInfo.serverAddress and formats it in dotted form.
        return intToIp(myDhcpInfo.serverAddress);
    }

    /**
     * 获取默认系统图标资源
     *
     * @return List<String>
     */
    public static List<String> getDefaultIconNames() {
        List<String> list = new ArrayList<>();
        list.add("default_device_icon");
        return list;
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Context ctx) {
        try {
            // A context that is not an Activity throws ClassCastException here, which the catch
            // below logs. A window with no decor view yet gives null, and then nothing is hidden.
            View view = ((Activity) ctx).getWindow().peekDecorView();
            if (view != null && view.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) ctx
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.logThrowable("O2obUtil", e);
        }
    }

    /**
     * 封装需要的wifi信息
     */
    public static String buildWifiConfig(String user) {
        // The digest must be at least 6 characters long for substring to work, and user must be
        // non-null. A digest ending in "ab12cd" gives the tag "YIXIN_ab12cd".
        String uid = AlgorithmMD5.encode(user);
        int index = uid.length();
        String tag = "YIXIN_" + uid.substring(index - 6, index).toLowerCase();
        // DEVICE_USER is lower-cased, while the tag is built from the digest of the user string as
        // given. If a put fails, the error is logged and the partly filled JSON is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("WIFI_AP_TAG", tag);
            json.put("PRODUCT_ENTRY_KEY", "");
            json.put("SECURITY_TYPE", 0);
            json.put("DEVICE_USER", user.toLowerCase());
        } catch (Exception e) {
            Logger.logThrowable("O2obUtil", e);
        }
        return json.toString();
    }

    /**
     * 获取android系统的版本号
     */
    public static int getSdkVersion() {
        // 6.0 curr sdk is 23
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 不支持关联图片icon的属性setDrawablePadding 兼容低版本手机
     *
     * @param drawable      目标ICON
     * @param drawablePadding 间距px
     * @param api           指定兼容版本
     */
    public static void setDrawablePadding(View textView, Drawable drawable, int drawablePadding, int api) {
        // Padding is applied only when the running SDK is below api. A 24 px icon with
        // drawablePadding 8 gives a left padding of 32. Top, right and bottom are set to 0, which
        // replaces any padding the view had.
        if (getSdkVersion() < api) {
            int iconWidth = drawable.getIntrinsicWidth();
            int padding = iconWidth + drawablePadding;
            // Written at error level, but Logger.logError still prints only when debug logging is
            // enabled.
            Logger.logError("supportLowApi", "drawable-padding>>" + padding);
            textView.setPadding(padding, 0, 0, 0);
        }
    }

    public static void setDrawablePaddingRes(View textView, int drawableId, int drawablePadding, int api) {
        Resources res = O2obApplication.getInstance().getResources();
        // Loads from the application's resources, so the drawable does not depend on the caller's
        // context or theme.
        Drawable drawable = res.getDrawable(drawableId);
        setDrawablePadding(textView, drawable, drawablePadding, api);
    }

    public static void setDrawablePaddingAll(View textViews[], int drawableId, int drawablePadding, int api) {
        // Loads the drawable once, and only when padding will be applied, then gives every view in
        // the array the same left padding.
        if (getSdkVersion() < api) {
            Resources res = O2obApplication.getInstance().getResources();
            Drawable drawable = res.getDrawable(drawableId);
            int iconWidth = drawable.getIntrinsicWidth();
            int padding = iconWidth + drawablePadding;

            for (int i = 0; i < textViews.length; i++) {
                textViews[i].setPadding(padding, 0, 0, 0);
            }
        }
    }

    /**
     * 获取logo位图
     *
     * @return bitmap
     */
    public static Bitmap getLogoBitmap() {
        // Rebuilds the bitmap from the application context when it was never built or the soft
        // reference was cleared.
        if (bitmapCache == null || bitmapCache.get() == null) {
            Bitmap bitmap = BitmapHelper.drawable2Bitmap(ContextCompat.getDrawable(AppInitializer.appContext, R.drawable.room_video_small_logo));
            bitmapCache = new SoftReference<>(bitmap);
        }
        return bitmapCache.get();
    }

    public static String stackTraceToString(Exception e) {
        // Prints the trace into an in-memory buffer; toString decodes it with the platform default
        // charset.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(output);
        e.printStackTrace(p);
        return output.toString();
    }

    /**
     * 360度旋转动画
     *
     * @return rotate
     */
    public static Animation createRotateAnimation() {
        // Pivots on the view's own centre (0.5 of its width and height). It makes one full turn
        // per 1000 ms at a constant speed and repeats until the animation is cleared or replaced.
        Animation rotate = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setStartTime(Animation.START_ON_FIRST_FRAME);
        return rotate;
    }

    /**
     * set slide enter and exit effection animation
     *
     * @param act     当前activity
     * @param view    UI视觉
     * @param up      if slide in false:hide to bottom
     * @param confirm 回调
     */
    public static void animateSlideIn(Activity act, ImageView view, boolean up, final ConfirmCallback confirm) {
        Animation mHiddenAction;
        // up picks the push_up animation, and false picks push_up_t.
        if (up)
            mHiddenAction = AnimationUtils.loadAnimation(act, R.anim.push_up);
        else
            mHiddenAction = AnimationUtils.loadAnimation(act, R.anim.push_up_t);

        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs the callback 100 ms after the animation ends, on the looper of the thread
                // that delivers onAnimationEnd. confirm must be non-null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirm.onConfirm();
                    }
                }, 100);
            }
        });
        view.startAnimation(mHiddenAction);
    }

    /**
     * @return boolean , if true means chinese langage
     */
    public static boolean isChineseLanguage() {
        // Matches on the language code, so every Chinese locale, whatever its country, counts.
        return O2obApplication.getInstance().getResources().getConfiguration().locale.getLanguage().endsWith("zh") ? true : false;
    }

    /**
     * @return boolean
     */
    public static boolean isUkLocale() {
        // Country codes are compared exactly against upper-case ISO codes.
        return O2obApplication.getInstance().getResources().getConfiguration().locale.getCountry().equals("GB") ? true : false;
    }

    public static boolean isChinaLocale() {
        return O2obApplication.getInstance().getResources().getConfiguration().locale.getCountry().equals("CN") ? true : false;
    }

    public static boolean isTaiwanOrHongKong() {
        String country = O2obApplication.getInstance().getResources().getConfiguration().locale.getCountry();
        return country.equals("TW") || country.equals("HK");
    }

    public static int randomInt(int max) {
        // A new Random is made on each call. max must be positive, otherwise nextInt throws
        // IllegalArgumentException. The result lies from 0 to max - 1.
        return new Random().nextInt(max);
    }
}
