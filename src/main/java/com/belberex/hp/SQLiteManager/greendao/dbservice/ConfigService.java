/*
 * Keeps the app's single config record in the greenDAO database behind a lazily created singleton.
 * getInstance builds the instance once and takes the application's DaoSession and its ConfigDao.
 * getConfig reads the first stored row, and updateConfig writes a row back.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.ConfigDao;
import com.belberex.hp.SQLiteManager.greendao.model.Config;

import java.util.List;

public class ConfigService {

    private final static String TAG = ConfigService.class.getSimpleName();
    private static ConfigService instance;
    private static Context appContext;
    private DaoSession mDaoSession;
    private ConfigDao configDao;

    private ConfigService() {
    }

    public static ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.configDao = instance.mDaoSession.getConfigDao();
        }
        return instance;
    }

    /**
     * 获取config
     * @return
     */
    public Config getConfig(){
        Config mConfig;
        List<Config> mResultList = configDao.loadAll();
        // Only the first row is used. With an empty table a new Config is returned, and it is not
        // stored until it is passed to updateConfig.
        if(mResultList.size() > 0) {
            mConfig = mResultList.get(0);
        }else {
            mConfig = new Config();
        }
        return mConfig;
    }

    public void updateConfig(Config config){
        // insertOrReplace inserts when the key is new and overwrites the row with the same key
        // otherwise.
        configDao.insertOrReplace(config);
    }
}
