/*
 * Keeps Puplan rows in a nine-column SQLite table through greenDAO's AbstractDao, with a Long row
 * id as key. Two fields, isDetail and isEdit, are nullable Booleans stored in INTEGER columns:
 * they are written as 1 or 0 and read back as "not zero". isOpened is an Integer and keeps
 * whatever number it holds. bindValues, both readEntity methods, Properties and createTable all
 * address columns by the same position, so they must change together. The constructor takes every
 * column, so nothing is set after construction.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;

/**
 * DAO for table "PUPLAN". Feeding plans of the devices (PU_ID = device id).
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 */
public class PuplanDao extends AbstractDao<Puplan, Long> {

    public static final String TABLENAME = "PUPLAN";

    /**
     * Properties of entity Puplan.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PuId = new Property(1, String.class, "puId", false, "PU_ID");
        public final static Property PlanId = new Property(2, String.class, "planId", false, "PLAN_ID");
        /**
         * IsDetail is a Boolean property over an INTEGER column, so queries on it compare against
         * the stored 1 or 0.
         */
        public final static Property IsDetail = new Property(3, Boolean.class, "isDetail", false, "IS_DETAIL");
        public final static Property Time = new Property(4, String.class, "time", false, "TIME");
        /**
         * IsOpened is an Integer, not a Boolean, so values other than 0 and 1 survive a round trip
         * unchanged.
         */
        public final static Property IsOpened = new Property(5, Integer.class, "isOpened", false, "IS_OPENED");
        public final static Property IsEdit = new Property(6, Boolean.class, "isEdit", false, "IS_EDIT");
        public final static Property FeedAmount = new Property(7, Integer.class, "feedAmount", false, "FEED_AMOUNT");
        public final static Property DeviceIdentifer = new Property(8, Integer.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
    };

    public PuplanDao(DaoConfig config) {
        super(config);
    }

    public PuplanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is included only when asked for; without it, creating an existing table
        // fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" aliases the rowid, while IS_DETAIL and IS_EDIT are plain INTEGER columns holding
        // 1, 0 or NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PUPLAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PU_ID\" TEXT," + // 1: puId
                "\"PLAN_ID\" TEXT," + // 2: planId
                "\"IS_DETAIL\" INTEGER," + // 3: isDetail
                "\"TIME\" TEXT," + // 4: time
                "\"IS_OPENED\" INTEGER," + // 5: isOpened
                "\"IS_EDIT\" INTEGER," + // 6: isEdit
                "\"FEED_AMOUNT\" INTEGER," + // 7: feedAmount
                "\"DEVICE_IDENTIFER\" INTEGER);"); // 8: deviceIdentifer
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS keeps the drop from failing on a database that never had this table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUPLAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Puplan entity) {
        // All nine parameters are NULL after this, so any null field skipped below is stored as
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String puId = entity.getPuId();
        if (puId != null) {
            stmt.bindString(2, puId);
        }

        String planId = entity.getPlanId();
        if (planId != null) {
            stmt.bindString(3, planId);
        }

        Boolean isDetail = entity.getIsDetail();
        if (isDetail != null) {
            // The Boolean is unboxed only after the null check, so a null isDetail is stored as
            // NULL instead of throwing; true becomes 1 and false 0.
            stmt.bindLong(4, isDetail ? 1L: 0L);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(5, time);
        }

        Integer isOpened = entity.getIsOpened();
        if (isOpened != null) {
            // Unlike the two Boolean flags, isOpened is stored as its number, so 2 stays 2.
            stmt.bindLong(6, isOpened);
        }

        Boolean isEdit = entity.getIsEdit();
        if (isEdit != null) {
            stmt.bindLong(7, isEdit ? 1L: 0L);
        }

        Integer feedAmount = entity.getFeedAmount();
        if (feedAmount != null) {
            stmt.bindLong(8, feedAmount);
        }

        Integer deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            stmt.bindLong(9, deviceIdentifer);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start; with offset 0 the key is column 0 and
        // deviceIdentifer is column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Puplan readEntity(Cursor cursor, int offset) {
        // isNull is checked for each column first. For the two flags, getShort(...) != 0 then maps
        // 0 to false and any other number, such as 1 or 5, to true.
        Puplan entity = new Puplan( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // puId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // planId
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isDetail
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // time
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // isOpened
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isEdit
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // feedAmount
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // deviceIdentifer
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Puplan entity, int offset) {
        // Applies the same decoding as the constructor path, through setters on an existing
        // instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPuId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPlanId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsDetail(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsOpened(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIsEdit(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setFeedAmount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDeviceIdentifer(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Puplan entity, long rowId) {
        // After the insert, the reported row id is copied into the entity and returned as its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Puplan entity) {
        // Null entities and entities never inserted both report a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the library refresh a loaded Puplan in place.
        return true;
    }

}
