/*
 * Runs at startup with the Application. It stores the context, gives it and the window's display
 * metrics to Configuration, and then restores the remembered user as the current one.
 */
package com.belberex.hp.core;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.util.O2obCacheManager;

/**
 * 应用启动时的初始化：全局 Context、屏幕信息，以及记住的账号（CONFIG 的 active user）作为当前用户。
 */
public class AppInitializer {

    public static Context appContext;

    public static void init(Application app) {
        appContext = app;
        Configuration.initContext(app);
        Configuration.initDisplayMetrics((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // 记住的账号：CONFIG 中的 active user 在 O2OB_USER 表里的记录
        String activeUser = O2obCacheManager.getConfigUser().getActiveUser();
        // Nothing is restored when the active user is null or empty, or has no O2OB_USER row. In
        // that case Configuration's current user is left unchanged.
        if (activeUser != null && activeUser.length() > 0) {
            O2obUser user = O2obUserService.getInstance().getO2obUser(activeUser);
            if (user != null) {
                Configuration.setO2obUser(user);
            }
        }
    }
}
