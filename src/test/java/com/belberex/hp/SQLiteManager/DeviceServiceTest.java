/*
 * Runs DeviceService against each test's own database. It covers a save and reload of every
 * column, lookup by device id in any letter case, the login update that rewrites the row found by
 * server id, and the batch upsert, list and delete calls. The FreshServices rule drops the service
 * singletons around each test so every test opens a new session.
 */
package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private DeviceService service;

    @Before
    public void setUp() {
        service = DeviceService.getInstance();
    }

    /**
     * Fills only the device id, server id, user and name; all other columns stay null, so a test
     * that needs an audio type or icon sets it afterwards.
     */
    private static Device device(String deviceId, String serverId, String user, String name) {
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setDeviceServerId(serverId);
        device.setDeviceUser(user);
        device.setDeviceName(name);
        return device;
    }

    @Test
    public void deviceIsSavedAndLoadedBackWithAllColumns() {
        // The null first argument lets the database assign the key that saveDevice returns; the
        // upper-case "AB12CD" is expected back as "ab12cd".
        long key = service.saveDevice(new Device(null, "AB12CD", "17", "feeder.ddns", "Kitchen", "icon_ab12cd.png",
                "alice", "T1", "a beagle", "12", "1.2", "1", "fw-3", "192.168.1.5", "aa:bb:cc", "law",
                "doodle.png", "/photos/last.jpg", "1500000000", 1, 42, 2, 80));
        // Without clearing the session, loadDevice would return the same cached object and the
        // column checks would say nothing about storage.
        FreshServices.forgetLoadedEntities();

        Device device = service.loadDevice(key);
        assertEquals(Long.valueOf(key), device.getId());
        assertEquals("ab12cd", device.getDeviceId());
        assertEquals("17", device.getDeviceServerId());
        assertEquals("feeder.ddns", device.getDeviceDdns());
        assertEquals("Kitchen", device.getDeviceName());
        assertEquals("icon_ab12cd.png", device.getDeviceIcon());
        assertEquals("alice", device.getDeviceUser());
        assertEquals("T1", device.getDeviceType());
        assertEquals("a beagle", device.getDeviceIntroduce());
        assertEquals("12", device.getDeviceVersionCode());
        assertEquals("1.2", device.getDeviceVersionName());
        assertEquals("1", device.getDeviceFirmwareStatus());
        assertEquals("fw-3", device.getDeviceFirmwareVersion());
        assertEquals("192.168.1.5", device.getDeviceIpAddress());
        assertEquals("aa:bb:cc", device.getDeviceMacAddress());
        assertEquals("law", device.getDeviceLawInfo());
        assertEquals("doodle.png", device.getDeviceDoodlePicture());
        assertEquals("/photos/last.jpg", device.getLastPhotoPath());
        assertEquals("1500000000", device.getLastPhotoTime());
        assertEquals(Integer.valueOf(1), device.getDeviceState());
        assertEquals(Integer.valueOf(42), device.getDeviceNum());
        assertEquals(Integer.valueOf(2), device.getDeviceAudioType());
        assertEquals(Integer.valueOf(80), device.getDeviceAudioVolume());

        // The id is stored lower-cased, and found whatever case it is asked for in.
        assertEquals(key, service.getDeviceKey("AB12CD"));
        assertEquals("Kitchen", service.getDevicenName("Ab12Cd"));
        // An unknown id gives key 0 rather than an exception, and getDevice gives null for it.
        assertEquals(0, service.getDeviceKey("ffffff"));
        assertNull(service.getDevice("ffffff"));
    }

    @Test
    public void loginUpdateWritesTheAudioAndPetFieldsOfTheServerId() {
        long key = service.saveDevice(device("c1", "99", "carol", "Old name"));
        service.saveDevice(device("c2", "100", "carol", "Other"));

        // The update carries "C1" and a new name for server id 99. Afterwards that row has the new
        // name, icon, introduction and audio type, but its stored id stays "c1", and carol's other
        // device keeps its name.
        Device changed = device("C1", "99", "carol", "New name");
        changed.setDeviceAudioType(2);
        changed.setDeviceIcon("new_icon.png");
        changed.setDeviceIntroduce("a tabby");
        service.updateLoginDevice(changed);
        FreshServices.forgetLoadedEntities();

        Device device = service.loadDevice(key);
        assertEquals(Integer.valueOf(2), device.getDeviceAudioType());
        assertEquals("new_icon.png", device.getDeviceIcon());
        assertEquals("New name", device.getDeviceName());
        assertEquals("c1", device.getDeviceId());
        assertEquals("a tabby", device.getDeviceIntroduce());
        assertEquals("Other", service.getDevicenName("c2"));
    }

    @Test
    public void batchSavesUpsertOnTheDeviceId() {
        service.saveDevice(device("d1", "1", "dave", "First"));
        // "D1" matches the saved "d1" despite the case, so the batch renames that row and inserts
        // only d2, which leaves two devices for dave.
        service.insertOrUpdateDevice(Arrays.asList(device("D1", "1", "dave", "Renamed"), device("d2", "2", "dave", "Second")));
        FreshServices.forgetLoadedEntities();

        assertEquals(2, service.loadAllDevice("dave").size());
        assertEquals("Renamed", service.getDevicenName("d1"));

        // saveDeviceLists adds d3 as a third row. deleteAllDevice then empties the table for every
        // user, as the no-argument loadAllDevice shows.
        service.saveDeviceLists(Arrays.asList(device("d3", "3", "dave", "Third")));
        assertEquals(3, service.loadAllDevice("dave").size());
        service.deleteAllDevice();
        assertTrue(service.loadAllDevice().isEmpty());
    }
}
