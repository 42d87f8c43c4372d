/*
 * Holds one message record: a Long id, ten string fields and a boolean selection flag, with plain
 * getters and setters. The class is Serializable, so whole instances can go through Java
 * serialization. Only the no-arg, id-only and eight-field constructors exist, and every other
 * value comes in through setters.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

import java.io.Serializable;

/**
 * @des 消息表
 */
public class Message implements Serializable {

	private Long id;
	private String msg_id;
	private String msg_name;
	private String msg_date;
	private String msg_details;
	private String msg_full_date;
	/**
	 * Read state is held as a string, not a boolean; this class checks no format for it.
	 */
	private String msg_read;
	private String msg_account;
	/**
	 * Appended columns (MSG_TYPE, MSG_FROM_USER, MSG_SHARING_USER): no constructor takes them, the
	 * DAO reads them back through the setters. They stay null until set.
	 */
	private String msg_type; // 消息类型
	private String msg_from_user; // 消息来源用户
	private String msg_sharing_user; // 分享设备的用户
	/**
	 * No constructor sets this, so each new Message starts unselected; it is reached through
	 * getMsgIsCheck and setCheck, whose names do not follow the msg_ pattern of the other
	 * accessors.
	 */
	private boolean msg_check = false; // 是否选中
	
	public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    /**
     * Sets the first eight fields only; msg_type, msg_from_user and msg_sharing_user stay null and
     * msg_check stays false.
     */
    public Message(Long id, String msg_id, String msg_name, String msg_date, String msg_details, String msg_full_date, String msg_read, String msg_account) {
        this.id = id;
        this.msg_id = msg_id;
        this.msg_name = msg_name;
        this.msg_date = msg_date;
        this.msg_details = msg_details;
        this.msg_full_date = msg_full_date;
        this.msg_read = msg_read;
        this.msg_account = msg_account;
    }

    /**
     * Returns the primitive flag, so unlike the String getters it never yields null.
     */
    public boolean getMsgIsCheck() {
        return msg_check;
    }

    public void setCheck(boolean check) {
        msg_check = check;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getMsg_name() {
        return msg_name;
    }

    public void setMsg_name(String msg_name) {
        this.msg_name = msg_name;
    }
    
    public String getMsg_date() {
        return msg_date;
    }

    public void setMsg_date(String msg_date) {
        this.msg_date = msg_date;
    }
    
    public String getMsg_details() {
        return msg_details;
    }

    public void setMsg_details(String msg_details) {
        this.msg_details = msg_details;
    }
    
    public String getMsg_full_date() {
        return msg_full_date;
    }

    public void setMsg_full_date(String msg_full_date) {
        this.msg_full_date = msg_full_date;
    }
    
    public String getMsg_read() {
        return msg_read;
    }

    public void setMsg_read(String msg_read) {
        this.msg_read = msg_read;
    }
    
    public String getMsg_account() {
        return msg_account;
    }

    public void setMsg_account(String msg_account) {
        this.msg_account = msg_account;
    }
    
    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_from_user() {
        return msg_from_user;
    }

    public void setMsg_from_user(String msg_from_user) {
        this.msg_from_user = msg_from_user;
    }

    public String getMsg_sharing_user() {
        return msg_sharing_user;
    }

    public void setMsg_sharing_user(String msg_sharing_user) {
        this.msg_sharing_user = msg_sharing_user;
    }

}
