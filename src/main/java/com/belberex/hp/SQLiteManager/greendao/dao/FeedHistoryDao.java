/*
 * Maps FeedHistory objects to rows of a five-column SQLite table through greenDAO's AbstractDao,
 * keyed by a Long row id. createTable and dropTable manage the schema. bindValues turns an entity
 * into statement parameters for writes, and the two readEntity methods turn a cursor row back into
 * an entity. Column order in Properties, the CREATE TABLE text, the bind indices and the cursor
 * offsets are all positional and must agree. After an insert, updateKeyAfterInsert copies the new
 * row id into the entity so later updates and deletes can find it through getKey.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.FeedHistory;

/**
 * DAO for table "FEED_HISTORY". Feeding history, one row per device and day.
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 */
public class FeedHistoryDao extends AbstractDao<FeedHistory, Long> {

    public static final String TABLENAME = "FEED_HISTORY";

    /**
     * Properties of entity FeedHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in createTable. For example, Count at ordinal
         * 4 is bound at index 5 and read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property Date = new Property(2, String.class, "date", false, "DATE");
        public final static Property Value = new Property(3, Integer.class, "value", false, "VALUE");
        public final static Property Count = new Property(4, Integer.class, "count", false, "COUNT");
    };

    public FeedHistoryDao(DaoConfig config) {
        super(config);
    }

    public FeedHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY makes the column an alias of SQLite's rowid, so a row inserted
        // with a null id gets the next rowid automatically; no other column has a constraint, so
        // all four data columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FEED_HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEVICE_ID\" TEXT," + // 1: deviceId
                "\"DATE\" TEXT," + // 2: date
                "\"VALUE\" INTEGER," + // 3: value
                "\"COUNT\" INTEGER);"); // 4: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; without it, dropping a table that was
        // never created throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FEED_HISTORY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FeedHistory entity) {
        // Clearing first resets every parameter to NULL, so a null field skipped below is written
        // as NULL rather than keeping a value bound for an earlier entity on this reused
        // statement.
        stmt.clearBindings();

        // SQLiteStatement indices are 1-based, so the property at ordinal n is bound at index n +
        // 1.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        Integer value = entity.getValue();
        if (value != null) {
            stmt.bindLong(4, value);
        }

        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(5, count);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the start of this entity's columns; offset is non-zero when
        // these columns follow others in a joined query, e.g. offset 3 puts the id at column 3 and
        // count at column 7.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public FeedHistory readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first because getLong and getInt cannot return null;
        // this keeps a NULL cell distinct from 0 in the entity.
        FeedHistory entity = new FeedHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // count
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FeedHistory entity, int offset) {
        // Overwrites all five fields of an existing instance in place, using the same offsets as
        // the constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FeedHistory entity, long rowId) {
        // rowId is the row id reported for the insert, either SQLite's new rowid or the id that
        // was bound.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(FeedHistory entity) {
        // Returns null both for a null entity and for one that has no id yet because it was never
        // inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the library reload an already loaded entity in place through the
        // three-argument readEntity.
        return true;
    }

}
