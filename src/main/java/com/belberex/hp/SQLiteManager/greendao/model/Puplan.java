/*
 * Holds one feeding-plan entry: ids, a time string, an open state, a feed amount and a device
 * marker, set through the full constructor or the setters. The two Boolean getters read null as
 * false without changing the field, while the Integer getters return whatever is stored, null
 * included.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

/**
 * @des 投食计划表
 */
public class Puplan {

	private Long id;
	private String puId;
	private String planId;
	private Boolean isDetail;
	private String time;
	private Integer isOpened;
	private Boolean isEdit; // 是否用于编辑，默认不是
	private Integer feedAmount;
	private Integer deviceIdentifer; // 设备标识
	
	public Puplan() {
    }

    public Puplan(Long id) {
        this.id = id;
    }

    /**
     * Takes all nine fields in declaration order; null is accepted for isDetail and isEdit and
     * reads back as false.
     */
    public Puplan(Long id, String puId, String planId, Boolean isDetail, String time, Integer isOpened, Boolean isEdit, Integer feedAmount, Integer deviceIdentifer) {
        this.id = id;
        this.puId = puId;
        this.planId = planId;
        this.isDetail = isDetail;
        this.time = time;
        this.isOpened = isOpened;
        this.isEdit = isEdit;
        this.feedAmount = feedAmount;
        this.deviceIdentifer = deviceIdentifer;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getPuId() {
        return puId;
    }

    public void setPuId(String puId) {
        this.puId = puId;
    }
    
    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }
    
    public Boolean getIsDetail() {
        // Null maps to false only in the returned value; the field stays null, unlike the
        // write-back getters in FeedHistory.
        return isDetail == null ? false : isDetail;
    }

    public void setIsDetail(Boolean isDetail) {
        this.isDetail = isDetail;
    }
    
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
    
    /**
     * No default here: a caller that unboxes this to int gets a NullPointerException when isOpened
     * was never set.
     */
    public Integer getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(Integer isOpened) {
        this.isOpened = isOpened;
    }
    
    public Boolean getIsEdit() {
        return isEdit == null ? false : isEdit;
    }

    public void setIsEdit(Boolean isEdit) {
        this.isEdit = isEdit;
    }
    
    /**
     * Same null case as getIsOpened; feedAmount has no default in this class.
     */
    public Integer getFeedAmount() {
        return feedAmount;
    }

    public void setFeedAmount(Integer feedAmount) {
        this.feedAmount = feedAmount;
    }
    
    public Integer getDeviceIdentifer() {
        return deviceIdentifer;
    }

    public void setDeviceIdentifer(Integer deviceIdentifer) {
        this.deviceIdentifer = deviceIdentifer;
    }
    
}
