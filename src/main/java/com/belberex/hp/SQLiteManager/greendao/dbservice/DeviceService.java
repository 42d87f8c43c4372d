/*
 * Reads and writes Device rows through the DeviceDao of the application's DaoSession, held by a
 * lazily created singleton. Rows are found by row key, by DEVICE_USER or by DEVICE_ID.
 * getDeviceKey turns a device id into a row key, which getDevice and getDevicenName pass to
 * loadDevice and which insertOrUpdateDevice uses to aim updates at existing rows.
 * updateLoginDevice writes with raw SQL on the session's database rather than through the DAO.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.DeviceDao;
import com.belberex.hp.SQLiteManager.greendao.model.Device;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class DeviceService {

    private final static String TAG = DeviceService.class.getSimpleName();
    private static DeviceService instance;
    private static Context appContext;
    private DaoSession mDaoSession;
    private DeviceDao deviceDao;

    private DeviceService() {
    }

    public static DeviceService getInstance() {
        if (instance == null) {
            // The DAO fields are filled right after construction, so the instance getInstance
            // returns already has its session and DAO.
            instance = new DeviceService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.deviceDao = instance.mDaoSession.getDeviceDao();
        }
        return instance;
    }


    /**
     * 加载device
     *
     * @param key
     * @return
     */
    public Device loadDevice(long key) {
        // Returns the DAO's result for that key, which is null when no row has it.
        return deviceDao.load(key);
    }

    /**
     * 获取所有device
     *
     * @return
     */
    public List<Device> loadAllDevice(String name) {
        String whereCase = "where DEVICE_USER=?";
        // queryRaw appends this where clause to the DAO's SELECT, and the name is bound to the ?
        // rather than spliced into the SQL.
        return deviceDao.queryRaw(whereCase, name);
    }

    /**
     * 获取所有device
     *
     * @return
     */
    public List<Device> loadAllDevice() {
        return deviceDao.loadAll();
    }


    /**
     * 更新device
     *
     * @param device
     */
    public void updateDevice(Device device) {
        deviceDao.update(device);
    }


    public void updateLoginDevice(Device device){
        String sql = "UPDATE DEVICE set DEVICE_AUDIO_TYPE=? , DEVICE_ICON=? , DEVICE_NAME=? , DEVICE_ID=? , DEVICE_INTRODUCE=? where DEVICE_SERVER_ID=?";
        // Rows are matched by DEVICE_SERVER_ID, not by the row key, so every row with that server
        // id gets the new values. The audio type becomes text through +"" because the arguments
        // here are a String array.
        instance.mDaoSession.getDatabase().execSQL(sql,new String[]{
                device.getDeviceAudioType()+"",
                device.getDeviceIcon(),
                device.getDeviceName(),
                device.getDeviceId(),
                device.getDeviceIntroduce(),
                device.getDeviceServerId()
        });
    }

    /**
     * 查询device
     *
     * @param where
     * @param params
     * @return
     */
    public List<Device> queryDevice(String where, String... params) {
        return deviceDao.queryRaw(where, params);
    }


    /**
     * 查询device Key
     *
     * @param deviceId
     * @return
     */
    public long getDeviceKey(String deviceId) {
        String whereCond = "where DEVICE_ID=?";
        // DEVICE_ID is stored lower-cased (Device.getDeviceId()), so the id is matched that way too.
        List<Device> mResultList = deviceDao.queryRaw(whereCond, deviceId.toLowerCase());
        // Takes the key of the first matching row; 0 means no match.
        return mResultList.size() > 0 ? mResultList.get(0).getId() : 0;
    }

    /**
     * 批量保存或更新
     * @param mList
     */
    public void insertOrUpdateDevice(List<Device> mList) {
        for(int i = 0;i<mList.size();i++) {
            Device mDevice = mList.get(i);
            String whereCond = "where DEVICE_ID=?";
            List<Device> mResultList = deviceDao.queryRaw(whereCond, mDevice.getDeviceId());
            // For an existing device, the stored row's key is copied onto the incoming entity so
            // that update rewrites that row; a new device is inserted. Each device is written on
            // its own, outside one shared transaction.
            if (mResultList.size() > 0) {
                mDevice.setId(getDeviceKey(mDevice.getDeviceId()));
                deviceDao.update(mDevice);
            } else {
                deviceDao.insert(mDevice);
            }
        }
    }

    /**
     * 批量删除
     * @param mUserId
     */
    public void deleteDevice(String mUserId){
        QueryBuilder<Device> qb = deviceDao.queryBuilder();
        DeleteQuery<Device> bd = qb.where(DeviceDao.Properties.DeviceUser.eq(mUserId)).buildDelete();
        // Deletes every row whose DEVICE_USER equals mUserId in one statement; entities already
        // loaded stay attached to the session.
        bd.executeDeleteWithoutDetachingEntities();
    }

    /**
     * 保存device
     *
     * @param device
     */
    public long saveDevice(Device device) {
        return deviceDao.insertOrReplace(device);
    }

    /**
     * 批量保存Device列表
     *
     * @param list
     */
    public void saveDeviceLists(List<Device> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // runInTx runs the whole loop in one transaction, so an exception on any entity rolls back
        // the batch instead of leaving part of it saved.
        deviceDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    Device entity = list.get(i);
                    deviceDao.insertOrReplace(entity);
                }
            }
        });
    }

    /**
     * 删除所有device
     */
    public void deleteAllDevice() {
        deviceDao.deleteAll();
    }

    /**
     * 删除device
     *
     * @param key
     */
    public void deletedevice(long key) {
        deviceDao.deleteByKey(key);
        Log.i(TAG, "delete:" + key);
    }

    /**
     * 删除device
     *
     * @param entity
     */
    public void deletedevice(Device entity) {
        deviceDao.delete(entity);
    }

    public String getDevicenName(String deviceId){
        // getDeviceKey lower-cases the id before matching; when nothing matches, key 0 is what
        // loadDevice looks up.
        long mDeviceKey = getDeviceKey(deviceId);
        Device mDevice = loadDevice(mDeviceKey);
        return mDevice.getDeviceName();
    }

    public Device getDevice(String deviceId){
        long mDeviceKey = getDeviceKey(deviceId);
        Device mDevice = loadDevice(mDeviceKey);
        return mDevice;
    }
}
