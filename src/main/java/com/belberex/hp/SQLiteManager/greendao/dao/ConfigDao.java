/*
 * Maps the Config entity to the CONFIG table of eleven columns: the integer _id key and ten text
 * columns for the stored account settings. DatabaseHelper calls createTable and dropTable when the
 * database is made or upgraded. The greenDAO base class calls bindValues to write a row, readKey
 * and readEntity to turn a cursor row into an object, and updateKeyAfterInsert to give the new row
 * id back to the entity. A column's position is the same in the Properties ordinals, the CREATE
 * TABLE order, the bind indexes and the cursor offsets, so a new column must take one index in all
 * four.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.Config;

/**
 * DAO for table "CONFIG". Stored login settings (one row): the active, main and third-party accounts.
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 */
public class ConfigDao extends AbstractDao<Config, Long> {

    public static final String TABLENAME = "CONFIG";

    /**
     * Properties of entity Config.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are 0-based and equal each column's cursor offset; only Id is the primary key,
         * mapped to the column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ShowUser = new Property(1, String.class, "showUser", false, "SHOW_USER");
        public final static Property UserNickName = new Property(2, String.class, "userNickName", false, "USER_NICK_NAME");
        public final static Property ActiveUser = new Property(3, String.class, "activeUser", false, "ACTIVE_USER");
        public final static Property ActiveUserPsd = new Property(4, String.class, "activeUserPsd", false, "ACTIVE_USER_PSD");
        public final static Property ActiveUsertype = new Property(5, String.class, "activeUsertype", false, "ACTIVE_USERTYPE");
        public final static Property MainUser = new Property(6, String.class, "mainUser", false, "MAIN_USER");
        public final static Property MainUserPsd = new Property(7, String.class, "mainUserPsd", false, "MAIN_USER_PSD");
        public final static Property ThirdPartyUser = new Property(8, String.class, "thirdPartyUser", false, "THIRD_PARTY_USER");
        public final static Property ThirdPartyUserPsd = new Property(9, String.class, "thirdPartyUserPsd", false, "THIRD_PARTY_USER_PSD");
        public final static Property ThirdPartyUsertype = new Property(10, String.class, "thirdPartyUsertype", false, "THIRD_PARTY_USERTYPE");
    };

    public ConfigDao(DaoConfig config) {
        super(config);
    }

    public ConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // onCreate passes false, so creating the table on a database that already has it fails;
        // true makes the call skip an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, so SQLite treats it as the row id and assigns one
        // when a row is inserted with a NULL id.
        db.execSQL("CREATE TABLE " + constraint + "\"CONFIG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SHOW_USER\" TEXT," + // 1: showUser
                "\"USER_NICK_NAME\" TEXT," + // 2: userNickName
                "\"ACTIVE_USER\" TEXT," + // 3: activeUser
                "\"ACTIVE_USER_PSD\" TEXT," + // 4: activeUserPsd
                "\"ACTIVE_USERTYPE\" TEXT," + // 5: activeUsertype
                "\"MAIN_USER\" TEXT," + // 6: mainUser
                "\"MAIN_USER_PSD\" TEXT," + // 7: mainUserPsd
                "\"THIRD_PARTY_USER\" TEXT," + // 8: thirdPartyUser
                "\"THIRD_PARTY_USER_PSD\" TEXT," + // 9: thirdPartyUserPsd
                "\"THIRD_PARTY_USERTYPE\" TEXT);"); // 10: thirdPartyUsertype
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws an SQLException; the
        // upgrade path passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONFIG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Config entity) {
        // The base class reuses this statement, so old bindings are cleared first. A null field
        // below is then left unbound and stored as NULL rather than keeping the previous entity's
        // value.
        stmt.clearBindings();

        // Bind indexes are 1-based, one more than the property ordinal: Id (ordinal 0) binds at 1,
        // ThirdPartyUsertype (ordinal 10) at 11.
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite picks a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String showUser = entity.getShowUser();
        if (showUser != null) {
            stmt.bindString(2, showUser);
        }

        String userNickName = entity.getUserNickName();
        if (userNickName != null) {
            stmt.bindString(3, userNickName);
        }

        String activeUser = entity.getActiveUser();
        if (activeUser != null) {
            stmt.bindString(4, activeUser);
        }

        String activeUserPsd = entity.getActiveUserPsd();
        if (activeUserPsd != null) {
            stmt.bindString(5, activeUserPsd);
        }

        String activeUsertype = entity.getActiveUsertype();
        if (activeUsertype != null) {
            stmt.bindString(6, activeUsertype);
        }

        String mainUser = entity.getMainUser();
        if (mainUser != null) {
            stmt.bindString(7, mainUser);
        }

        String mainUserPsd = entity.getMainUserPsd();
        if (mainUserPsd != null) {
            stmt.bindString(8, mainUserPsd);
        }

        String thirdPartyUser = entity.getThirdPartyUser();
        if (thirdPartyUser != null) {
            stmt.bindString(9, thirdPartyUser);
        }

        String thirdPartyUserPsd = entity.getThirdPartyUserPsd();
        if (thirdPartyUserPsd != null) {
            stmt.bindString(10, thirdPartyUserPsd);
        }

        String thirdPartyUsertype = entity.getThirdPartyUsertype();
        if (thirdPartyUsertype != null) {
            stmt.bindString(11, thirdPartyUsertype);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key column at offset, which is 0 for a plain query; the base class uses the
        // key to match the row with an entity already held in the identity scope.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Config readEntity(Cursor cursor, int offset) {
        // isNull is checked first so that a NULL _id becomes a null Long and not 0. The arguments
        // follow the constructor's parameter order, which must match the ordinals.
        Config entity = new Config( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // showUser
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userNickName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // activeUser
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // activeUserPsd
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // activeUsertype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mainUser
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mainUserPsd
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // thirdPartyUser
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // thirdPartyUserPsd
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // thirdPartyUsertype
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Config entity, int offset) {
        // Refills an existing object in place, as when an entity is refreshed from the database;
        // every field is overwritten, with null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShowUser(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setActiveUser(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setActiveUserPsd(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setActiveUsertype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMainUser(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMainUserPsd(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setThirdPartyUser(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setThirdPartyUserPsd(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setThirdPartyUsertype(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Config entity, long rowId) {
        // rowId is the id SQLite gave the new row; writing it back lets later update or delete
        // calls on the same object find that row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Config entity) {
        // A null entity gives a null key instead of throwing; an entity whose id is still null
        // also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // True, because Config is changed in place by readEntity(cursor, entity, offset) and
        // updateKeyAfterInsert.
        return true;
    }

}
