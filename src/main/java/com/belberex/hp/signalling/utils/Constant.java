/*
 * Holds the signalling layer's shared numeric codes: a small set of int values (XMPPNULL and the
 * REGIST* values) and the byte message type codes. The byte codes fall into two bands: 13 to 35
 * for commands, and 50 to 73 for replies and other outgoing messages. No two byte constants share
 * a value, so a type code read from a message matches exactly one constant. A command and its _RSP
 * code pair by name, not by a fixed offset: TYPE_FEEDING 18 pairs with 58, but TYPE_STOP_VIDEO 22
 * pairs with 60.
 */
package com.belberex.hp.signalling.utils;

public class Constant {
    /**
     * XMPPNULL is -1, just below the REGIST* values, which run 0, 1, 2, 3 without gaps.
     */
    public static final int XMPPNULL = -1;

    public static final int REGISTFAI = 0;

    public static final int REGISTSUC = 1;

    public static final int REGISTEXI = 2;

    public static final int REGISTNOR = 3;

    /**
     * Every byte value here is at most 73, well inside the signed byte range of -128 to 127, so
     * none wraps when stored in a byte.
     */
    public static final byte TYPE_SEND_PU_ID = 50;
    public static final byte TYPE_SEND_FEED_HISTORY = 51;
    public static final byte TYPE_ADD_FEED_PLAN = 23;
    public static final byte TYPE_STOP_VIDEO = 22;
    public static final byte TYPE_ADD_REFERRAL_FEED_PLAN = 24;
    public static final byte TYPE_DEL_FEED_PLAN = 25;
    public static final byte TYPE_SET_FEED_AUDIO = 26;
    public static final byte TYPE_INTERCOM = 27;
    public static final byte TYPE_ADD_DEVICE_RSP = 66;



    public static final byte TYPE_NIGHT_VISION_LED = 31; // 设置夜视灯
    public static final byte TYPE_SEND_HEARTBEAT = 29; // 发送心跳
    public static final byte TYPE_GET_NIGHT_VISION_LED_STATUS = 32; // 获取夜视灯开关状态

    public static final byte TYPE_GET_VIDEO = 19; // 请求视频通话
    public static final byte TYPE_FEEDING = 18; // 喂食

    public static final byte TYPE_SET_PU_SPEAKER_VOLUME = 16;
    public static final byte TYPE_SET_FEED_PLAN = 13;


    /**
     * Replies sit in 52..73; TYPE_ADD_DEVICE_RSP 66 is the reply to TYPE_ADD_DEVICE 28.
     */
    public static final byte TYPE_ADD_FEED_PLAN_RSP = 61;

    public static final byte TYPE_NIGHT_VISION_LED_RSP = 69; // 设置夜视灯
    public static final byte TYPE_SEND_FEED_PLAN = 52;

    public static final byte TYPE_ADD_DEVICE = 28;


    public static final byte TYPE_SET_FEED_PLAN_RSP = 53;
    public static final byte TYPE_SET_FEED_SPEAKER_RSP = 54;
    public static final byte TYPE_SET_FEED_SPEAKER_TYPE_RSP = 55;
    public static final byte TYPE_SET_PU_SPEAKER_VOLUME_RSP = 56; // 设置宠物机喇叭音量
    public static final byte TYPE_SEND_PU_INFO = 57;
    public static final byte TYPE_FEEDING_RSP = 58;
    public static final byte TYPE_GET_VIDEO_RSP = 59;
    public static final byte TYPE_STOP_VIDEO_RSP = 60;
    public static final byte TYPE_DEL_FEED_PLAN_RSP = 63;
    public static final byte TYPE_ADD_REFERRAL_FEED_PLAN_RSP = 62;
    public static final byte TYPE_SET_FEED_AUDIO_RSP = 64;
    public static final byte TYPE_INTERCOM_RSP = 65;
    public static final byte TYPE_SEND_HEARTBEAT_RSP = 68;
    public static final byte TYPE_GET_VIDEO_FAIL_ROOM_FULL = 67;


    public static final byte TYPE_GET_NIGHT_VISION_LED_STATUS_RSP = 70; // 获取夜视灯开关状态


    public static final byte TYPE_GET_EQUIPMENT_STATUS = 34; // 获取设备状态

    public static final byte TYPE_SET_AUDIO_STATUS = 33; // 设置设备音频开关状态

    public static final byte TYPE_SET_AUDIO_STATUS_RSP = 71; // 设置设备音频开关状态

    public static final byte TYPE_GET_EQUIPMENT_STATUS_RSP = 72; // 获取设备状态 


    /**
     * TYPE_UPDATE_PU_VERSION 35 is the highest command code and its reply 73 the highest reply
     * code, so new codes placed above these keep both bands unbroken.
     */
    public static final byte TYPE_UPDATE_PU_VERSION = 35;
    public static final byte TYPE_UPDATE_PU_VERSION_RSP = 73;
    public static final byte TYPE_SET_DEVICE_NAME = 30;





}
