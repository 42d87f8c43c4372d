/*
 * Carries one device's identity, network addresses, version and firmware fields, last photo path
 * and time, audio settings and state and count values, plus UI and update flags. It implements
 * Serializable with a fixed serialVersionUID, so whole objects, flags included, can be passed in
 * serialized form. Most String fields start as "" so their getters return non-null by default,
 * while deviceModel and deviceDoodlePicture start null. The four Integer getters turn a null field
 * into 0, and getDeviceId lowercases the stored id on read, so two ids that differ only in letter
 * case read back equal. The full constructor sets every stored field except deviceModel and leaves
 * the flags and adminUserStyle at their defaults.
 */
package com.belberex.hp.SQLiteManager.greendao.model;

import java.io.Serializable;

public class Device implements Serializable {

    /**
     * Kept fixed so a serialized form stays readable after a compatible field change; a field
     * missing from the stream reads back as null, false or 0, not its initializer value, since
     * Device's own initializers do not run during deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until assigned; the id-only constructor leaves every other field at its default.
     */
    private Long id;

    private String deviceId ="";//设备ID
    private String deviceServerId ="";//服务器id
    private String deviceDdns ="";//域名
    private String deviceName ="";//设备名称
    private String deviceIcon ="";//设备图标
    private String deviceUser ="";//管理账户
    private String deviceType ="";//设备型号
    private String deviceIntroduce ="";//设备型号介绍
    private String deviceVersionCode ="";//版本号
    private String deviceVersionName ="";//版本名称

    private String deviceFirmwareStatus ="";//固件状态
    private String deviceFirmwareVersion ="";//固件版本
    private String deviceIpAddress ="";//设备内网ip
    private String deviceMacAddress ="";//设备mac
    /**
     * Unlike the strings around it this has no "" default and is not a full-constructor parameter,
     * so it stays null until setDeviceModel is called.
     */
    private String deviceModel;
    private String deviceLawInfo ="";
    /**
     * Starts null, unlike most other strings, so getDeviceDoodlePicture can return null on a fresh
     * object.
     */
    private String deviceDoodlePicture;
    private String lastPhotoPath ="";//设备最后一次图片路径
    private String lastPhotoTime ="";//设备最后一次图片时间
    /**
     * The four Integer fields start null, and their getters report 0 in that case, so a caller
     * cannot tell an unset value from a stored 0.
     */
    private Integer deviceState;//设备状态
    private Integer deviceNum;
    private Integer deviceAudioType;//音效类型
    private Integer deviceAudioVolume;//音效音量

    //是否显示选择框
    private boolean isCheckCheckBox =false;

    //是否请求版本信息
    private boolean isRequestVersion =true;

    //升级更新项
    private boolean isEnableUpdate =false;//默认不启动升级

    //升级更新项
    private boolean isUpdatingVersion =false;//默认不启动升级

    //管理员类型 (server deviceManage.adminUser), not persisted
    private String adminUserStyle ="";

    /**
     * Leaves every field at its initializer: strings "", deviceModel and deviceDoodlePicture null,
     * the Integers null, isRequestVersion true and the other three flags false.
     */
    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument as given, nulls included; deviceModel, the four flags and
     * adminUserStyle are not parameters and keep their defaults.
     */
    public Device(Long id, String deviceId, String deviceServerId,
            String deviceDdns, String deviceName, String deviceIcon,
            String deviceUser, String deviceType, String deviceIntroduce,
            String deviceVersionCode, String deviceVersionName,
            String deviceFirmwareStatus, String deviceFirmwareVersion,
            String deviceIpAddress, String deviceMacAddress, String deviceLawInfo,
            String deviceDoodlePicture, String lastPhotoPath,
            String lastPhotoTime, Integer deviceState, Integer deviceNum,
            Integer deviceAudioType, Integer deviceAudioVolume) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceServerId = deviceServerId;
        this.deviceDdns = deviceDdns;
        this.deviceName = deviceName;
        this.deviceIcon = deviceIcon;
        this.deviceUser = deviceUser;
        this.deviceType = deviceType;
        this.deviceIntroduce = deviceIntroduce;
        this.deviceVersionCode = deviceVersionCode;
        this.deviceVersionName = deviceVersionName;
        this.deviceFirmwareStatus = deviceFirmwareStatus;
        this.deviceFirmwareVersion = deviceFirmwareVersion;
        this.deviceIpAddress = deviceIpAddress;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceLawInfo = deviceLawInfo;
        this.deviceDoodlePicture = deviceDoodlePicture;
        this.lastPhotoPath = lastPhotoPath;
        this.lastPhotoTime = lastPhotoTime;
        this.deviceState = deviceState;
        this.deviceNum = deviceNum;
        this.deviceAudioType = deviceAudioType;
        this.deviceAudioVolume = deviceAudioVolume;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        // Lowercases on each read, not on write, so the field keeps the case it was stored with;
        // for example a stored "AB12CD" comes back as "ab12cd". A null stored through setDeviceId
        // or the full constructor makes this call throw NullPointerException.
        return this.deviceId.toLowerCase();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceServerId() {
        return this.deviceServerId;
    }

    public void setDeviceServerId(String deviceServerId) {
        this.deviceServerId = deviceServerId;
    }

    public String getDeviceDdns() {
        return this.deviceDdns;
    }

    public void setDeviceDdns(String deviceDdns) {
        this.deviceDdns = deviceDdns;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIcon() {
        return this.deviceIcon;
    }

    public void setDeviceIcon(String deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public String getDeviceUser() {
        return this.deviceUser;
    }

    public void setDeviceUser(String deviceUser) {
        this.deviceUser = deviceUser;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceIntroduce() {
        return this.deviceIntroduce;
    }

    public void setDeviceIntroduce(String deviceIntroduce) {
        this.deviceIntroduce = deviceIntroduce;
    }

    public String getDeviceVersionCode() {
        return this.deviceVersionCode;
    }

    public void setDeviceVersionCode(String deviceVersionCode) {
        this.deviceVersionCode = deviceVersionCode;
    }

    public String getDeviceVersionName() {
        return this.deviceVersionName;
    }

    public void setDeviceVersionName(String deviceVersionName) {
        this.deviceVersionName = deviceVersionName;
    }

    public String getDeviceFirmwareStatus() {
        return this.deviceFirmwareStatus;
    }

    public void setDeviceFirmwareStatus(String deviceFirmwareStatus) {
        this.deviceFirmwareStatus = deviceFirmwareStatus;
    }

    public String getDeviceFirmwareVersion() {
        return this.deviceFirmwareVersion;
    }

    public void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
        this.deviceFirmwareVersion = deviceFirmwareVersion;
    }

    public String getDeviceIpAddress() {
        return this.deviceIpAddress;
    }

    public void setDeviceIpAddress(String deviceIpAddress) {
        this.deviceIpAddress = deviceIpAddress;
    }

    public String getDeviceMacAddress() {
        return this.deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceLawInfo() {
        return this.deviceLawInfo;
    }

    public void setDeviceLawInfo(String deviceLawInfo) {
        this.deviceLawInfo = deviceLawInfo;
    }

    public String getDeviceDoodlePicture() {
        return this.deviceDoodlePicture;
    }

    public void setDeviceDoodlePicture(String deviceDoodlePicture) {
        this.deviceDoodlePicture = deviceDoodlePicture;
    }

    public String getLastPhotoPath() {
        return this.lastPhotoPath;
    }

    public void setLastPhotoPath(String lastPhotoPath) {
        this.lastPhotoPath = lastPhotoPath;
    }

    public String getLastPhotoTime() {
        return this.lastPhotoTime;
    }

    public void setLastPhotoTime(String lastPhotoTime) {
        this.lastPhotoTime = lastPhotoTime;
    }

    public Integer getDeviceState() {
        // A null field yields 0, so this getter never returns null; setDeviceState(null) followed
        // by getDeviceState() gives 0.
        return (deviceState == null ? 0 : deviceState);
    }

    public void setDeviceState(Integer deviceState) {
        this.deviceState = deviceState;
    }

    public Integer getDeviceNum() {
        // Follows the same null-to-0 rule as getDeviceState, as do the two audio getters below.
        return (deviceNum == null ? 0 : deviceNum);
    }

    public void setDeviceNum(Integer deviceNum) {
        this.deviceNum = deviceNum;
    }

    public Integer getDeviceAudioType() {
        return (deviceAudioType == null ? 0 : deviceAudioType);
    }

    public void setDeviceAudioType(Integer deviceAudioType) {
        this.deviceAudioType = deviceAudioType;
    }

    public Integer getDeviceAudioVolume() {
        return (deviceAudioVolume == null ? 0 : deviceAudioVolume);
    }

    public void setDeviceAudioVolume(Integer deviceAudioVolume) {
        this.deviceAudioVolume = deviceAudioVolume;
    }

    /**
     * 是否显示选择框
     */
    public boolean getIsCheckCheckBox() {
        return isCheckCheckBox;
    }

    /**
     * 是否显示选择框
     */
    public void setCheckCheckBox(boolean checkCheckBox) {
        isCheckCheckBox = checkCheckBox;
    }

    public void setIsRequestVersion(boolean bRequestVersion) {
        isRequestVersion = bRequestVersion;
    }

    /**
     * Starts true, unlike the other three flags, so a fresh Device reports true here until
     * setIsRequestVersion(false) is called.
     */
    public boolean getIsRequestVersion() {
        return isRequestVersion;
    }

    public void setIsEnableUpdate(boolean isEnableUpdate) {
        this.isEnableUpdate = isEnableUpdate;
    }

    public boolean getIsEnableUpdate() {
        return isEnableUpdate;
    }

    public void setIsUpdatingVersion(boolean isUpdatingVersion) {
        this.isUpdatingVersion = isUpdatingVersion;
    }

    public boolean getIsUpdatingVersion() {
        return isUpdatingVersion;
    }

    /**
     * Not a parameter of any constructor; it starts as "" and changes only through
     * setAdminUserStyle.
     */
    public String getAdminUserStyle() {
        return adminUserStyle;
    }

    public void setAdminUserStyle(String adminUserStyle) {
        this.adminUserStyle = adminUserStyle;
    }

}
