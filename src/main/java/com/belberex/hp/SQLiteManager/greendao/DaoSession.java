/*
 * Builds the six table DAOs for one database connection, all with one identity-scope choice, and
 * hands them out through getters. The constructor takes the per-class DaoConfig templates from
 * DatabaseHelper and copies each one. It gives each copy the requested scope, builds the DAO on
 * that copy and registers the DAO under its entity class. clear() later empties those same scopes.
 */
package com.belberex.hp.SQLiteManager.greendao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.Message;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.SQLiteManager.greendao.model.FeedHistory;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;

import com.belberex.hp.SQLiteManager.greendao.dao.ConfigDao;
import com.belberex.hp.SQLiteManager.greendao.dao.DeviceDao;
import com.belberex.hp.SQLiteManager.greendao.dao.MessageDao;
import com.belberex.hp.SQLiteManager.greendao.dao.O2obUserDao;
import com.belberex.hp.SQLiteManager.greendao.dao.FeedHistoryDao;
import com.belberex.hp.SQLiteManager.greendao.dao.PuplanDao;

/**
 * One session of the app database (made by {@link com.belberex.hp.SQLiteManager.DatabaseHelper#newSession()}):
 * holds one DAO per table. With {@link IdentityScopeType#Session} every row is one Java object for
 * the life of the session, so lists loaded twice hold the same instances.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the templates; each holds this session's identity scope, which clear()
     * reaches through them.
     */
    private final DaoConfig configDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig o2obUserDaoConfig;
    private final DaoConfig feedHistoryDaoConfig;
    private final DaoConfig puplanDaoConfig;

    private final ConfigDao configDao;
    private final DeviceDao deviceDao;
    private final MessageDao messageDao;
    private final O2obUserDao o2obUserDao;
    private final FeedHistoryDao feedHistoryDao;
    private final PuplanDao puplanDao;

    /**
     * daoConfigMap must hold an entry for each of the six DAO classes, as DatabaseHelper registers
     * them; a missing entry makes get() return null and the clone() call throw.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The template is cloned so that the scope set next belongs to this session alone; setting
        // it on the shared template would let two sessions share cached objects.
        configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
        configDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        o2obUserDaoConfig = daoConfigMap.get(O2obUserDao.class).clone();
        o2obUserDaoConfig.initIdentityScope(type);

        feedHistoryDaoConfig = daoConfigMap.get(FeedHistoryDao.class).clone();
        feedHistoryDaoConfig.initIdentityScope(type);

        puplanDaoConfig = daoConfigMap.get(PuplanDao.class).clone();
        puplanDaoConfig.initIdentityScope(type);

        // Each DAO is built on the config prepared above and on this session, so it caches
        // entities in this session's scope.
        configDao = new ConfigDao(configDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        o2obUserDao = new O2obUserDao(o2obUserDaoConfig, this);
        feedHistoryDao = new FeedHistoryDao(feedHistoryDaoConfig, this);
        puplanDao = new PuplanDao(puplanDaoConfig, this);

        // Mapping each entity class to its DAO lets the base session's generic calls, such as
        // insert(entity) or load(Class, key), pick the DAO from the object's class.
        registerDao(Config.class, configDao);
        registerDao(Device.class, deviceDao);
        registerDao(Message.class, messageDao);
        registerDao(O2obUser.class, o2obUserDao);
        registerDao(FeedHistory.class, feedHistoryDao);
        registerDao(Puplan.class, puplanDao);
    }

    /** Empties the identity scope of every DAO (the cached entities). */
    public void clear() {
        // After this, the next load of a row builds a fresh object, so entities handed out earlier
        // stop being the shared instance for that row.
        configDaoConfig.getIdentityScope().clear();
        deviceDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        o2obUserDaoConfig.getIdentityScope().clear();
        feedHistoryDaoConfig.getIdentityScope().clear();
        puplanDaoConfig.getIdentityScope().clear();
    }

    public ConfigDao getConfigDao() {
        return configDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public O2obUserDao getO2obUserDao() {
        return o2obUserDao;
    }

    public FeedHistoryDao getFeedHistoryDao() {
        return feedHistoryDao;
    }

    public PuplanDao getPuplanDao() {
        return puplanDao;
    }

}
