// Stand-in for Mob ShareSDK 2.x (cn.sharesdk.framework.ShareSDK): SDK set-up and the platform registry.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {

    private static Context appContext;
    private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();

    public static synchronized void initSDK(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Every platform this build knows, each created once. */
    public static synchronized Platform[] getPlatformList() {
        String[] names = {SinaWeibo.NAME, QQ.NAME, QZone.NAME, Wechat.NAME, WechatMoments.NAME,
                Facebook.NAME, Twitter.NAME, WhatsApp.NAME};
        Platform[] list = new Platform[names.length];
        for (int i = 0; i < names.length; i++) {
            list[i] = getPlatform(names[i]);
        }
        return list;
    }

    /** The platform of that name, or null for a name no platform has. */
    public static synchronized Platform getPlatform(String name) {
        if (name == null) {
            return null;
        }
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = create(name);
            if (platform != null) {
                platforms.put(name, platform);
            }
        }
        return platform;
    }

    private static Platform create(String name) {
        if (SinaWeibo.NAME.equals(name)) return new SinaWeibo(appContext);
        if (QQ.NAME.equals(name)) return new QQ(appContext);
        if (QZone.NAME.equals(name)) return new QZone(appContext);
        if (Wechat.NAME.equals(name)) return new Wechat(appContext);
        if (WechatMoments.NAME.equals(name)) return new WechatMoments(appContext);
        if (Facebook.NAME.equals(name)) return new Facebook(appContext);
        if (Twitter.NAME.equals(name)) return new Twitter(appContext);
        if (WhatsApp.NAME.equals(name)) return new WhatsApp(appContext);
        return null;
    }
}
