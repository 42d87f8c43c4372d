package com.belberex.hp.tools;

import com.belberex.hp.Wait;

import android.widget.ListView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.TestPuActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import hosts.Feeder;
import hosts.XmppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestPuActivityTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    private XmppServer xmpp;

    @Before
    public void startHost() throws Exception {
        // The returned server is kept so that tests can look up feeders by id and teardown can
        // stop it.
        xmpp = FeederHost.start();
        FeederHost.remember();
    }

    @After
    public void stopHost() throws Exception {
        FeederHost.stop(xmpp);
    }

    /**
     * Builds the row's view from the adapter and passes the row as both position and id, so the
     * click listener sees the same index it would get from a real tap.
     */
    private static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * DeviceCommandSender picks its target at each send: the account's first device in
     * DeviceComparator order, the online one before the offline one stored earlier.
     */
    @Test
    public void eachRowSendsItsCommandToTheAccountsFirstDeviceOrIsHandledHere() throws Exception {
        // Two devices for the account; all commands below must reach df02, the one stored second,
        // while df01 gets none.
        FeederHost.store("c7006051df01", 0);
        FeederHost.store("c7006051df02", 1);
        TestPuActivity activity = Robolectric.buildActivity(TestPuActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Each entry is compared with the pu_test string array, so the adapter shows that
        // resource: 44 rows, and row 40 holds the array's item 40.
        assertEquals(44, list.getAdapter().getCount());
        assertEquals(activity.getResources().getTextArray(R.array.pu_test)[40], list.getAdapter().getItem(40));

        tap(list, 1); // 0x0A: pending, nothing is sent
        assertEquals("待处理命令", ShadowToast.getTextOfLatestToast());

        // Feeder records each body before working out a reply, so command types it has no reply
        // for, such as 0x09, are still counted here.
        final Feeder feeder = xmpp.feeder("c7006051df02");
        tap(list, 0); // 0x09 LED: toggled here, the new state sent
        Wait.waitFor(() -> feeder.commands().size() == 1);
        tap(list, 15); // 0x1D heartbeat: sent as it is
        Wait.waitFor(() -> feeder.commands().size() == 2);
        tap(list, 0); // LED again: off
        Wait.waitFor(() -> feeder.commands().size() == 3);

        List<String> commands = feeder.commands();
        // Row 0 sends 0x09 and row 15 sends 0x1D; the LED appears twice because it was tapped
        // twice.
        assertEquals(Arrays.asList(0x09, 0x1D, 0x09), feeder.commandTypes());
        // The LED state alternates per tap, on (1) then off (0), while the heartbeat carries an
        // empty string as CONTENT.
        assertEquals(1, new JSONObject(commands.get(0)).getJSONObject("CONTENT").getInt("status"));
        assertEquals("", new JSONObject(commands.get(1)).getString("CONTENT"));
        assertEquals(0, new JSONObject(commands.get(2)).getJSONObject("CONTENT").getInt("status"));
        // Commands carry the logged-in account as CUID.
        assertEquals(FeederHost.USER, new JSONObject(commands.get(0)).getString("CUID"));
        assertTrue(xmpp.feeder("c7006051df01").commands().isEmpty());

        // the fan keeps its own state: on, then the LED on again
        tap(list, 2); // 0x0C fan
        // The LED was left off at the third tap, so this tap sends 1 again. The fan's first tap
        // also sends 1, which shows each row keeps its own on/off state.
        tap(list, 0);
        Wait.waitFor(() -> feeder.commands().size() == 5);
        assertEquals(Arrays.asList(0x0C, 0x09), feeder.commandTypes().subList(3, 5));
        assertEquals(1, new JSONObject(feeder.commands().get(3)).getJSONObject("CONTENT").getInt("status"));
        assertEquals(1, new JSONObject(feeder.commands().get(4)).getJSONObject("CONTENT").getInt("status"));
    }

    @Test
    public void nothingIsSentWithoutADeviceAndADeviceStoredSinceGetsTheNextCommand() throws Exception {
        TestPuActivity activity = Robolectric.buildActivity(TestPuActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        tap(list, 0); // LED on: the account has no device, nothing is sent
        // Stored after the activity was opened, so the device must be looked up at send time, not
        // when the screen was built.
        FeederHost.store("c7006051df02", 1);
        tap(list, 0); // LED off, to the device stored since

        final Feeder feeder = xmpp.feeder("c7006051df02");
        Wait.waitFor(() -> feeder.commands().size() == 1);
        // Status 0 shows the first tap still switched the local LED state to on even though
        // nothing could be sent, so the second tap switches it off.
        assertEquals(0, new JSONObject(feeder.commands().get(0)).getJSONObject("CONTENT").getInt("status"));
        assertTrue(xmpp.feeder("c7006051df01").commands().isEmpty());
    }
}
