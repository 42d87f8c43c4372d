package com.belberex.hp.SQLiteManager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;

import com.belberex.hp.SQLiteManager.greendao.dao.ConfigDao;
import com.belberex.hp.SQLiteManager.greendao.dao.DeviceDao;
import com.belberex.hp.SQLiteManager.greendao.dao.MessageDao;
import com.belberex.hp.SQLiteManager.greendao.dao.O2obUserDao;
import com.belberex.hp.SQLiteManager.greendao.dao.FeedHistoryDao;
import com.belberex.hp.SQLiteManager.greendao.dao.PuplanDao;

/**
 * Master of the app database "o2ob_db" (greenDAO's DaoMaster under the name the app uses): knows
 * the schema version and the six tables, and opens {@link DaoSession}s on one SQLiteDatabase.
 */
public class DatabaseHelper extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ConfigDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        O2obUserDao.createTable(db, ifNotExists);
        FeedHistoryDao.createTable(db, ifNotExists);
        PuplanDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ConfigDao.dropTable(db, ifExists);
        DeviceDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        O2obUserDao.dropTable(db, ifExists);
        FeedHistoryDao.dropTable(db, ifExists);
        PuplanDao.dropTable(db, ifExists);
    }

    /** Opens the database at {@link #SCHEMA_VERSION} and creates the tables of a new one. */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade and creates them again: stored data is not migrated. */
    public static class DatabaseOpenHelper extends OpenHelper {
        public DatabaseOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DatabaseHelper(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ConfigDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(O2obUserDao.class);
        registerDaoClass(FeedHistoryDao.class);
        registerDaoClass(PuplanDao.class);
    }

    /**
     * A session whose identity scope is {@link IdentityScopeType#Session}: one object per row, which
     * callers that compare loaded entities by reference rely on.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
