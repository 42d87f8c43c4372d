/*
 * Persists Message objects in an eleven-column SQLite table via greenDAO's AbstractDao, with a
 * Long row id as key and every other column stored as TEXT. Writes go through bindValues, which
 * fills a reused statement by position. Reads go through readEntity, which either builds a new
 * Message from a cursor row or refills an existing one. The constructor covers only id through
 * msg_account, so the new-entity path sets the last three fields with setters afterwards. A new
 * column must be added at the same position in Properties, createTable, bindValues and both
 * readEntity methods.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.Message;

/**
 * DAO for table "MESSAGE". Push and service messages per account; msg_check is not persisted.
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 * The columns after MSG_ACCOUNT are appended ones, read back through setters.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run from 0 to 10 without gaps and follow the createTable order; Msg_type at
         * ordinal 8, for example, is bound at index 9 and read at offset + 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Msg_id = new Property(1, String.class, "msg_id", false, "MSG_ID");
        public final static Property Msg_name = new Property(2, String.class, "msg_name", false, "MSG_NAME");
        public final static Property Msg_date = new Property(3, String.class, "msg_date", false, "MSG_DATE");
        public final static Property Msg_details = new Property(4, String.class, "msg_details", false, "MSG_DETAILS");
        public final static Property Msg_full_date = new Property(5, String.class, "msg_full_date", false, "MSG_FULL_DATE");
        /**
         * Msg_read is typed String, not boolean, so query conditions on it compare text values.
         */
        public final static Property Msg_read = new Property(6, String.class, "msg_read", false, "MSG_READ");
        public final static Property Msg_account = new Property(7, String.class, "msg_account", false, "MSG_ACCOUNT");
        public final static Property Msg_type = new Property(8, String.class, "msg_type", false, "MSG_TYPE");
        public final static Property Msg_from_user = new Property(9, String.class, "msg_from_user", false, "MSG_FROM_USER");
        public final static Property Msg_sharing_user = new Property(10, String.class, "msg_sharing_user", false, "MSG_SHARING_USER");
    };

    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The optional IF NOT EXISTS lets creation be repeated without failing when the table is
        // already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only "_id" has a constraint; as INTEGER PRIMARY KEY it aliases the rowid, so a row
        // inserted without an id receives one from SQLite. MSG_TYPE, MSG_FROM_USER and
        // MSG_SHARING_USER come last, so the positions of the first eight columns are unchanged by
        // them.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MSG_ID\" TEXT," + // 1: msg_id
                "\"MSG_NAME\" TEXT," + // 2: msg_name
                "\"MSG_DATE\" TEXT," + // 3: msg_date
                "\"MSG_DETAILS\" TEXT," + // 4: msg_details
                "\"MSG_FULL_DATE\" TEXT," + // 5: msg_full_date
                "\"MSG_READ\" TEXT," + // 6: msg_read
                "\"MSG_ACCOUNT\" TEXT," + // 7: msg_account
                "\"MSG_TYPE\" TEXT," + // 8: msg_type
                "\"MSG_FROM_USER\" TEXT," + // 9: msg_from_user
                "\"MSG_SHARING_USER\" TEXT);"); // 10: msg_sharing_user
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, DROP TABLE fails on a database that lacks the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing bindings sets all eleven parameters to NULL; because each field below is bound
        // only when non-null, a null field relies on this reset instead of a value left from the
        // last entity bound to the statement.
        stmt.clearBindings();

        // A null id stays unbound, so an insert lets SQLite choose the row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindString(2, msg_id);
        }

        String msg_name = entity.getMsg_name();
        if (msg_name != null) {
            stmt.bindString(3, msg_name);
        }

        String msg_date = entity.getMsg_date();
        if (msg_date != null) {
            stmt.bindString(4, msg_date);
        }

        String msg_details = entity.getMsg_details();
        if (msg_details != null) {
            stmt.bindString(5, msg_details);
        }

        String msg_full_date = entity.getMsg_full_date();
        if (msg_full_date != null) {
            stmt.bindString(6, msg_full_date);
        }

        String msg_read = entity.getMsg_read();
        if (msg_read != null) {
            stmt.bindString(7, msg_read);
        }

        String msg_account = entity.getMsg_account();
        if (msg_account != null) {
            stmt.bindString(8, msg_account);
        }

        // The three trailing fields are bound like the rest, at indices 9 to 11; only the
        // new-entity read path treats them differently.
        String msg_type = entity.getMsg_type();
        if (msg_type != null) {
            stmt.bindString(9, msg_type);
        }

        String msg_from_user = entity.getMsg_from_user();
        if (msg_from_user != null) {
            stmt.bindString(10, msg_from_user);
        }

        String msg_sharing_user = entity.getMsg_sharing_user();
        if (msg_sharing_user != null) {
            stmt.bindString(11, msg_sharing_user);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns begin in the cursor: 0 for a plain query,
        // larger when another table's columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Each cell is checked with isNull before getString so that NULL becomes a null field; the
        // arguments follow the constructor's order, which stops at msg_account.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msg_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msg_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msg_date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // msg_details
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msg_full_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msg_read
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // msg_account
        );
        // These three columns are copied by setters after construction; without these lines the
        // new Message would not carry the row's msg_type, msg_from_user and msg_sharing_user.
        entity.setMsg_type(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMsg_from_user(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMsg_sharing_user(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing instance field by field, in the same column order as the path that
        // creates one, including the three trailing columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMsg_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsg_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsg_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMsg_details(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsg_full_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsg_read(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMsg_account(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsg_type(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMsg_from_user(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMsg_sharing_user(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Writes the row id reported for the insert back into the entity and returns it as the
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity and one whose id is still null because it was never inserted both yield
        // null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows an already loaded Message to be refreshed in place from a cursor.
        return true;
    }

}
