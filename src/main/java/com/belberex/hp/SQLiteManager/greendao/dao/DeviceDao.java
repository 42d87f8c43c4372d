/*
 * Maps the Device entity to the DEVICE table of twenty-three columns. These are the integer _id
 * key, eighteen text columns for identifiers, names, versions, network addresses and the last
 * photo, and four integer columns for state, number and audio settings. DatabaseHelper calls
 * createTable and dropTable when the database is made or upgraded. The greenDAO base class calls
 * bindValues on insert and update, readKey and the two readEntity methods when loading, and
 * updateKeyAfterInsert after an insert. A column's position is its Property ordinal, its CREATE
 * TABLE place, its bind index minus one and its cursor offset, so all four change together.
 */
package com.belberex.hp.SQLiteManager.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.model.Device;

/**
 * DAO for table "DEVICE". The feeders of the accounts; deviceModel and the UI flags are not persisted.
 * Written in the form greenDAO's generator gives, for the hand-edited model.
 */
public class DeviceDao extends AbstractDao<Device, Long> {

    /**
     * Must equal the table name written in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "DEVICE";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 22 equal the cursor offsets used in readEntity; Id is the only primary-key
         * property and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * DeviceId is a text column separate from Id, the row key, so looking a device up by it
         * needs a query on this Property, not load(key).
         */
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property DeviceServerId = new Property(2, String.class, "deviceServerId", false, "DEVICE_SERVER_ID");
        public final static Property DeviceDdns = new Property(3, String.class, "deviceDdns", false, "DEVICE_DDNS");
        public final static Property DeviceName = new Property(4, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceIcon = new Property(5, String.class, "deviceIcon", false, "DEVICE_ICON");
        public final static Property DeviceUser = new Property(6, String.class, "deviceUser", false, "DEVICE_USER");
        public final static Property DeviceType = new Property(7, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceIntroduce = new Property(8, String.class, "deviceIntroduce", false, "DEVICE_INTRODUCE");
        /**
         * DeviceVersionCode is TEXT, so ordering by it compares characters: "10" sorts before "9".
         */
        public final static Property DeviceVersionCode = new Property(9, String.class, "deviceVersionCode", false, "DEVICE_VERSION_CODE");
        public final static Property DeviceVersionName = new Property(10, String.class, "deviceVersionName", false, "DEVICE_VERSION_NAME");
        public final static Property DeviceFirmwareStatus = new Property(11, String.class, "deviceFirmwareStatus", false, "DEVICE_FIRMWARE_STATUS");
        public final static Property DeviceFirmwareVersion = new Property(12, String.class, "deviceFirmwareVersion", false, "DEVICE_FIRMWARE_VERSION");
        public final static Property DeviceIpAddress = new Property(13, String.class, "deviceIpAddress", false, "DEVICE_IP_ADDRESS");
        public final static Property DeviceMacAddress = new Property(14, String.class, "deviceMacAddress", false, "DEVICE_MAC_ADDRESS");
        public final static Property DeviceLawInfo = new Property(15, String.class, "deviceLawInfo", false, "DEVICE_LAW_INFO");
        public final static Property DeviceDoodlePicture = new Property(16, String.class, "deviceDoodlePicture", false, "DEVICE_DOODLE_PICTURE");
        /**
         * LastPhotoTime is TEXT as well, so a query ordered by it compares strings, not numbers.
         */
        public final static Property LastPhotoPath = new Property(17, String.class, "lastPhotoPath", false, "LAST_PHOTO_PATH");
        public final static Property LastPhotoTime = new Property(18, String.class, "lastPhotoTime", false, "LAST_PHOTO_TIME");
        /**
         * DeviceComparator puts devices whose state is 1 ahead of the rest.
         */
        public final static Property DeviceState = new Property(19, Integer.class, "deviceState", false, "DEVICE_STATE");
        /**
         * The four Integer properties from here on are stored as INTEGER and read back with
         * getInt.
         */
        public final static Property DeviceNum = new Property(20, Integer.class, "deviceNum", false, "DEVICE_NUM");
        public final static Property DeviceAudioType = new Property(21, Integer.class, "deviceAudioType", false, "DEVICE_AUDIO_TYPE");
        public final static Property DeviceAudioVolume = new Property(22, Integer.class, "deviceAudioVolume", false, "DEVICE_AUDIO_VOLUME");
    };

    /**
     * Form without a session; the DaoSession constructor uses the two-argument one.
     */
    public DeviceDao(DaoConfig config) {
        super(config);
    }

    /**
     * Form used by DaoSession, which passes its cloned config and itself.
     */
    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // onCreate passes false, so the create fails if DEVICE already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases SQLite's row id, so an insert with _id NULL receives a
        // new id. No other column has a constraint, so any other field may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEVICE_ID\" TEXT," + // 1: deviceId
                "\"DEVICE_SERVER_ID\" TEXT," + // 2: deviceServerId
                "\"DEVICE_DDNS\" TEXT," + // 3: deviceDdns
                "\"DEVICE_NAME\" TEXT," + // 4: deviceName
                "\"DEVICE_ICON\" TEXT," + // 5: deviceIcon
                "\"DEVICE_USER\" TEXT," + // 6: deviceUser
                "\"DEVICE_TYPE\" TEXT," + // 7: deviceType
                "\"DEVICE_INTRODUCE\" TEXT," + // 8: deviceIntroduce
                "\"DEVICE_VERSION_CODE\" TEXT," + // 9: deviceVersionCode
                "\"DEVICE_VERSION_NAME\" TEXT," + // 10: deviceVersionName
                "\"DEVICE_FIRMWARE_STATUS\" TEXT," + // 11: deviceFirmwareStatus
                "\"DEVICE_FIRMWARE_VERSION\" TEXT," + // 12: deviceFirmwareVersion
                "\"DEVICE_IP_ADDRESS\" TEXT," + // 13: deviceIpAddress
                "\"DEVICE_MAC_ADDRESS\" TEXT," + // 14: deviceMacAddress
                "\"DEVICE_LAW_INFO\" TEXT," + // 15: deviceLawInfo
                "\"DEVICE_DOODLE_PICTURE\" TEXT," + // 16: deviceDoodlePicture
                "\"LAST_PHOTO_PATH\" TEXT," + // 17: lastPhotoPath
                "\"LAST_PHOTO_TIME\" TEXT," + // 18: lastPhotoTime
                "\"DEVICE_STATE\" INTEGER," + // 19: deviceState
                "\"DEVICE_NUM\" INTEGER," + // 20: deviceNum
                "\"DEVICE_AUDIO_TYPE\" INTEGER," + // 21: deviceAudioType
                "\"DEVICE_AUDIO_VOLUME\" INTEGER);"); // 22: deviceAudioVolume
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // DatabaseHelper's upgrade passes true, so a missing table is skipped instead of throwing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // The base class reuses one compiled statement, so bindings are cleared first. Each null
        // field below is then left unbound and SQLite stores it as NULL; without the clear it
        // would keep the last entity's value.
        stmt.clearBindings();

        // Each bind index is the ordinal plus one; for example DeviceName (ordinal 4) binds at 5
        // and DeviceAudioVolume (ordinal 22) at 23.
        Long id = entity.getId();
        // Leaving id unbound lets SQLite assign the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Text fields are bound with bindString at their index; an empty string is bound as given
        // and stays distinct from NULL.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }

        String deviceServerId = entity.getDeviceServerId();
        if (deviceServerId != null) {
            stmt.bindString(3, deviceServerId);
        }

        String deviceDdns = entity.getDeviceDdns();
        if (deviceDdns != null) {
            stmt.bindString(4, deviceDdns);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(5, deviceName);
        }

        String deviceIcon = entity.getDeviceIcon();
        if (deviceIcon != null) {
            stmt.bindString(6, deviceIcon);
        }

        String deviceUser = entity.getDeviceUser();
        if (deviceUser != null) {
            stmt.bindString(7, deviceUser);
        }

        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(8, deviceType);
        }

        String deviceIntroduce = entity.getDeviceIntroduce();
        if (deviceIntroduce != null) {
            stmt.bindString(9, deviceIntroduce);
        }

        String deviceVersionCode = entity.getDeviceVersionCode();
        if (deviceVersionCode != null) {
            stmt.bindString(10, deviceVersionCode);
        }

        String deviceVersionName = entity.getDeviceVersionName();
        if (deviceVersionName != null) {
            stmt.bindString(11, deviceVersionName);
        }

        String deviceFirmwareStatus = entity.getDeviceFirmwareStatus();
        if (deviceFirmwareStatus != null) {
            stmt.bindString(12, deviceFirmwareStatus);
        }

        String deviceFirmwareVersion = entity.getDeviceFirmwareVersion();
        if (deviceFirmwareVersion != null) {
            stmt.bindString(13, deviceFirmwareVersion);
        }

        String deviceIpAddress = entity.getDeviceIpAddress();
        if (deviceIpAddress != null) {
            stmt.bindString(14, deviceIpAddress);
        }

        String deviceMacAddress = entity.getDeviceMacAddress();
        if (deviceMacAddress != null) {
            stmt.bindString(15, deviceMacAddress);
        }

        String deviceLawInfo = entity.getDeviceLawInfo();
        if (deviceLawInfo != null) {
            stmt.bindString(16, deviceLawInfo);
        }

        String deviceDoodlePicture = entity.getDeviceDoodlePicture();
        if (deviceDoodlePicture != null) {
            stmt.bindString(17, deviceDoodlePicture);
        }

        String lastPhotoPath = entity.getLastPhotoPath();
        if (lastPhotoPath != null) {
            stmt.bindString(18, lastPhotoPath);
        }

        String lastPhotoTime = entity.getLastPhotoTime();
        if (lastPhotoTime != null) {
            stmt.bindString(19, lastPhotoTime);
        }

        // Integer fields are widened to long for bindLong; a deviceState of 1 is stored as the
        // integer 1 and read back by getInt.
        Integer deviceState = entity.getDeviceState();
        if (deviceState != null) {
            stmt.bindLong(20, deviceState);
        }

        Integer deviceNum = entity.getDeviceNum();
        if (deviceNum != null) {
            stmt.bindLong(21, deviceNum);
        }

        Integer deviceAudioType = entity.getDeviceAudioType();
        if (deviceAudioType != null) {
            stmt.bindLong(22, deviceAudioType);
        }

        // Index 23 is the last of the twenty-three columns declared in createTable.
        Integer deviceAudioVolume = entity.getDeviceAudioVolume();
        if (deviceAudioVolume != null) {
            stmt.bindLong(23, deviceAudioVolume);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, so the base class can match the row to a Device
        // already held in the identity scope before reading the rest.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Builds a new Device from the 23 columns that start at offset, which is 0 for a plain
        // query and larger when these columns follow another table's in a joined cursor. Each
        // isNull check turns NULL into a null field, so a NULL DEVICE_STATE becomes null rather
        // than 0.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceServerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // deviceDdns
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceIcon
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // deviceUser
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceType
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // deviceIntroduce
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceVersionCode
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // deviceVersionName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // deviceFirmwareStatus
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // deviceFirmwareVersion
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // deviceIpAddress
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // deviceMacAddress
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // deviceLawInfo
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // deviceDoodlePicture
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // lastPhotoPath
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // lastPhotoTime
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // deviceState
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deviceNum
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // deviceAudioType
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22) // deviceAudioVolume
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Overwrites every persisted field of an existing Device from the cursor, with null where
        // the column is NULL; fields that have no column are not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceDdns(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeviceName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceIcon(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeviceUser(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDeviceIntroduce(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDeviceVersionCode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceVersionName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDeviceFirmwareStatus(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeviceFirmwareVersion(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDeviceIpAddress(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDeviceMacAddress(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeviceLawInfo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDeviceDoodlePicture(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setLastPhotoPath(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastPhotoTime(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // The INTEGER columns are read with getInt to match the Integer fields written through
        // bindLong.
        entity.setDeviceState(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setDeviceNum(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setDeviceAudioType(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setDeviceAudioVolume(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Device entity, long rowId) {
        // The id SQLite assigned is stored in the entity. The same object can then be updated or
        // deleted by key, and DeviceComparator orders it by that id instead of placing it last as
        // unsaved.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Device entity) {
        // A null entity yields a null key instead of an exception; so does a Device never
        // inserted, whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // True, because Device objects are changed in place by readEntity(cursor, entity, offset)
        // and updateKeyAfterInsert.
        return true;
    }

}
