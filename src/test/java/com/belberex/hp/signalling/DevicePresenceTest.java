/*
 * Checks that the signalling sync service follows a feeder's presence. After login, the test
 * builds the service from the intent the login started and waits until the device's stored state
 * is 1. It then marks the feeder offline on the fixture's server and waits until the state is 0
 * and message 921 has been handled. Finally it looks for the device-list refresh broadcast among
 * those sent.
 */
package com.belberex.hp.signalling;

import android.content.Intent;

import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.signalling.service.SyncUserDataService;

import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, job 4: device presence sets each device's online state in the database and refreshes the lists. */
@RunWith(RobolectricTestRunner.class)
public class DevicePresenceTest {

    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    @Test
    public void rosterListenerOfTheSyncServiceTracksTheFeedersPresence() {
        xmpp.rememberAccount();
        xmpp.ownFeeder(DEVICE);
        MessageCenter.getInstance().registerHandler(xmpp.screen);
        xmpp.login();
        // the service login started
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SyncUserDataService> service = Robolectric.buildService(SyncUserDataService.class, started)
                .create().startCommand(0, 1);

        await("device on line", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return state() == 1;
            }
        });
        // Handled messages and recorded broadcasts are cleared first, so the later checks see only
        // what the offline change caused.
        xmpp.handled.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        xmpp.server.feeder(DEVICE).setOnline(false);
        // the device list refresh (921) is posted last
        await("device off line", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.lastHandled(921) != null && state() == 0;
            }
        });
        boolean refreshed = false;
        // Any one matching action among the recorded broadcasts is enough; the loop ORs each
        // comparison into the flag.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            refreshed |= "homepage.action.refreshDevieList".equals(sent.getAction());
        }
        assertTrue(refreshed);
        service.destroy();
    }

    /**
     * Reads the device's state from the database and returns -1 when it is null, so the waits
     * never unbox a null. A device whose state was never set stays at -1 and matches neither 1 nor
     * 0.
     */
    private static int state() {
        DeviceService devices = DeviceService.getInstance();
        Integer state = devices.loadDevice(devices.getDeviceKey(DEVICE)).getDeviceState();
        return state == null ? -1 : state;
    }
}
