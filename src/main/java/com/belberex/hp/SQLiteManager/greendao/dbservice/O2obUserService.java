/*
 * Keeps O2obUser rows in O2OB_USER through a lazily created singleton over the session's
 * O2obUserDao. Users are found by key or by USERNAME and written with insertOrReplace. They are
 * deleted by key, by entity, or by username with raw SQL.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.O2obUserDao;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;

import java.util.List;

public class O2obUserService {

    private static final String TAG = O2obUserService.class.getSimpleName();
    private static O2obUserService instance;
    private static Context appContext;
    private DaoSession mDaoSession;
    private O2obUserDao o2obUserDao;

    private O2obUserService() {
    }

    public static O2obUserService getInstance() {
        if (instance == null) {
            instance = new O2obUserService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.o2obUserDao = instance.mDaoSession.getO2obUserDao();
        }
        return instance;
    }

    /**
     * 加载O2obUser
     *
     * @param key
     * @return
     */
    public O2obUser loadO2obUser(long key) {
        return o2obUserDao.load(key);
    }

    /**
     * 按用户名获取o2obuser
     * @param username
     * @return
     */
    public O2obUser getO2obUser(String username) {
        List<O2obUser> list = o2obUserDao.queryRaw("where USERNAME=? ", username);
        O2obUser o2obUser = null;
        // Only the first row with that username is returned; the result is null when there is
        // none.
        if (list.size() > 0) {
            o2obUser = list.get(0);
        }
        return o2obUser;
    }


    /**
     * 更新o2obUser
     * @param o2obUser
     */
    public void updateO2obUser(O2obUser o2obUser) {
        // This is the same insertOrReplace as saveO2obUser, so an entity without a key is inserted
        // as a new row.
        o2obUserDao.insertOrReplace(o2obUser);
    }

    /**
     * 保存o2obuser
     * @param o2obUser
     */
    public long saveO2obUser(O2obUser o2obUser) {
        return o2obUserDao.insertOrReplace(o2obUser);
    }

    /**
     * 删除o2obUser
     *
     * @param key
     */
    public void deleteO2obUser(long key) {
        o2obUserDao.deleteByKey(key);
        Log.i(TAG, "delete");
    }

    /**
     * 删除O2obUser
     *
     * @param username
     */
    public void deleteO2obUser(String username) {
        String sql = "DELETE FROM O2OB_USER where USERNAME=?";
        // Runs the delete directly on the session's database rather than through the DAO, removing
        // every row with that username in one statement; instance is this same singleton.
        instance.mDaoSession.getDatabase().execSQL(sql, new String[]{username});
    }

    /**
     * 删除o2obUser
     *
     * @param entity
     */
    public void deleteO2obUser(O2obUser entity) {
        o2obUserDao.delete(entity);
    }
}
