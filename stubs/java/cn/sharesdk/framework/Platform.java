// Stand-in for Mob ShareSDK 2.x (cn.sharesdk.framework.Platform): one share platform and its share parameters.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * A share platform. With no platform client or server here, share() checks what it was given and
 * reports the result to the listener on the main thread: onComplete with the share's fields when
 * there is something to share, onError otherwise. An image given by address (setImageUrl) is
 * fetched as the platform's server would, for up to 5 s (an upload may still be on its way); the
 * share fails when it cannot be had.
 */
public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int ACTION_SHARE = 9;

    /** The app context the platform was created with (ShareSDK.initSDK's). */
    protected final Context context;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams params) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String problem = check(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        PlatformActionListener l = listener;
                        if (l == null) {
                            return;
                        }
                        if (problem != null) {
                            l.onError(Platform.this, ACTION_SHARE, new Throwable(getName() + ": " + problem));
                        } else {
                            l.onComplete(Platform.this, ACTION_SHARE, params.toMap());
                        }
                    }
                });
            }
        }, "ShareSDK-" + getName()).start();
    }

    /** Why the share cannot go out, or null when it can. */
    private String check(ShareParams params) {
        if (params == null) {
            return "no share params";
        }
        boolean hasRemote = params.imageUrl != null && params.imageUrl.length() > 0;
        if (hasRemote && !fetch(params.imageUrl)) {
            return "image url not reachable: " + params.imageUrl;
        }
        if (params.shareType == SHARE_IMAGE || params.imagePath != null) {
            boolean hasLocal = params.imagePath != null && new File(params.imagePath).isFile();
            if (!hasLocal && !hasRemote) {
                return "image not found: " + params.imagePath;
            }
        } else if (params.text == null || params.text.length() == 0) {
            return "nothing to share";
        }
        return null;
    }

    /** True when the address answers 200 with a body within 5 s (tried every 100 ms). */
    private static boolean fetch(String url) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    try {
                        if (in.read() >= 0) {
                            return true;
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // not there (yet)
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static class ShareParams {
        String title;
        String titleUrl;
        String text;
        String imagePath;
        String imageUrl;
        String site;
        String siteUrl;
        int shareType = 0;

        public void setTitle(String title) { this.title = title; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setText(String text) { this.text = text; }
        public void setImagePath(String imagePath) { this.imagePath = imagePath; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setSite(String site) { this.site = site; }
        public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }
        public void setShareType(int shareType) { this.shareType = shareType; }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> map = new HashMap<String, Object>();
            put(map, "title", title);
            put(map, "titleUrl", titleUrl);
            put(map, "text", text);
            put(map, "imagePath", imagePath);
            put(map, "imageUrl", imageUrl);
            put(map, "site", site);
            put(map, "siteUrl", siteUrl);
            map.put("shareType", shareType);
            return map;
        }

        private static void put(HashMap<String, Object> map, String key, String value) {
            if (value != null) {
                map.put(key, value);
            }
        }
    }
}
