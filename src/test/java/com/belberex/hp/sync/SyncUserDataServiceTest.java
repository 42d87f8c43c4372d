/*
 * Runs SyncUserDataService actions against an HTTP backend loaded with sample data and checks what
 * reaches the database, the unread counters and the icon files. sync gives the service one start
 * command with an action; the work goes on after startCommand returns, so each test polls with
 * Wait.waitFor for the broadcast or stored values that the action ends with. The remembered phone
 * account has an empty nickname, so any nickname found afterwards came from the server.
 */
package com.belberex.hp.sync;

import com.belberex.hp.Wait;

import android.content.Intent;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.file.FileUtils;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.util.O2obCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import hosts.HttpBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncUserDataServiceTest {

    private static final String USER = "13800000000";

    @Rule
    public FreshServices freshServices = new FreshServices();

    private O2obApplication app;
    private HttpBackend backend;

    @Before
    public void startHost() throws Exception {
        app = (O2obApplication) RuntimeEnvironment.getApplication();
        backend = Host.start();
        Host.remember(USER, "PHONE", "");
    }

    @After
    public void stopHost() {
        Host.stop(backend);
    }

    private void sync(String action) {
        // The service gets one start command and is not destroyed; each call builds a new
        // instance.
        Robolectric.buildService(SyncUserDataService.class,
                new Intent(app, SyncUserDataService.class).setAction(action)).create().startCommand(0, 1);
    }

    /**
     * Stores a device row owned by USER with its icon name, version code and admin style "1", as
     * if an earlier sync had saved it.
     */
    private static Device storeDevice(String deviceId, String sysVersion) {
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceUser(USER);
        device.setDeviceIcon(FileUtils.getDeviceIconName(deviceId));
        device.setDeviceVersionCode(sysVersion);
        device.setAdminUserStyle("1");
        DeviceService.getInstance().saveDevice(device);
        return device;
    }

    private static byte[] read(String path) throws Exception {
        File file = new File(path);
        // Returns null for a missing file, so waitFor can poll until the file is written instead
        // of failing on the first read.
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Test
    public void syncAccountDataSavesTheAccountItsDevicesCountsAndIcon() throws Exception {
        // This device is absent from the sample data, so a full sync should delete it.
        storeDevice("c70060519999", "204");   // no longer on the server
        sync("com.belberex.action.sync_account_data");

        final String userIcon = FileUtils.getBaseDir() + "/" + AnalyticsManager.getInstance().getUserId();
        // All three must hold: the done broadcast alone does not show that the counters and the
        // icon file are written.
        Wait.waitFor(() -> Host.sent("com.belberex.action.handle_account_data")
                && O2obCacheManager.getUnreadPuVersionInfo(USER) == 2 && read(userIcon) != null);

        // Three devices remain, those from the server's list; the stale row no longer exists.
        assertEquals(3, DeviceService.getInstance().loadAllDevice(USER).size());
        assertNull(DeviceService.getInstance().getDevice("c70060519999"));
        Device lucky = DeviceService.getInstance().getDevice("c7006051df01");
        assertEquals(Integer.valueOf(101), lucky.getDeviceNum());
        assertEquals("Lucky", lucky.getDeviceName());
        assertEquals("204", lucky.getDeviceVersionCode());
        assertEquals("1", DeviceService.getInstance().getDevice("c7006051df02").getDeviceFirmwareStatus());
        assertEquals("0", DeviceService.getInstance().getDevice("c7006051df03").getAdminUserStyle());

        // Clearing the greenDAO session's identity cache makes the next read come from the
        // database rather than from objects cached earlier in the test.
        O2obApplication.getDaoSession(app).clear();
        O2obUser user = O2obUserService.getInstance().getO2obUser(USER);
        assertEquals("Amy", user.getNickname());
        assertEquals("r8K2pQ", user.getUserPass());
        // The account's deviceToken on the server must be the push agent's registration id.
        assertEquals(app.getPushAgent().getRegistrationId(), backend.account(USER).getString("deviceToken"));

        assertEquals(backend.unreadAmount(USER), O2obCacheManager.getUnreadMessageAmount(USER));
        assertEquals(1, O2obCacheManager.getUnreadCuVersionInfo(USER));    // app 1.1 (2) > installed 1
        assertArrayEquals(backend.image("userIcon", USER + "_PHONE.png"), read(userIcon));
    }

    @Test
    public void loadDeviceListSavesTheDevicesAndAsksForAReload() {
        // The wait is on the reload broadcast, which the action sends after saving the list.
        sync("com.belberex.action.load_device_list");

        Wait.waitFor(() -> Host.sent("com.belberex.action.refresh_device_list"));
        assertEquals(3, DeviceService.getInstance().loadAllDevice(USER).size());
    }

    @Test
    public void refreshAccountInfoCountsFromTheStoredDevices() {
        // Only one device is stored and none are fetched, so the counter below reaches 1, where a
        // full sync of the server's three devices reached 2.
        storeDevice("c7006051df01", "204");
        sync("com.belberex.action.refresh_account_info");

        Wait.waitFor(() -> O2obCacheManager.getUnreadPuVersionInfo(USER) == 1
                && O2obCacheManager.getUnreadMessageAmount(USER) == backend.unreadAmount(USER));
        assertEquals(1, O2obCacheManager.getUnreadCuVersionInfo(USER));
        assertEquals(true, Host.sent("com.belberex.action.refresh_unread_num"));
    }

    @Test
    public void downloadUserIconFetchesTheIconsWhereTheScreensReadThem() throws Exception {
        storeDevice("c7006051df01", "204");
        sync("com.belberex.action.download_user_icon");

        // MainActivity reads the user icon, MessageDetailActivity a message's device icon, here
        final String userIcon = FileUtils.getBaseDir() + "/" + AnalyticsManager.getInstance().getUserId();
        // The device icon file name comes from getFileName, which differs from the
        // getDeviceIconName used when a device is stored.
        final String deviceIcon = FileUtils.getBaseDir() + "/" + FileUtils.getFileName("c7006051df01");
        Wait.waitFor(() -> read(userIcon) != null && read(deviceIcon) != null
                && Host.sent("com.belberex.action.update_device_icon"));
        assertArrayEquals(backend.image("userIcon", USER + "_PHONE.png"), read(userIcon));
        assertArrayEquals(backend.image("deviceIcon", "deviceIcon_c7006051df01.png"), read(deviceIcon));
        // Both icon broadcasts must have gone out, the device one checked in the wait and the user
        // one here.
        assertEquals(true, Host.sent("com.belberex.action.update_user_icon"));
    }

    @Test
    public void aSyncTheServerCannotAnswerKeepsTheDevicesAndSaysSo() {
        storeDevice("c70060519999", "204");
        backend.stop();
        // Sets the port again so the app aims at the now closed port, and its requests there fail.
        System.setProperty(HttpBackend.PORT_PROPERTY, String.valueOf(backend.port()));   // nobody answers there now
        sync("com.belberex.action.load_device_list");

        // The failure is reported only as a toast, so the test waits for that text.
        Wait.waitFor(() -> app.getString(R.string.load_data_failure).equals(ShadowToast.getTextOfLatestToast()));
        // A failed load leaves the stored device in place.
        assertEquals(1, DeviceService.getInstance().loadAllDevice(USER).size());
    }
}
