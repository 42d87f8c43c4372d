/*
 * Checks two command paths over XMPP against the fixture's server, which holds one feeder owned by
 * the user. In the first, a feed command (type 18) goes out through OpenFireManager.sendMsg; its
 * reply reaches the handler set on O2obEventHandler as message 922 and stores today's feed count.
 * In the second, two commands go out through DeviceCommander and their replies reach the handler
 * registered with MessageCenter. Each test logs in first, and the rule chain puts FreshServices
 * outside the XMPP fixture, so the fixture ends first.
 */
package com.belberex.hp.signalling;

import android.os.Message;

import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.device.DeviceCommander;
import com.belberex.hp.device.protocol.CommandEncoder;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obEventHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.USER;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;

/** Issue 5, job 3: a device command reaches the feeder and its reply reaches the screen's handler. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {

    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    @Before
    public void setUp() {
        // The account and the owned feeder are stored before login is attempted.
        xmpp.rememberAccount();
        xmpp.ownFeeder(DEVICE);
        xmpp.login();
    }

    @Test
    public void feedCommandIsAnsweredWithTheFeedRecordsAndFeedInfo() throws Exception {
        O2obEventHandler.getInstance().setHandler(xmpp.screen);
        JSONObject content = new JSONObject().put("deviceIdentifer", 1);
        OpenFireManager.sendMsg(DEVICE, ConnecMethod.packageCommand((byte) 18, content));

        await("feed reply", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.lastHandled(922) != null;
            }
        });
        // The server records each feeder's raw commands. The first one here is the feed command:
        // the content carried only deviceIdentifer, yet the command holds COMMAND_TYPE 18 and the
        // account's CUID.
        JSONObject command = new JSONObject(xmpp.server.feeder(DEVICE).commands().get(0));
        assertEquals(18, command.getInt("COMMAND_TYPE"));
        assertEquals(USER, command.getString("CUID"));
        JSONArray records = (JSONArray) xmpp.lastHandled(922).obj;
        // The handled message carries a JSON array of feed records, and the first record's
        // feedTimes of 1 also appears as the cached string "1".
        assertEquals(1, records.getJSONObject(0).getInt("feedTimes"));
        assertEquals("1", O2obCacheManager.getTodayFeedTimes(DEVICE));
    }

    @Test
    public void weighCommandThroughDeviceCommanderReachesMessageCenter() {
        MessageCenter.getInstance().registerHandler(xmpp.screen);
        DeviceCommander.send(DEVICE, CommandEncoder.encode((byte) 0xf6, ""));
        await("sensor open", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.lastHandled(1000) != null;
            }
        });
        // The second command goes out only after message 1000 has arrived, so the weight reply,
        // message 1002, is looked for after the sensor-open reply; the server answers with the
        // weight "345".
        DeviceCommander.send(DEVICE, CommandEncoder.encode((byte) 0xf0, ""));
        await("weight reply", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                return xmpp.lastHandled(1002) != null;
            }
        });
        Message weight = xmpp.lastHandled(1002);
        assertEquals("345", weight.obj);
    }
}
