/*
 * Keeps per-device, per-date feeding totals in FEED_HISTORY, with the amount in VALUE and the
 * times in COUNT, through a lazily created singleton over the session's FeedHistoryDao.
 * getFeedHistory finds the row for one device and date with a raw cursor query. saveFeedInfo adds
 * new amounts onto that row, and saveTodayFeedTime overwrites its count for today.
 * loadAllFeedHistory(deviceId) returns rows ordered by DATE, convertListToJsonArray turns them
 * into JSON, and the static getTodayFeedNum reads today's amount back out of such an array.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.FeedHistoryDao;
import com.belberex.hp.SQLiteManager.greendao.model.FeedHistory;
import com.belberex.hp.util.date.DateUtils;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedHistoryService {

    private final static String TAG = DeviceService.class.getSimpleName();
    private static FeedHistoryService instance;
    private static Context appContext;
    private DaoSession mDaoSession;
    private FeedHistoryDao feedHistoryDao;

    private FeedHistoryService() {
    }

    public static FeedHistoryService getInstance() {
        if (instance == null) {
            instance = new FeedHistoryService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.feedHistoryDao = instance.mDaoSession.getFeedHistoryDao();
        }
        return instance;
    }


    /**
     * 从json中获取今天的喂食量
     * @param mJson
     * @return
     */
    public static int getTodayFeedNum(JSONArray mJson){
        int num = 0;
        String json = mJson.toString();
        SimpleDateFormat df = new SimpleDateFormat("MM-dd");//设置日期格式
        String todayString = df.format(new Date());
        // Today is detected by searching the whole JSON text for today's MM-dd, so an empty array
        // ("[]") gives 0. When the text is found, the amount comes from the last element, which is
        // today's row only if the array is in date order as loadAllFeedHistory(deviceId) produces
        // it.
        if(!json.contains(todayString)){
            num = 0;
            return num;
        }else {
            try {
                // Example: a last element with feedAmount 30 returns 30. A missing or non-integer
                // feedAmount throws JSONException, which is printed and leaves num at 0.
                num = mJson.getJSONObject(mJson.length()-1).getInt("feedAmount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }
    /**
     * 加载FeedHistory
     *
     * @param key
     * @return
     */
    public FeedHistory loadFeedHistory(long key) {
        return feedHistoryDao.load(key);
    }

    /**
     * 获取某device的所有FeedHistory
     *
     * @return
     */
    public List<FeedHistory> loadAllFeedHistory(String deviceId) {
        // Rows are sorted by the DATE text, so the order is chronological only for zero-padded
        // formats such as yyyy-MM-dd.
        String whereCase = "where DEVICE_ID=? ORDER BY DATE";
        return feedHistoryDao.queryRaw(whereCase, deviceId);
    }

    /**
     * List转成json
     * @param mList
     * @return
     */
    public JSONArray convertListToJsonArray(List<FeedHistory> mList){
        JSONArray mJsonArray = new JSONArray();
        for(int i =0;i<mList.size();i++){
            FeedHistory mFeedHistory = mList.get(i);
            JSONObject jobj = new JSONObject();
            // A failing put is printed and the partly filled object is still appended, so the
            // array has one entry per list item.
            try{
                jobj.put("device_id",mFeedHistory.getDeviceId()+"");
                jobj.put("feedDate", mFeedHistory.getDate());
                jobj.put("feedAmount", mFeedHistory.getValue());
                jobj.put("feedTimes", mFeedHistory.getCount());
            }catch(Exception ex){
                ex.printStackTrace();
            }
            mJsonArray.put(jobj);
        }
        return mJsonArray;
    }

    /**
     * 获取所有FeedHistory
     *
     * @return
     */
    public List<FeedHistory> loadAllFeedHistory() {
        return feedHistoryDao.loadAll();
    }


    /**
     * 更新FeedHistory
     *
     * @param feedHistory
     */
    public void updateFeedHistory(FeedHistory feedHistory) {
        feedHistoryDao.update(feedHistory);
    }

    /**
     * 查询FeedHistory
     *
     * @param where
     * @param params
     * @return
     */
    public List<FeedHistory> queryFeedHistory(String where, String... params) {
        return feedHistoryDao.queryRaw(where, params);
    }


    /**
     * 查询FeedHistory Key
     *
     * @param deviceId
     * @return
     */
    public long queryFeedHistoryKey(String deviceId) {
        String whereCond = "where DEVICE_ID=?";
        List<FeedHistory> mResultList = feedHistoryDao.queryRaw(whereCond, deviceId);
        // Key of the first row for the device, or 0 when it has none.
        return mResultList.size() > 0 ? mResultList.get(0).getId() : 0;
    }

    public void deleteFeedHistory(String deviceId){
        QueryBuilder<FeedHistory> qb = feedHistoryDao.queryBuilder();
        DeleteQuery<FeedHistory> bd = qb.where(FeedHistoryDao.Properties.DeviceId.eq(deviceId)).buildDelete();
        // Removes every history row of the device in one delete statement; entities already loaded
        // stay attached to the session.
        bd.executeDeleteWithoutDetachingEntities();
    }

    public void saveFeedInfo(FeedHistory feedHistory){
        FeedHistory oldFeedInfo = getFeedHistory(feedHistory.getDeviceId(),feedHistory.getDate());
        // Rows are merged by device and exact date text. With no row the entity is inserted as
        // given; otherwise amount and count are added, e.g. stored 20/2 plus new 15/1 gives 35/3,
        // and the old row's key makes insertOrReplace overwrite it. The lookup and the write are
        // separate steps, not one transaction.
        if (oldFeedInfo==null){
            feedHistoryDao.insert(feedHistory);
        }else{

            int value = oldFeedInfo.getValue()+feedHistory.getValue();
            int count = oldFeedInfo.getCount()+feedHistory.getCount();
            oldFeedInfo.setValue(value);
            oldFeedInfo.setCount(count);
            feedHistoryDao.insertOrReplace(oldFeedInfo);
        }
    }

    public FeedHistory getFeedHistory(String mDeviceId,String mDate){
        String sql = "select * from FEED_HISTORY where DEVICE_ID = ?  and DATE = ?";
        // Parameters are bound, and DATE must equal the stored text exactly. Only the first row is
        // copied into a new FeedHistory built by hand from its columns, null means no row, and the
        // cursor is closed before returning.
        Cursor mCursor = instance.mDaoSession.getDatabase().rawQuery(sql, new String[]{mDeviceId, mDate});
        FeedHistory mFeedHistory = null;
        if (mCursor.moveToNext()) {
            mFeedHistory = new FeedHistory();
            mFeedHistory.setId(mCursor.getLong(mCursor.getColumnIndex("_id")));
            mFeedHistory.setDeviceId(mCursor.getString(mCursor.getColumnIndex("DEVICE_ID")));
            mFeedHistory.setDate(mCursor.getString(mCursor.getColumnIndex("DATE")));
            mFeedHistory.setValue(mCursor.getInt(mCursor.getColumnIndex("VALUE")));
            mFeedHistory.setCount(mCursor.getInt(mCursor.getColumnIndex("COUNT")));
        }
        mCursor.close();
        return mFeedHistory;
    }

    public void saveTodayFeedTime (String deviceId,String time){
        FeedHistory mFeedHistory = getFeedHistory(deviceId, DateUtils.getToday("yyyy-MM-dd"));
        if(mFeedHistory!=null){
            // Unlike saveFeedInfo, this sets the count rather than adding to it. time must parse
            // as an int, or parseInt throws NumberFormatException before anything is written.
            mFeedHistory.setCount(Integer.parseInt(time));
        }else{
            // A new row for today carries only device, date and count, and has no key, so
            // insertOrReplace inserts it.
            mFeedHistory = new FeedHistory();
            mFeedHistory.setCount(Integer.parseInt(time));
            mFeedHistory.setDeviceId(deviceId);
            mFeedHistory.setDate(DateUtils.getToday("yyyy-MM-dd"));
        }

        feedHistoryDao.insertOrReplace(mFeedHistory);
    }


    /**
     * 批量保存FeedHistory列表
     *
     * @param list
     */
    public void saveFeedHistory(List<FeedHistory> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // One transaction covers the whole list, so an exception rolls back every entity written
        // before it.
        feedHistoryDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    FeedHistory entity = list.get(i);
                    feedHistoryDao.insertOrReplace(entity);
                }
            }
        });
    }

    /**
     * 删除所有FeedHistory
     */
    public void deleteAllFeedHistory() {
        feedHistoryDao.deleteAll();
    }

    /**
     * 删除FeedHistory
     *
     * @param key
     */
    public void deleteFeedHistory(long key) {
        feedHistoryDao.deleteByKey(key);
        Log.i(TAG, "delete FeedHistory");
    }

    /**
     * 删除FeedHistory
     *
     * @param entity
     */
    public void deleteFeedHistory(FeedHistory entity) {
        feedHistoryDao.delete(entity);
    }
}
