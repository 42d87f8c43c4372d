/*
 * Initializes Fresco and shows local image files through it. init has to run before any
 * SimpleDraweeView is used.
 */
package com.belberex.hp.core.setup;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * 图片框架（Fresco）的初始化与本地图片加载。
 */
public class AppSetup {

    public static void init(Context context) {
        Fresco.initialize(context);
    }

    /**
     * 图标文件会以同名覆盖，所以先从缓存中清除再显示
     */
    public static void loadImage(SimpleDraweeView view, String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        // Without this eviction, Fresco would keep showing the cached image for the same file URI.
        Fresco.getImagePipeline().evictFromCache(uri);
        view.setImageURI(uri);
    }
}
