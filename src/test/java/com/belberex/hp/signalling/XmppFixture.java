package com.belberex.hp.signalling;

import com.belberex.hp.Wait;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.http.GeneralCallback;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import hosts.XmppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the XMPP stand-in on a free port for one test (with the run's data file, if given),
 * points the app at it (hp.xmpp.port), and afterwards closes the app's connection, stops the
 * stand-in and clears the app's static session state, which outlives a test in the shared class
 * loader.
 */
public class XmppFixture extends ExternalResource {

    public static final String USER = "13800000000";
    public static final String DEVICE = "c7006051df01";

    public XmppServer server;
    private final File data;

    public XmppFixture() {
        this(null);
    }

    public XmppFixture(File data) {
        this.data = data;
    }

    /** what/obj of the messages a screen's handler got */
    public final List<Message> handled = new CopyOnWriteArrayList<Message>();

    public final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handled.add(Message.obtain(msg));
        }
    };

    @Override
    protected void before() throws Exception {
        server = XmppServer.start(data);
        System.setProperty("hp.xmpp.port", String.valueOf(server.port()));
        reset();
    }

    @Override
    protected void after() {
        Wait.closeXmpp();
        server.stop();
        System.clearProperty("hp.xmpp.port");
        reset();
    }

    private static void reset() {
        Configuration.isLogin = false;
        Configuration.isInitData = false;
        Configuration.isCapture = false;
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
        Configuration.mConnectDeviceId = null;
        ConnectionState.getInstance().connected = false;
        DeviceCommander.isConnecting = false;
        DeviceCommander.autoReconnect = true;
        O2obEventHandler.getInstance().setHandler(null);
        MessageCenter.getInstance().registerHandler(null);
    }

    /** The remembered account (CONFIG's active user and its O2OB_USER row), loaded as at start. */
    public void rememberAccount() {
        O2obCacheManager.cacheUserInfo(USER, "secret", "PHONE");
        O2obUser user = new O2obUser();
        user.setUsername(USER);
        user.setNickname("Rex");
        user.setUsertype("PHONE");
        O2obUserService.getInstance().saveO2obUser(user);
        AppInitializer.init((O2obApplication) RuntimeEnvironment.getApplication());
    }

    /** The user's feeder: on line at the stand-in and stored as the user's device. */
    public Device ownFeeder(String deviceId) {
        server.addFeeder(deviceId, USER);
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceUser(USER);
        device.setDeviceName("Feeder " + deviceId);
        device.setDeviceNum(1);
        device.setDeviceState(0);
        device.setDeviceAudioType(1);
        DeviceService.getInstance().saveDevice(device);
        return device;
    }

    /** Logs in with the remembered account the way the app's login paths do (OpenFireManager.init). */
    public void login() {
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        // a second try: a relogin thread an earlier test left running may close the first connection
        for (int attempt = 0; attempt < 2 && !Boolean.TRUE.equals(result.get()); attempt++) {
            OpenFireManager.init(new GeneralCallback() {
                @Override
                public void getReturn(boolean ok) {
                    result.set(ok);
                }
            });
        }
        assertTrue("login", Boolean.TRUE.equals(result.get()));
        await("key and secret", new Condition() {
            @Override
            public boolean met() {
                return Configuration.AUTH_SECRET.length() > 0;
            }
        });
    }

    public Message lastHandled(int what) {
        for (int i = handled.size() - 1; i >= 0; i--) {
            if (handled.get(i).what == what) {
                return handled.get(i);
            }
        }
        return null;
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper until the condition holds, for up to 5 s. */
    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.met()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
