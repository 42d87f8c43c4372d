/*
 * Holds one feeding-history record: a Long id, a device id, a date string and two Integer amounts,
 * set through the constructors or setters. Both amount getters turn a missing amount into 0.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

/**
 * @des 投食历史表
 */
public class FeedHistory {

	private Long id;
	private String deviceId; // 设备ID
	private String date; // 投食日期
	private Integer value; // 粮食
	private Integer count; // 零食
	
	public FeedHistory() {
    }

    public FeedHistory(Long id) {
        this.id = id;
    }

    public FeedHistory(Long id, String deviceId, String date, Integer value, Integer count) {
        this.id = id;
        this.deviceId = deviceId;
        this.date = date;
        this.value = value;
        this.count = count;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getValue() {
    	// A null amount becomes 0 and is written back, so reading changes the field, which stays 0
    	// until setValue runs again.
    	if (value == null) value = 0;
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
    
    public Integer getCount() {
    	// Same write-back as getValue: a value set by setCount(null) lasts only until the next
    	// read.
    	if (count == null) count = 0;
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
    
}
