/*
 * Checks two heartbeat services and the daemon service against the XMPP fixture. capture() logs in
 * with a feeder owned by the user, then sets Configuration's capture flag, connected device and
 * heartbeat time, which the heartbeat services read. A heartbeat counts as answered once the
 * feeder has received command 29 and the heartbeat time has moved past its value at the start. The
 * daemon test leaves the app marked connected with no session at the server, and checks that only
 * the third start logs in again.
 */
package com.belberex.hp.signalling;

import android.app.Service;
import android.os.Looper;

import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.core.service.DaemonService;
import com.belberex.hp.signalling.service.HeartbeatService;

import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import hosts.Feeder;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.USER;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5, jobs 6 and 7: the video heartbeat (command 29 every 3 s while capturing, the 68 reply
 * keeping it alive) and its stop; core.service.DaemonService and core.service.HeartbeatService when
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatAndDaemonTest {

    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    /** Capturing the feeder's video, as RoomDetailActivity.startSendHeartbeat leaves it. */
    private Feeder capture() {
        xmpp.rememberAccount();
        Feeder feeder = xmpp.server.addFeeder(DEVICE, USER);
        xmpp.login();
        // These Configuration values are set after login, and the heartbeat time is set to now, so
        // each test's starting time is fresh.
        Configuration.isCapture = true;
        Configuration.setConnectDeviceId(DEVICE);
        Configuration.setHeartbeatTime(System.currentTimeMillis());
        return feeder;
    }

    private void awaitHeartbeatAnswered(final Feeder feeder, final long since) {
        await("heartbeat 29 answered by 68", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                // Both parts are needed: command 29 at the feeder shows a heartbeat was sent, and
                // the later heartbeat time shows its reply was handled.
                return feeder.commandTypes().contains(29) && Configuration.getHeartbeatTime() > since;
            }
        });
    }

    @Test
    public void videoHeartbeatIsSentWhileCapturingAndEndsWithTheService() throws Exception {
        Feeder feeder = capture();
        long started = Configuration.getHeartbeatTime();
        ServiceController<HeartbeatService> service = startHeartbeat(HeartbeatService.class);
        awaitHeartbeatAnswered(feeder, started);

        // RoomDetailActivity.stopSendHeartbeat stops the service: no heartbeat follows
        service.destroy();
        // The count of 29s is taken right after destroy and again after 3.3 s, a little over one 3
        // s interval, so a heartbeat still scheduled after the service ends would raise it.
        int sent = Collections.frequency(feeder.commandTypes(), 29);
        Thread.sleep(3300);
        assertEquals(sent, Collections.frequency(feeder.commandTypes(), 29));
    }

    @Test
    public void coreHeartbeatServiceSendsTheHeartbeatWhenStarted() {
        Feeder feeder = capture();
        long started = Configuration.getHeartbeatTime();
        ServiceController<com.belberex.hp.core.service.HeartbeatService> service =
                startHeartbeat(com.belberex.hp.core.service.HeartbeatService.class);
        awaitHeartbeatAnswered(feeder, started);
        service.destroy();
    }

    /**
     * Builds, creates and starts either heartbeat service with start id 1, with no intent of its
     * own.
     */
    private static <T extends Service> ServiceController<T> startHeartbeat(Class<T> type) {
        return Robolectric.buildService(type).create().startCommand(0, 1);
    }

    @Test
    public void daemonServiceLogsInAgainAfterThreeFailedChecks() throws Exception {
        xmpp.rememberAccount();
        // the app still counts itself connected, but has no session at the server
        ConnectionState.getInstance().connected = true;
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();

        daemon.startCommand(0, 1);
        daemon.startCommand(0, 2);
        // After two starts the main looper is idled for 500 ms, so anything the starts posted has
        // run; the user must still be offline, showing that two failed checks do not log in again.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(xmpp.server.isOnline(USER));

        // The third start is expected to bring the user online at the server and set
        // Configuration.isLogin.
        daemon.startCommand(0, 3);
        await("relogin", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.server.isOnline(USER) && Configuration.isLogin;
            }
        });
        daemon.destroy();
    }
}
