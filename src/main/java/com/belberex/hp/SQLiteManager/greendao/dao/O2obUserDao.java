/*
 * Stores O2obUser records in a thirteen-column SQLite table through greenDAO's AbstractDao, keyed
 * by a Long row id. bindValues writes an entity's fields into a statement by 1-based position. The
 * readEntity pair rebuilds or refills an entity from a cursor row, and updateKeyAfterInsert
 * returns the rowid to the entity after an insert. LOGINED_FIRST is the single column declared NOT
 * NULL and backed by a primitive boolean, so it is always bound and read without a null check;
 * every other column may be NULL. The constructor takes the first ten columns, and loginedFirst,
 * userPass and deviceToken are set afterwards through setters.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;

/**
 * DAO for table "O2OB_USER". Users signed in on this phone.
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 * The columns after USER_BIND_INFO are appended ones, read back through setters.
 */
public class O2obUserDao extends AbstractDao<O2obUser, Long> {

    public static final String TABLENAME = "O2OB_USER";

    /**
     * Properties of entity O2obUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Usericon = new Property(4, String.class, "usericon", false, "USERICON");
        public final static Property Usertype = new Property(5, String.class, "usertype", false, "USERTYPE");
        public final static Property AuthUsertype = new Property(6, String.class, "authUsertype", false, "AUTH_USERTYPE");
        public final static Property Telephone = new Property(7, String.class, "telephone", false, "TELEPHONE");
        public final static Property UserDescription = new Property(8, String.class, "userDescription", false, "USER_DESCRIPTION");
        public final static Property UserBindInfo = new Property(9, String.class, "userBindInfo", false, "USER_BIND_INFO");
        /**
         * LoginedFirst uses boolean.class, the primitive type, so the field can never be null and
         * createTable gives it a NOT NULL column.
         */
        public final static Property LoginedFirst = new Property(10, boolean.class, "loginedFirst", false, "LOGINED_FIRST");
        public final static Property UserPass = new Property(11, String.class, "userPass", false, "USER_PASS");
        public final static Property DeviceToken = new Property(12, String.class, "deviceToken", false, "DEVICE_TOKEN");
    };

    public O2obUserDao(DaoConfig config) {
        super(config);
    }

    public O2obUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Adding IF NOT EXISTS turns repeated creation into a no-op rather than an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" as INTEGER PRIMARY KEY aliases the rowid. LOGINED_FIRST is NOT NULL, so an insert
        // that left its parameter unbound would be rejected, which is why bindValues always binds
        // it.
        db.execSQL("CREATE TABLE " + constraint + "\"O2OB_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USERNAME\" TEXT," + // 1: username
                "\"PASSWORD\" TEXT," + // 2: password
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"USERICON\" TEXT," + // 4: usericon
                "\"USERTYPE\" TEXT," + // 5: usertype
                "\"AUTH_USERTYPE\" TEXT," + // 6: authUsertype
                "\"TELEPHONE\" TEXT," + // 7: telephone
                "\"USER_DESCRIPTION\" TEXT," + // 8: userDescription
                "\"USER_BIND_INFO\" TEXT," + // 9: userBindInfo
                "\"LOGINED_FIRST\" INTEGER NOT NULL," + // 10: loginedFirst
                "\"USER_PASS\" TEXT," + // 11: userPass
                "\"DEVICE_TOKEN\" TEXT);"); // 12: deviceToken
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS is added only on request; without it, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"O2OB_USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, O2obUser entity) {
        // clearBindings resets all thirteen parameters to NULL, so each nullable field skipped
        // below is stored as NULL instead of carrying over a value bound for an earlier entity.
        stmt.clearBindings();

        // A null id is left as NULL, which makes SQLite pick a new rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        // Index 3 is Password's ordinal 2 plus one; every index below follows the same rule.
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String usericon = entity.getUsericon();
        if (usericon != null) {
            stmt.bindString(5, usericon);
        }

        String usertype = entity.getUsertype();
        if (usertype != null) {
            stmt.bindString(6, usertype);
        }

        String authUsertype = entity.getAuthUsertype();
        if (authUsertype != null) {
            stmt.bindString(7, authUsertype);
        }

        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(8, telephone);
        }

        String userDescription = entity.getUserDescription();
        if (userDescription != null) {
            stmt.bindString(9, userDescription);
        }

        String userBindInfo = entity.getUserBindInfo();
        if (userBindInfo != null) {
            stmt.bindString(10, userBindInfo);
        }

        // Bound unconditionally because the column is NOT NULL and the getter returns a primitive;
        // true is stored as 1 and false as 0.
        stmt.bindLong(11, entity.getLoginedFirst() ? 1L: 0L);

        String userPass = entity.getUserPass();
        if (userPass != null) {
            stmt.bindString(12, userPass);
        }

        String deviceToken = entity.getDeviceToken();
        if (deviceToken != null) {
            stmt.bindString(13, deviceToken);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the "_id" column at the entity's starting offset is read; with offset 2, for
        // example, the key is column 2 and deviceToken is column 14.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public O2obUser readEntity(Cursor cursor, int offset) {
        // Columns 0 to 9 pass through the constructor, and each NULL cell becomes null so that an
        // empty cell stays distinct from an empty string.
        O2obUser entity = new O2obUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // usericon
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // usertype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // authUsertype
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // telephone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // userDescription
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // userBindInfo
        );
        // No isNull check is made because the NOT NULL column always holds a number; any nonzero
        // value, not only 1, reads back as true.
        entity.setLoginedFirst(cursor.getShort(offset + 10) != 0);
        // The last two string columns are also filled by setters after construction; without them
        // the new entity would not carry their stored values.
        entity.setUserPass(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeviceToken(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, O2obUser entity, int offset) {
        // Refills every field of an existing entity in column order, including the three that the
        // constructor path sets through setters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsericon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUsertype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAuthUsertype(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTelephone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUserDescription(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserBindInfo(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLoginedFirst(cursor.getShort(offset + 10) != 0);
        entity.setUserPass(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeviceToken(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(O2obUser entity, long rowId) {
        // rowId comes from the insert; writing it back means the same object can afterwards be
        // updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(O2obUser entity) {
        // Returns null for a null entity and for one that has no id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits a loaded O2obUser to be refreshed in place through the
        // three-argument readEntity.
        return true;
    }

}
