/*
 * Exercises the app's XMPP login paths against a local XMPP server that the fixture starts for
 * each test: login through the connect service or OpenFireManager, recovery after a dropped or
 * refused connection, and logout. Each test first stores the remembered account with
 * rememberAccount, because every login path reads its user from that state. It then drives the app
 * and polls with await, which idles the main looper between checks, until the app's static flags
 * and the server's view of the user agree.
 */
package com.belberex.hp.signalling;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.MainActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.connection.ConnectionState;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.service.OpenFireConnectService;
import com.belberex.hp.signalling.service.SyncUserDataService;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.O2obEventHandler;
import com.belberex.hp.util.http.GeneralCallback;

import org.jivesoftware.smack.Connection;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.USER;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, jobs 1 and 2: login with the remembered account, reconnect, logout; issue 16: a lost or refused connection is replaced. */
@RunWith(RobolectricTestRunner.class)
public class XmppLoginTest {

    /**
     * Not annotated as a rule on its own; it runs only as the inner link of the chain below, which
     * fixes its order against FreshServices.
     */
    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    @Test
    public void connectServiceLogsInWithTheRememberedAccountAndStoresTheSigningKey() {
        xmpp.rememberAccount();
        // The service is created and then given one start command (flags 0, start id 1), as the
        // system would after a startService call.
        ServiceController<OpenFireConnectService> service = Robolectric.buildService(OpenFireConnectService.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenFireConnectService.class)).create().startCommand(0, 1);

        // Login finishes off the main thread, and the fixture reset AUTH_KEY to an empty string,
        // so a non-empty key shows the login has stored its result.
        await("signing key", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return Configuration.AUTH_KEY.length() > 0;
            }
        });
        assertTrue(Configuration.isLogin);
        assertTrue(xmpp.server.isOnline(USER));
        // Index 0 is the key and index 1 the secret the server issued, matching the two asserts
        // below.
        String[] issued = xmpp.server.security(USER);
        assertEquals(issued[0], Configuration.AUTH_KEY);
        assertEquals(issued[1], Configuration.AUTH_SECRET);
        // the key request takes its reply and leaves the connection
        await("key request ended", () -> {
            // The method is not public, so reflection reaches it; an empty collection means the
            // collector opened for the key request was removed once its reply arrived.
            Method collectors = Connection.class.getDeclaredMethod("getPacketCollectors");
            collectors.setAccessible(true);
            return ((Collection<?>) collectors.invoke(XmppConnecManager.getConnection())).isEmpty();
        });
        // login starts the signalling sync service (stopped again on logout)
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // getNextStartedService takes the first start the app recorded, so the sync service must
        // be that first one.
        assertEquals(SyncUserDataService.class.getName(), started.getComponent().getClassName());
        // Destroying the service here runs its teardown before the fixture closes the connection
        // after the test.
        service.destroy();
    }

    @Test
    public void aNetworkChangeWithNoSessionStartsTheConnectService() {
        xmpp.rememberAccount();
        // The service is only created, not started, and no login has run, so the app has no
        // session when the broadcast below arrives.
        Robolectric.buildService(SyncUserDataService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        await("connect service started", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                shadowOf(Looper.getMainLooper()).idle();
                // peek leaves the intent queued, so repeated polls see the same first start
                // instead of consuming it.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
                return started != null && started.getComponent().getClassName().equals(OpenFireConnectService.class.getName());
            }
        });
    }

    @Test
    public void crashReconnectLogsInAgainAfterADroppedConnection() {
        xmpp.rememberAccount();
        xmpp.server.addFeeder(DEVICE, USER);
        xmpp.login();
        // The server closes the user's connection, and the wait below holds until the app has
        // cleared both connected and isLogin.
        xmpp.server.dropConnections(USER);
        await("drop noticed", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return !ConnectionState.getInstance().connected && !Configuration.isLogin;
            }
        });

        final AtomicBoolean answered = new AtomicBoolean();
        // The reconnect starts only after the drop is noticed, so it begins from the logged-out
        // state.
        OpenFireManager.crashReconnect(new GeneralCallback() {
            @Override
            public void getReturn() {
                answered.set(true);
            }
        });
        await("relogin", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return answered.get();
            }
        });
        assertTrue(Configuration.isLogin);
        // getConnection is read again here, so this checks the connection created by the relogin.
        assertTrue(XmppConnecManager.getConnection().isAuthenticated());
        assertTrue(xmpp.server.isOnline(USER));
        // device replies reach the screens over the new connection
        O2obEventHandler.getInstance().setHandler(xmpp.screen);
        // Sends command byte 34 with an empty payload to the feeder that addFeeder put on line;
        // the wait below checks that a message with what 936 reaches the screen.
        OpenFireManager.sendMsg(DEVICE, ConnecMethod.packageCommand((byte) 34, ""));
        await("equipment status", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.lastHandled(936) != null;
            }
        });
    }

    @Test
    public void mainActivityReconnectsThroughDeviceCommanderWhenNotLoggedIn() {
        xmpp.rememberAccount();
        xmpp.server.addFeeder(DEVICE, USER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner's visibility is what the test reads as the home screen's connection state.
        View banner = activity.findViewById(R.id.layout_network_not_available);

        await("login from the home screen", () -> xmpp.server.isOnline(USER) && banner.getVisibility() == View.GONE
                && Configuration.AUTH_SECRET.length() > 0);
        // After a successful login the commander must no longer be marked as connecting and must
        // still reconnect automatically.
        assertFalse(DeviceCommander.isConnecting);
        assertTrue(DeviceCommander.autoReconnect);

        // a dropped connection: a pull logs in again on a new connection, with a new key and secret
        String secret = Configuration.AUTH_SECRET;
        xmpp.server.dropConnections(USER);
        await("drop shown", () -> banner.getVisibility() == View.VISIBLE);
        // A pull on the home screen; the test expects it to log in again on a new connection.
        activity.onRefresh(null);
        // A secret that differs from the one captured before the drop proves that a new login took
        // place.
        await("login again", () -> banner.getVisibility() == View.GONE && !secret.equals(Configuration.AUTH_SECRET));
        assertEquals(xmpp.server.security(USER)[1], Configuration.AUTH_SECRET);
        O2obEventHandler.getInstance().setHandler(xmpp.screen);
        OpenFireManager.sendMsg(DEVICE, ConnecMethod.packageCommand((byte) 34, ""));
        await("equipment status", () -> xmpp.lastHandled(936) != null);
    }

    @Test
    public void aRefusedLoginIsFollowedByAnAcceptedOne() {
        xmpp.rememberAccount();
        // The server refuses the user's login until this is switched off again.
        xmpp.server.refuse(USER, true);
        final AtomicReference<Boolean> refused = new AtomicReference<Boolean>();
        OpenFireManager.init(new GeneralCallback() {
            @Override
            public void getReturn(boolean ok) {
                refused.set(ok);
            }
        });
        // Checked straight after init with no wait, so the test relies on init calling its
        // callback before it returns.
        assertEquals(Boolean.FALSE, refused.get());
        xmpp.server.refuse(USER, false);
        // The fixture's login makes up to two attempts and asserts that one of them succeeded.
        xmpp.login();
        assertTrue(xmpp.server.isOnline(USER));
    }

    @Test
    public void exitOpenfireLogsOutAndStopsTheSyncService() {
        xmpp.rememberAccount();
        xmpp.login();
        final AtomicBoolean answered = new AtomicBoolean();
        OpenFireManager.exitOpenfire(new GeneralCallback() {
            @Override
            public void getReturn() {
                answered.set(true);
            }
        });
        await("logout", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                // Both are needed: the callback alone does not show that the server has seen the
                // user go offline.
                return answered.get() && !xmpp.server.isOnline(USER);
            }
        });
        assertFalse(Configuration.isLogin);
        assertFalse(ConnectionState.getInstance().connected);
        // The first stop the app recorded must be the sync service that the login started.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SyncUserDataService.class.getName(), stopped.getComponent().getClassName());
    }
}
