/*
 * Stores and reads Message rows through the MessageDao of the application's DaoSession, behind a
 * lazily created singleton. Messages can be listed per account (MSG_ACCOUNT), looked up by key,
 * saved one by one or in a transaction, and deleted by key, by entity or all at once.
 */
package com.belberex.hp.SQLiteManager.greendao.dbservice;

import android.content.Context;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.DaoSession;
import com.belberex.hp.SQLiteManager.greendao.dao.MessageDao;
import com.belberex.hp.SQLiteManager.greendao.model.Message;

import java.util.List;

public class MessageService {

    private final static String TAG = MessageService.class.getSimpleName();
    private static MessageService instance;
    private static Context appContext;
    private DaoSession mDaoSession;
    private MessageDao messageDao;

    private MessageService() {
    }

    public static MessageService getInstance() {
        if (instance == null) {
            instance = new MessageService();
            if (appContext == null) {
                appContext = O2obApplication.getInstance();
            }
            instance.mDaoSession = O2obApplication.getDaoSession(appContext);
            instance.messageDao = instance.mDaoSession.getMessageDao();
        }
        return instance;
    }


    /**
     * 加载Message
     *
     * @param key
     * @return
     */
    public Message loadMessage(long key) {
        return messageDao.load(key);
    }

    /**
     * 获取所有Message
     *
     * @return
     */
    public List<Message> loadAllMessage(String name) {
        String whereCase = "where MSG_ACCOUNT=?";
        // The account name is bound to the ? of the where clause appended to the DAO's SELECT.
        return messageDao.queryRaw(whereCase, name);
    }

    /**
     * 获取所有Message
     *
     * @return
     */
    public List<Message> loadAllMessage() {
        return messageDao.loadAll();
    }


    /**
     * 更新Message
     *
     * @param msg
     */
    public void updateMessage(Message msg) {
        messageDao.update(msg);
    }

    /**
     * 查询Message
     *
     * @param where
     * @param params
     * @return
     */
    public List<Message> queryMessage(String where, String... params) {
        // where is raw SQL appended after the DAO's SELECT and carries its own WHERE keyword, as
        // the other queries here do; params fill its ? marks in order.
        return messageDao.queryRaw(where, params);
    }

    /**
     * 查询Message Key
     *
     * @param msgId
     * @return
     */
    public long queryMessageKey(String msgId) {
        String whereCond = "where _id=?";
        // msgId is matched against the row key itself, so the result is that key when the row
        // exists and 0 otherwise; e.g. "12" returns 12 only if row 12 is stored.
        List<Message> mResultList = messageDao.queryRaw(whereCond, msgId);
        return mResultList.size() > 0 ? mResultList.get(0).getId() : 0;
    }

    /**
     * 保存Message
     *
     * @param message
     */
    public long saveMessage(Message message) {
        // Returns the row id from insertOrReplace, which overwrites any row with the same key.
        return messageDao.insertOrReplace(message);
    }

    /**
     * 批量保存Message列表
     *
     * @param list
     */
    public void saveMessageLists(List<Message> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // runInTx wraps the loop in one transaction, so a failure rolls back the entire batch.
        messageDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    Message entity = list.get(i);
                    messageDao.insertOrReplace(entity);
                }
            }
        });
    }

    /**
     * 删除所有Message
     */
    public void deleteAllMessage() {
        messageDao.deleteAll();
    }

    /**
     * 删除Message
     *
     * @param key
     */
    public void deleteMessage(long key) {
        messageDao.deleteByKey(key);
    }

    /**
     * 删除Message
     *
     * @param entity
     */
    public void deleteMessage(Message entity) {
        messageDao.delete(entity);
    }
}
