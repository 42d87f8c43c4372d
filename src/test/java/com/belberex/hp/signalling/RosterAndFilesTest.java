/*
 * Checks ConnecMethod's and OpenFireManager's roster, registration, online-status and
 * file-transfer calls against the XMPP fixture's server. Most tests remember the account, add
 * feeders and log in, then call the app code. They then poll the server's records, the app's
 * roster, the database or Robolectric's broadcast list until the expected state appears. jid
 * builds a bare address from a device id and the server's domain, while state and sent read a
 * device's stored state and count the broadcasts of one action.
 */
package com.belberex.hp.signalling;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;

import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import hosts.Feeder;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.USER;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, job 8: roster friends, registration, online status and file transfer reach the server. */
@RunWith(RobolectricTestRunner.class)
public class RosterAndFilesTest {

    /**
     * A second feeder id distinct from DEVICE, so the roster and status tests can tell the two
     * devices apart.
     */
    private static final String NEW_DEVICE = "c7006051df09";

    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private String jid(String deviceId) {
        return deviceId + "@" + xmpp.server.domain();
    }

    @Test
    public void addFriendAndDeleteFriendsChangeTheRoster() {
        xmpp.rememberAccount();
        xmpp.login();
        xmpp.server.addFeeder(NEW_DEVICE);

        ConnecMethod.addFriend(NEW_DEVICE);
        await("friend added and present", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                // The friend counts as added only once the app's own roster shows the device's
                // presence as available, not when the call returns.
                return XmppConnecManager.getConnection().getRoster().getPresence(jid(NEW_DEVICE)).isAvailable();
            }
        });
        assertEquals("both Friends", xmpp.server.roster(USER).get(jid(NEW_DEVICE)));

        // deleteFriends returns true when it removed the entry, and false on the repeat, when the
        // roster no longer holds it.
        assertTrue(OpenFireManager.deleteFriends(NEW_DEVICE));
        assertFalse(xmpp.server.roster(USER).containsKey(jid(NEW_DEVICE)));
        assertFalse(OpenFireManager.deleteFriends(NEW_DEVICE));
    }

    @Test
    public void registCreatesTheAccountOnceThenReportsTheConflict() {
        // The same number registered twice must give REGISTSUC and then REGISTEXI, and the server
        // must hold the account after the first call.
        assertEquals(Constant.REGISTSUC, ConnecMethod.regist("13900000000", "pw"));
        assertTrue(xmpp.server.hasAccount("13900000000"));
        assertEquals(Constant.REGISTEXI, ConnecMethod.regist("13900000000", "pw"));
    }

    @Test
    public void onlineStatusOfEachListedDeviceComesFromTheRoster() {
        xmpp.rememberAccount();
        Device online = xmpp.ownFeeder(DEVICE);
        Device offline = xmpp.ownFeeder(NEW_DEVICE);
        // The second feeder is set offline before login, so its presence already differs from
        // DEVICE's when the app connects.
        xmpp.server.feeder(NEW_DEVICE).setOnline(false);
        xmpp.login();
        final List<Device> devices = Arrays.asList(online, offline);

        // Each call names one device and its index in the list (0 and 1). The wait expects state 1
        // for the online feeder, 0 for the offline one, and two refresh broadcasts, matching the
        // two calls.
        ConnecMethod.getOnlineStatus(devices, DEVICE, 0);
        ConnecMethod.getOnlineStatus(devices, NEW_DEVICE, 1);
        await("states", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return state(DEVICE) == 1 && state(NEW_DEVICE) == 0
                        && sent("homepage.action.refreshDevieList") == 2;
            }
        });
    }

    /**
     * Returns -1 for a null state, so comparing with 0 or 1 never unboxes a null.
     */
    private static int state(String deviceId) {
        Integer state = DeviceService.getInstance().loadDevice(DeviceService.getInstance().getDeviceKey(deviceId)).getDeviceState();
        return state == null ? -1 : state;
    }

    private static int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void talkFileIsTakenByTheFeeder() throws Exception {
        xmpp.rememberAccount();
        final Feeder feeder = xmpp.server.addFeeder(DEVICE, USER);
        xmpp.login();
        File recording = folder.newFile("talk.amr");
        // 10000 bytes all set to 7 give a known content that the feeder's copy is compared against
        // byte for byte.
        byte[] content = new byte[10000];
        Arrays.fill(content, (byte) 7);
        FileOutputStream out = new FileOutputStream(recording);
        out.write(content);
        out.close();

        ConnecMethod.sendTalkFile(jid(DEVICE), recording.getPath());
        await("file at the feeder", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return feeder.files().containsKey("talk.amr");
            }
        });
        assertArrayEquals(content, feeder.files().get("talk.amr"));
    }

    @Test
    public void fileFromTheFeederIsSavedAndAnnounced() throws Exception {
        xmpp.rememberAccount();
        final Feeder feeder = xmpp.server.addFeeder(DEVICE, USER);
        xmpp.login();
        Context context = RuntimeEnvironment.getApplication();

        // The test waits until the connection's service discovery lists the file-transfer profile
        // before the feeder offers a file.
        ConnecMethod.getOnLineFile(context);
        await("file transfer enabled", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return ServiceDiscoveryManager.getInstanceFor(XmppConnecManager.getConnection())
                        .includesFeature("http://jabber.org/protocol/si/profile/file-transfer");
            }
        });
        final byte[] snapshot = "snapshot bytes".getBytes("UTF-8");
        final String to = XmppConnecManager.getConnection().getUser();
        final boolean[] offered = {false};
        // sendFile runs on its own thread while this thread watches for the announcement; the
        // one-element array lets the lambda hand back its boolean result.
        Thread sending = new Thread(() -> offered[0] = feeder.sendFile(to, "snap.jpg", snapshot));
        sending.start();

        // the path is announced once the file is whole
        final File saved = new File(Environment.getExternalStorageDirectory(), "snap.jpg");
        // Polls every millisecond for up to 5 s for the file_receiver broadcast. The length is
        // checked right after it: 14 is the byte count of "snapshot bytes", so the file must be
        // whole by the time it is announced.
        for (long end = System.currentTimeMillis() + 5000; sent("file_receiver") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        assertEquals(14, saved.length());
        sending.join(5000);
        assertTrue(offered[0]);
        assertArrayEquals(snapshot, Files.readAllBytes(saved.toPath()));
        assertEquals(1, sent("file_receiver"));
    }
}
