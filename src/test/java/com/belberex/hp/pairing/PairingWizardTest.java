/*
 * Robolectric tests for the wizard's first steps: the intro screen, joining the feeder's open
 * access point named in the QR, reading the feeder's Wi-Fi list over a socket, and picking the
 * home network with its password. Other tests cover the failure paths: a feeder that never
 * answers, a refused socket, a join seen after the app comes back, and WifiAdmin declining an EAP
 * network. Screens are driven with Wizard's helpers. A PairingFeeder on this machine plays the
 * feeder's socket, and setUp points the phone's gateway at it. tearDown cancels an open wizard
 * before stopping any feeder.
 */
package com.belberex.hp.pairing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.fragment.ConnectFailFragment;
import com.belberex.hp.fragment.NetworkConnectFragment;
import com.belberex.hp.fragment.PairingConnectProductFragment;
import com.belberex.hp.fragment.WifiChooserFragment;
import com.belberex.hp.fragment.WifiTypePasswordFragment;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.WifiAdmin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import hosts.PairingFeeder;

import static com.belberex.hp.pairing.Wizard.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs 1-3: the intro, joining the feeder's access point and its Wi-Fi list, choosing the home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class PairingWizardTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    /**
     * Null in tests that start no feeder; PairingFeeder.silent() gives one that accepts but never
     * answers.
     */
    private PairingFeeder feeder;
    private Activity activity;

    @Before
    public void setUp() {
        phone();
    }

    @After
    public void tearDown() {
        if (activity != null) {
            cancel(activity);
        }
        if (feeder != null) {
            feeder.stop();
        }
    }

    /**
     * The intro as a scan opens it: HappyPetMainActivity with action "addDevice" and the QR
     * content, taken through its whole setup.
     */
    private Activity intro() {
        Intent intent = new Intent(app(), HappyPetMainActivity.class)
                .putExtra("action", "addDevice").putExtra("content", QR);
        return Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();
    }

    @Test
    public void introClosesOnBackOrConfirmedCloseAndContinuesToTheFeedersAccessPoint() throws Exception {
        // Each of the three checks uses a fresh intro: the left title button finishes at once,
        // while Close asks first and only a confirm finishes.
        Activity back = intro();
        assertEquals(app().getString(R.string.menu_add_dev), text(back, R.id.common_title_name));
        back.findViewById(R.id.common_title_button_left).performClick();
        assertTrue(back.isFinishing());

        Activity close = intro();
        close.findViewById(R.id.common_title_button_right).performClick();
        answerDialog(false);
        assertFalse(close.isFinishing());
        close.findViewById(R.id.common_title_button_right).performClick();
        answerDialog(true);
        assertTrue(close.isFinishing());

        activity = intro();
        // Continue moves to the connect step and asks the phone to join the QR's access point,
        // quoted and with no key management, as an open network.
        activity.findViewById(R.id.pairing_intro_btn_continue).performClick();
        idle();
        assertTrue(current(activity) instanceof PairingConnectProductFragment);
        WifiConfiguration ap = lastJoined();
        assertEquals("\"YIXIN_ab12cd\"", ap.SSID);
        assertTrue(ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Real time is slept, not only looper time. 16 s is past the 15 s join period, so a
        // further join would have replaced the last enabled network; assertSame proves none came.
        activity.getFragmentManager().popBackStackImmediate(); // the Back key: no more joins each 15 s
        Thread.sleep(16000);
        idle();
        assertSame(ap, lastJoined());
    }

    @Test
    public void anEapNetworkIsNotJoinedAndItsSavedSettingsStay() {
        // A saved Office network is added first so the test can show that a refused join leaves it
        // untouched.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Office\"";
        int id = wifiManager().addNetwork(saved);
        // An anonymous WifiAdmin whose receiver register and unregister do nothing, so no
        // broadcast receiver takes part in the call.
        WifiAdmin admin = new WifiAdmin(app()) {
            @Override
            public void wifiUnregisterReceiver(BroadcastReceiver receiver) {
            }

            @Override
            public void wifiRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            }
        };
        // An EAP network is declined (false) and the saved configuration under the same id keeps
        // its SSID.
        assertFalse(admin.addToNetWork("Office", "secret", WifiAdmin.SECURITY_EAP));
        assertEquals("\"Office\"", shadowOf(wifiManager()).getWifiConfiguration(id).SSID);
    }

    /**
     * Starts a feeder that serves WIFI_LIST and drives the wizard up to the home Wi-Fi list; three
     * tests begin here.
     */
    private void readTheFeedersWifiList() throws Exception {
        feeder = new PairingFeeder(WIFI_LIST, 40).start();
        activity = toTheHomeWifiList();
    }

    @Test
    public void joinsTheFeedersAccessPointAndReadsItsWifiListPageByPage() throws Exception {
        readTheFeedersWifiList();

        // The chooser gets the whole list as its argument, and the feeder saw three ready messages
        // numbered 0, 1 and 2 in that order, one per page read.
        assertEquals(WIFI_LIST, current(activity).getArguments().getString("WIFI_LIST_CONTENT"));
        assertEquals(Arrays.asList("SOCKET_CLIENT_READY,0", "SOCKET_CLIENT_READY,1", "SOCKET_CLIENT_READY,2"),
                feeder.received());
    }

    @Test
    public void aFeederThatNeverAnswersEndsOnTheConnectFailure() throws Exception {
        // The silent feeder accepts the socket but never replies; the connect failure must come
        // within 15 s, with AP_CONNECT_FAIL and its body text.
        feeder = PairingFeeder.silent().start();
        activity = startWizard();
        joined();

        awaitScreen(activity, ConnectFailFragment.class, 15);
        assertEquals(O2obCommonValues.AP_CONNECT_FAIL,
                current(activity).getArguments().getString(O2obCommonValues.CONNECT_FAIL_ITEM));
        assertEquals(app().getString(R.string.connect_product_fail_body), text(activity, R.id.connect_fail_body));
    }

    @Test
    public void aFeederThatNeverAnswersWhileTheAppIsAwayEndsOnTheConnectFailureOnReturn() throws Exception {
        feeder = PairingFeeder.silent().start();
        ActivityController<HappyPetActivity> wizard = wizard();
        activity = wizard.get();
        joined();
        wizard.pause().stop().saveInstanceState(new Bundle()); // the Home key

        awaitScreen(activity, ConnectFailFragment.class, 15);
        wizard.restart().start().resume();
        assertEquals(app().getString(R.string.connect_product_fail_body), text(activity, R.id.connect_fail_body));
    }

    @Test
    public void joiningTheFeedersAccessPointAfterComingBackIsSeen() {
        ActivityController<HappyPetActivity> wizard = wizard();
        activity = wizard.get();
        wizard.pause().stop().saveInstanceState(new Bundle()).restart().start().resume(); // away and back
        joined();

        awaitScreen(activity, ConnectFailFragment.class, 3); // nothing answers on the feeder's socket
    }

    @Test
    public void aRefusedSocketEndsOnTheConnectFailureAtOnce() {
        activity = startWizard();
        joined();

        awaitScreen(activity, ConnectFailFragment.class, 3);
        assertEquals(O2obCommonValues.AP_CONNECT_FAIL,
                current(activity).getArguments().getString(O2obCommonValues.CONNECT_FAIL_ITEM));
    }

    @Test
    public void choosesTheHomeWifiWithItsPassword() throws Exception {
        readTheFeedersWifiList();
        ListView list = (ListView) activity.findViewById(R.id.wifi_list_view);
        shadowOf(list).populateItems();
        // Row 0 HomeNet shows a lock for its WPA2 capabilities, row 1 is the blank row for 7, and
        // row 2 Cafe has no lock with [ESS] alone.
        assertEquals(3, list.getAdapter().getCount()); // one row each, the non-object an empty one
        assertEquals("HomeNet", ((TextView) list.getChildAt(0).findViewById(R.id.wifi_item_ssid)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wifi_item_lock).getVisibility());
        assertEquals("Cafe", ((TextView) list.getChildAt(2).findViewById(R.id.wifi_item_ssid)).getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.wifi_item_lock).getVisibility());

        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(current(activity) instanceof WifiTypePasswordFragment);
        assertEquals("HomeNet", text(activity, R.id.wifi_type_pwd_ssid));

        EditText password = (EditText) activity.findViewById(R.id.wifi_entry);
        // "short" (5 characters) keeps the password screen; "longenough" (10) moves on.
        password.setText("short");
        activity.findViewById(R.id.wifi_type_continue_button).performClick();
        idle();
        assertTrue(current(activity) instanceof WifiTypePasswordFragment);

        password.setText("longenough");
        activity.findViewById(R.id.wifi_type_continue_button).performClick();
        idle();
        assertTrue(current(activity) instanceof NetworkConnectFragment);
        // The connect step's WIFI_ACCESS_POINT argument is JSON holding the chosen SSID and the
        // typed password.
        JSONObject chosen = new JSONObject(current(activity).getArguments().getString("WIFI_ACCESS_POINT"));
        assertEquals("HomeNet", chosen.getString("SSID"));
        assertEquals("longenough", chosen.getString("password"));
    }

    @Test
    public void backFromAnOpenNetworkStopsItsJoinsAndTheListListensOnce() throws Exception {
        readTheFeedersWifiList();
        ListView list = (ListView) activity.findViewById(R.id.wifi_list_view);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2); // Cafe is open: no password asked
        idle();
        assertTrue(current(activity) instanceof NetworkConnectFragment);
        await(5, () -> "\"Cafe\"".equals(lastJoined().SSID)); // the feeder took it; the join is retried each 10 s

        activity.getFragmentManager().popBackStackImmediate(); // the Back key
        idle();
        assertTrue(current(activity) instanceof WifiChooserFragment);
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        // Exactly one receiver for RSSI_CHANGED_ACTION on the application after the list is shown
        // again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(rssi).size());
        WifiConfiguration joined = lastJoined();
        // Real sleep past the 10 s rejoin period; assertSame proves no new join was made.
        Thread.sleep(11000);
        idle();
        assertSame(joined, lastJoined());
    }
}
