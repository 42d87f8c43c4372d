/*
 * Sends commands to one device: the first of the logged-in user's stored devices after sorting
 * with DeviceComparator. Each public method looks the device up again through deviceId(), builds a
 * JSON payload or none, and passes a command byte to sendRaw or sendRawEmpty. Those two drop the
 * send when no device was found. The methods that call sendRaw inside their own try send nothing
 * when a put fails. The status and level methods build their payload through buildStatusJson and
 * still send if a put fails.
 */
package com.belberex.hp.util;

import com.belberex.hp.SQLiteManager.comparator.DeviceComparator;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.device.protocol.CommandEncoder;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 底座设备命令发送工具类
 *
 */
public class DeviceCommandSender {

    /**
     * Looked up again at each send; null when the current user has no stored devices, and then
     * nothing is sent.
     */
    private static String deviceId = null;
    /**
     * Set together with deviceId and cleared on every lookup.
     */
    private static Device currentDevice = null;

    /**
     * Needs a logged-in user, since user.getUsername() is dereferenced. Both statics are cleared
     * first, so a device from an earlier call does not linger when the list is now empty.
     */
    private static String deviceId() {
        // 获取当前登录的帐号信息
        O2obUser user = Configuration.getO2OBUser();
        List<Device> dataList = DeviceService.getInstance().loadAllDevice(user.getUsername());
        currentDevice = null;
        deviceId = null;
        if (!dataList.isEmpty()) {
            // Sorts the service's list in place, then takes the first entry.
            Collections.sort(dataList, new DeviceComparator());
            currentDevice = dataList.get(0);
            deviceId = currentDevice.getDeviceId();
        }
        return deviceId;
    }

    public static void sendStatus(int status) {
        // sendStatus and sendLevel send the same {"status": n} shape and differ only in command
        // byte.
        sendRaw(deviceId(), (byte) 0x09, buildStatusJson(status));
    }

    public static void sendLevel(int level) {
        sendRaw(deviceId(), (byte) 0x0c, buildStatusJson(level));
    }

    public static void sendAudioFile(String file) {
        JSONObject json = new JSONObject();
        try {
            json.put("statusCode", 0);
            json.put("audioFileName", file);
            // Placed inside the try, so a failed put means nothing is sent.
            sendRaw(deviceId(), (byte) 0x1B, json);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
    }

    public static void sendLedState(boolean isOpen) {
        // true maps to 1 and false to 0.
        int ledStatus = isOpen ? 1 : 0;
        JSONObject ledStateJson = new JSONObject();
        try {
            ledStateJson.put("Led6Status", ledStatus);
            sendRaw(deviceId(), (byte) 0x21, ledStateJson);
        } catch (JSONException e) {
            Logger.e(e, "");
        }

    }

    public static void sendAlarmStatus(int status) {
        JSONObject alarmStatusJsonObject = new JSONObject();
        try {
            alarmStatusJsonObject.put("status", status);
            sendRaw(deviceId(), (byte) 0x23, alarmStatusJsonObject);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
    }

    public static void sendPasswordChange(String oldPwd, String newPwd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("oldPsd", oldPwd);
            obj.put("newPsd", newPwd);
            sendRaw(deviceId(), (byte) 0x2a, obj);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
    }

    public static void sendRelayStatus(int relayStatus) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", relayStatus);
            sendRaw(deviceId(), (byte) 0x2e, obj);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
    }

    public static void sendAudioStatus(int status) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("AudioStatus", status);
            sendRaw(deviceId(), (byte) 0x21, obj);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
    }

    /**
     * If the put fails, an empty object is returned, and callers still send it.
     */
    private static JSONObject buildStatusJson(int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
        } catch (JSONException e) {
            Logger.e(e, "");
        }
        return json;
    }

    public static void sendCommand(byte command) {
        // The command goes out with an empty-string payload and no JSON.
        sendRawEmpty(deviceId(), command);
    }

    private static void sendRaw(String deviceID, byte command, JSONObject obj) {
        // With no device, the command is dropped silently and the caller is not told.
        if (deviceID == null) {
            return;
        }
        DeviceCommander.send(deviceID, CommandEncoder.encodeJson(command, obj));
    }

    private static void sendRawEmpty(String deviceID, byte command) {
        if (deviceID == null) {
            return;
        }
        DeviceCommander.send(deviceID, CommandEncoder.encode(command, ""));
    }
}
