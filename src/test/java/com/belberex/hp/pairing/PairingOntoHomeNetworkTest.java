/*
 * Robolectric tests for the pairing wizard's last steps: the home Wi-Fi goes to the feeder, the
 * feeder goes onto the home network and the XMPP server, and the feeder is added to the account,
 * plus the add step's cancel paths and the failure screens. Each test drives screens with Wizard's
 * static helpers and checks three places: what a PairingFeeder socket peer received, what the XMPP
 * fixture's server holds (roster, commands per feeder), and what DeviceService stores. setUp
 * caches the signed-in phone user and the DHCP gateway, then has the fixture remember the account.
 * tearDown cancels a wizard that is still open before stopping the feeder.
 */
package com.belberex.hp.pairing;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.fragment.AddDeviceToAccountFragment;
import com.belberex.hp.fragment.ConnectFailFragment;
import com.belberex.hp.fragment.NetworkConnectFragment;
import com.belberex.hp.fragment.WifiChooserFragment;
import com.belberex.hp.signalling.XmppFixture;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.sync.Host;
import com.belberex.hp.util.O2obCommonValues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import hosts.Feeder;
import hosts.HttpBackend;
import hosts.PairingFeeder;

import static com.belberex.hp.pairing.Wizard.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs 4-5: the feeder onto the home network and the XMPP server, then into the account. */
@RunWith(RobolectricTestRunner.class)
public class PairingOntoHomeNetworkTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    /**
     * The fixture loads its accounts and feeders from the sample data file; tests reach its server
     * as xmpp.server.
     */
    @Rule
    public XmppFixture xmpp = new XmppFixture(new File("stubs/data/sample.json"));

    /**
     * Set only by tests that start a feeder; tearDown stops it, and it stays null otherwise.
     */
    private PairingFeeder feeder;
    /**
     * The wizard under test; tearDown cancels it unless it is already finishing.
     */
    private Activity activity;

    @Before
    public void setUp() {
        phone();
        xmpp.rememberAccount();
    }

    @After
    public void tearDown() {
        // The wizard is cancelled first, which per Wizard.cancel stops its timers and socket, and
        // only then is the feeder's side stopped.
        if (activity != null) {
            cancel(activity);
        }
        if (feeder != null) {
            feeder.stop();
        }
    }

    @Test
    public void sendsTheHomeWifiToTheFeederFollowsItOntoTheHomeNetworkAndAddsIt() throws Exception {
        // The feeder serves WIFI_LIST and, once given a network, signs in to the fixture's server
        // as feeder01.
        feeder = new PairingFeeder(WIFI_LIST, 40).joinsHomeNetworkAt(xmpp.server, "feeder01").start();
        activity = toTheHomeWifiList();
        ListView list = (ListView) activity.findViewById(R.id.wifi_list_view);
        shadowOf(list).populateItems();
        // Position 2 is Cafe, the third element of WIFI_LIST: the non-object 7 at index 1 still
        // gets its own row, so row positions match array indexes.
        shadowOf(list).performItemClick(2); // Cafe is open: no password asked
        idle();
        assertTrue(current(activity) instanceof NetworkConnectFragment);

        // Done once the app has asked the phone to join Cafe, after handing the network to the
        // feeder. WifiConfiguration keeps the SSID in quotes.
        await(5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "\"Cafe\"".equals(lastJoined().SSID);
            }
        });
        // The settings the feeder got over the socket: the SSID, security type 0 for an open
        // network, and the signed-in user as mDeviceId.
        JSONObject settings = new JSONObject(feeder.accessPointInfo());
        assertEquals("Cafe", settings.getString("mSSID"));
        assertEquals(0, settings.getInt("mSecureType"));
        assertEquals(USER, settings.getString("mDeviceId"));

        // The phone reports reaching Cafe; the add step must then show within 10 s.
        joined();
        awaitScreen(activity, AddDeviceToAccountFragment.class, 10);
        // The account's roster holds the feeder's XMPP address with a two-way subscription.
        assertEquals("both Friends", xmpp.server.roster(USER).get("feeder01@xmpp.example"));
        // Waits for the feeder to receive a command of type 28 over XMPP.
        await(5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return xmpp.server.feeder("feeder01").commandTypes().contains(28);
            }
        });
        // saved in the app, and kept by a pull: the HTTP stand-in lists what the feeder accepted
        HttpBackend http = Host.start();
        try {
            // Advances the main looper clock 3 s so delayed work runs; by then the wizard must be
            // finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(activity.isFinishing());
            // A pull from the backend must leave the feeder's row owned by the signed-in user.
            Host.syncAccount();
            assertEquals(USER, DeviceService.getInstance().getDevice("feeder01").getDeviceUser());
        } finally {
            Host.stop(http);
        }
    }

    @Test
    public void theFeederReachingTheHomeNetworkWhileTheAppIsAwayOpensTheAddStep() throws Exception {
        feeder = new PairingFeeder(WIFI_LIST, 40).joinsHomeNetworkAt(xmpp.server, "feeder01").start();
        ActivityController<HappyPetActivity> wizard = wizard();
        activity = wizard.get();
        // This join is onto the feeder's own access point, which leads to the home Wi-Fi list.
        joined();
        awaitScreen(activity, WifiChooserFragment.class, 5);
        ListView list = (ListView) activity.findViewById(R.id.wifi_list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        idle();
        await(5, () -> "\"Cafe\"".equals(lastJoined().SSID));
        wizard.pause().stop().saveInstanceState(new Bundle()); // the Home key

        // This second join is onto Cafe, made while the activity is stopped.
        joined();
        awaitScreen(activity, AddDeviceToAccountFragment.class, 10);
        wizard.restart().start().resume();
    }

    @Test
    public void addsTheFeederToTheAccountWithItsDefaultPlansAndClosesTheWizard() throws Exception {
        // The feeder is already online on the server, so this test skips the socket steps and
        // places the add step by hand.
        final Feeder online = xmpp.server.addFeeder("feeder01");
        activity = startWizard(); // its first step prepares the device the QR names
        // That step also signs out of XMPP on a thread of its own (OpenFireManager.exitOpenfire),
        // which ends on a fresh connection; the add step signs in again after it.
        await(5, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The connection field is private and static, hence the reflection and get(null).
                // A non-null value ends the wait.
                Field connection = XmppConnecManager.class.getDeclaredField("connection");
                connection.setAccessible(true);
                return connection.get(null) != null;
            }
        });
        // The add step gets an empty Bundle as its arguments and replaces whatever the container
        // holds, so current() returns it.
        Fragment add = new AddDeviceToAccountFragment();
        add.setArguments(new Bundle());
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, add).commit();
        idle();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertEquals(USER, DeviceService.getInstance().getDevice("feeder01").getDeviceUser());
        // The online feeder must receive a command of type 24 after the add.
        await(5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return online.commandTypes().contains(24);
            }
        });
        // The first command the feeder received carries three entries in CONTENT.newPlan.
        assertEquals(3, new JSONObject(online.commands().get(0)).getJSONObject("CONTENT").getJSONArray("newPlan").length());
    }

    @Test
    public void closingOrLeavingTheAddStepDropsItsPendingSteps() {
        // Resets the pending device, then names feeder01 in it, the id the assertion at the end of
        // each pass looks up.
        Configuration.setPrepareAddDevice(null);
        Configuration.getPrepareAddDevice().setDeviceId("feeder01");
        for (boolean close : new boolean[] {true, false}) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            host.setContentView(R.layout.layout_add_device_process);
            Fragment add = new AddDeviceToAccountFragment();
            add.setArguments(new Bundle());
            // addToBackStack is what lets popBackStackImmediate in the second pass remove the step
            // as the Back key would.
            host.getFragmentManager().beginTransaction().replace(R.id.fragment_container, add).addToBackStack(null).commit();
            // Runs the commit now so the fragment's views exist before the title button is
            // clicked.
            host.getFragmentManager().executePendingTransactions();
            if (close) {
                host.findViewById(R.id.common_title_button_right).performClick();
                answerDialog(true);
                assertTrue(host.isFinishing());
            } else {
                host.getFragmentManager().popBackStackImmediate(); // the Back key
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The message "close true" or "close false" tells which pass failed.
            assertNull("close " + close, DeviceService.getInstance().getDevice("feeder01"));
        }
    }

    @Test
    public void eachFailureItemShowsItsTextAndLeaves() {
        // Each pair is a failure key passed as CONNECT_FAIL_ITEM and the body text that key must
        // show; all nine are checked in a fresh host.
        String[][] items = {
                {O2obCommonValues.AP_CONNECT_FAIL, app().getString(R.string.connect_product_fail_body)},
                {O2obCommonValues.AP_SEARCH_FAIL, app().getString(R.string.search_wifiap_fail_body)},
                {O2obCommonValues.NETWORK_CONNECT_FAIL, app().getString(R.string.connect_network_fail_body)},
                {O2obCommonValues.TEST_NETWORK_FAIL, app().getString(R.string.test_network_fail_body)},
                {O2obCommonValues.WIFI_CONNECT_FAIL, app().getString(R.string.connect_wifi_fail_body)},
                {O2obCommonValues.ACCOUNT_SERVICE_CONNECT_FAIL, app().getString(R.string.connect_account_service_fail_body)},
                {O2obCommonValues.ADDING_DEVICE_USER_NOT_EXISTS, app().getString(R.string.adding_device_user_not_exists)},
                {O2obCommonValues.ADDING_DEVICE_ALREAY_ADD, app().getString(R.string.adding_device_alreay_add)},
                {O2obCommonValues.ADDING_DEVICE_FAIL, app().getString(R.string.adding_device_fail)}};
        for (String[] item : items) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            host.setContentView(R.layout.layout_add_device_process);
            Fragment fail = new ConnectFailFragment();
            Bundle args = new Bundle();
            args.putString(O2obCommonValues.CONNECT_FAIL_ITEM, item[0]);
            fail.setArguments(args);
            host.getFragmentManager().beginTransaction().add(R.id.fragment_container, fail).commit();
            idle();
            // The key is the assertion message, so a failure names the item that showed the wrong
            // text.
            assertEquals(item[0], item[1], text(host, R.id.connect_fail_body));
            host.findViewById(R.id.next_step).performClick();
            // The next-step button must finish the host for every item.
            assertTrue(item[0], host.isFinishing());
        }
    }
}
