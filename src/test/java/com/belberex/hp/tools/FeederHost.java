package com.belberex.hp.tools;

import com.belberex.hp.Wait;

import android.os.Looper;

import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.http.GeneralCallback;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hosts.XmppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XMPP stand-in with the feeders of the run's data (stubs/data/sample.json) behind it, the
 * account the app remembers (13800000000, owner of feeders c7006051df01 and c7006051df02), and the
 * wait for the feeders' replies.
 */
final class FeederHost {

    static final String USER = "13800000000";

    private FeederHost() {
    }

    static XmppServer start() throws Exception {
        XmppServer server = XmppServer.start(new File("stubs/data/sample.json"));
        System.setProperty("hp.xmpp.port", String.valueOf(server.port()));
        return server;
    }

    /** As the app remembers an account: CONFIG's active user (the XMPP login) and the current user. */
    static void remember() {
        O2obCacheManager.cacheUserInfo(USER, "secret", "PHONE");
        O2obUser user = new O2obUser();
        user.setUsername(USER);
        user.setUsertype("PHONE");
        Configuration.setO2obUser(user);
    }

    static Device device(String deviceId, int state) {
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceName(deviceId);
        device.setDeviceUser(USER);
        device.setDeviceState(state);
        return device;
    }

    static Device store(String deviceId, int state) {
        Device device = device(deviceId, state);
        DeviceService.getInstance().saveDevice(device);
        return device;
    }

    /** Logs the app out (its own exit path) and drops the connection before the server goes. */
    static void stop(XmppServer server) throws Exception {
        final CountDownLatch out = new CountDownLatch(1);
        OpenFireManager.exitOpenfire(new GeneralCallback() {
            @Override
            public void getReturn() {
                out.countDown();
            }
        });
        out.await(10, TimeUnit.SECONDS);
        Wait.closeXmpp();
        server.stop();
        System.clearProperty("hp.xmpp.port");
        Configuration.setO2obUser(null);
    }

    /** Runs the main looper until the condition holds, up to 10 s (the first command logs in). */
}
