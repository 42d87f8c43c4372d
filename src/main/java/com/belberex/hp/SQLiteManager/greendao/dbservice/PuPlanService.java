/*
 * Wraps a lazily created singleton around the PuplanDao, giving callers keyed loads, raw-where
 * queries on PU_ID and IS_OPENED, single and batched insert-or-replace saves, and deletes of
 * Puplan rows for the whole table, per device or per key. getInstance must run before any instance
 * method is used, because only it fetches the DaoSession from O2obApplication and stores that
 * session and its DAO on the shared instance. Two static helpers never touch the database:
 * getPlanTjfa builds a default set of unsaved plans for one device, and listConvertToJsonArrray
 * turns a plan list into a JSON array.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;
import android.util.Log;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.PuplanDao;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.util.O2obUtil;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuPlanService {

    /**
     * Filled once, from O2obApplication.getInstance(), on the first getInstance call that finds it
     * null; no other code in this class assigns it.
     */
    private static Context appContext;
    private static PuPlanService instance;
    private DaoSession mDaoSession;
    private PuplanDao puplanDao;
    private static final String TAG = PuPlanService.class.getSimpleName();

    private PuPlanService() {

    }

    /**
     * The first call constructs the instance and wires its session and DAO; every later call
     * returns that same object, so mDaoSession and puplanDao are set once per process.
     */
    public static PuPlanService getInstance() {

        if (instance == null) {
            instance = new PuPlanService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.puplanDao = instance.mDaoSession.getPuplanDao();
        }
        return instance;
    }

    /**
     * Returns the row whose primary key equals key, or null when no such row exists.
     */
    public Puplan loadPuplan(long key) {
        return puplanDao.load(key);
    }

    /**
     * 查询所有数据
     */
    public List<Puplan> loadAllPuplan(String puId) {
        // queryRaw appends this where clause to the DAO's own SELECT and binds puId to the
        // placeholder, so a puId with no rows gives an empty list.
        return puplanDao.queryRaw("where PU_ID=? ", puId);
    }

    /**
     * 查询所有数据
     */
    public List<Puplan> loadAllPuplan(String puId, boolean isOpened) {
        // The flag is passed as the string "1" or "0" because queryRaw binds only String
        // arguments; for example isOpened=true matches rows whose IS_OPENED column holds 1.
        return puplanDao.queryRaw("where PU_ID=? and IS_OPENED=?", puId, isOpened ? "1" : "0");
    }

    public void updatePuplan(Puplan puplan) {
        puplanDao.update(puplan);
    }

    /**
     * 自己拼接sql语句查询
     */
    public List<Puplan> queryPuPlan(String where, String... params) {
        // The where text is appended to the DAO's base SELECT, so it must begin with "where" (or a
        // join) and hold one ? per entry in params, bound in order.
        return puplanDao.queryRaw(where, params);
    }

    /**
     * 保存数据
     *
     * @param puplan
     * @return 插入数据库后的id
     */
    public long savePuPlan(Puplan puplan) {
        // Inserts when no row has this entity's primary key, otherwise overwrites that row; either
        // way the row id is returned.
        return puplanDao.insertOrReplace(puplan);
    }

    public void saveFeedPlanLists(final List<Puplan> list) {
        // A null or empty list returns before any transaction is opened.
        if (list == null || list.isEmpty()) {
            return;
        }
        // All inserts share one transaction, so an exception on any item rolls back the items
        // written before it.
        puplanDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    Puplan puplan = list.get(i);
                    puplanDao.insertOrReplace(puplan);
                }
            }
        });
    }

    /**
     * 删除所有数据
     */
    public void deleteAllPuplan() {
        puplanDao.deleteAll();
    }

    /**
     * 删除所有该设备下的数据
     * @param puId
     */
    public void deleteAllPuplan(String puId) {
        QueryBuilder<Puplan> qb = puplanDao.queryBuilder();
        // Builds one SQL DELETE over the rows matching puId instead of loading entities first.
        DeleteQuery<Puplan> bd = qb.where(PuplanDao.Properties.PuId.eq(puId)).buildDelete();
        // Rows leave the table, but entity objects already loaded into the session's identity
        // scope are not detached by this call.
        bd.executeDeleteWithoutDetachingEntities();
    }

    public void deletePuplan(long key) {
        // The log line is written after every call, whether or not a row with this key existed.
        puplanDao.deleteByKey(key);
        Log.i(TAG, "delete");
    }

    /**
     * 删除实体对象
     *
     * @param puplan
     */
    public void deletePuplan(Puplan puplan) {
        puplanDao.delete(puplan);
    }

    /**
     * Builds, without saving, the default plans for device puId: type sets each plan's feed amount
     * (0→1, 1→3, 2→4, anything else→0), types 0 and 1 get three plans at 08:00, 12:00 and 17:00,
     * and every other type gets five at 08:00, 10:00, 12:00, 15:00 and 18:00. For example type 2
     * yields five plans of amount 4, and type 7 yields five plans of amount 0.
     */
    public static List<Puplan> getPlanTjfa(int puId, int type) {
        int puFoodSize = 0;
        switch (type) {
            case 0:
                puFoodSize = 1;
                break;
            case 1:
                puFoodSize = 3;
                break;
            case 2:
                puFoodSize = 4;
                break;
            default:
                puFoodSize = 0;
                break;
        }

        List<Puplan> feedPlanList = new ArrayList<>();
        // Only types 0 and 1 take the three-plan branch, so type 2 and unknown types share the
        // five-plan layout.
        if (type != 0 && type != 1) {
            Puplan feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("08:00");
            // Each plan id is a fresh O2obUtil.getPlanId() result followed by the plan's position
            // digit, "1" to "5" in this branch, and every plan starts enabled with IsOpened 1.
            feedPlan.setPlanId(O2obUtil.getPlanId() + "1");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("10:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "2");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("12:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "3");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("15:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "4");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("18:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "5");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

        } else {
            Puplan feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("08:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "1");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("12:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "2");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);

            feedPlan = new Puplan();
            feedPlan.setDeviceIdentifer(puId);
            feedPlan.setTime("17:00");
            feedPlan.setPlanId(O2obUtil.getPlanId() + "3");//标识符
            feedPlan.setIsOpened(1);//默认打开
            feedPlan.setFeedAmount(puFoodSize);
            feedPlanList.add(feedPlan);
        }
        return feedPlanList;
    }

    /**
     * Maps each plan, in list order, to an object with keys time, num, deviceIdentifer, isOpened
     * and planId. Any exception is caught and printed and the array built so far is returned; a
     * null list therefore gives an empty array, because lists.size() throws inside the try.
     */
    public static JSONArray listConvertToJsonArrray(List<Puplan> lists) {

        JSONArray jarr = new JSONArray();
        try {
            for (int i = 0; i < lists.size(); i++) {
                Puplan bean = lists.get(i);

                JSONObject jobj = new JSONObject();
                jobj.put("time", bean.getTime());//时间
                jobj.put("num", bean.getFeedAmount());//喂食量
                jobj.put("deviceIdentifer", bean.getDeviceIdentifer());
                jobj.put("isOpened", bean.getIsOpened());//1:开 0：关
                jobj.put("planId", bean.getPlanId());//标识符

                jarr.put(jobj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jarr;
    }

}
