/*
 * Exercises the room's limits and failure paths through RoomHosts: a second XMPP client occupying
 * the feeder, the HTTP backend stopped during or before a call, and the plan list's cap. Each test
 * opens the room from the home-list card, acts on the views, then checks the dialogs, toasts,
 * images and the shared Configuration.isCapture flag.
 */
package com.belberex.hp.room;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.core.Configuration;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belberex.hp.room.RoomHosts.awaitImage;
import static com.belberex.hp.room.RoomHosts.confirmLatestDialog;
import static com.belberex.hp.room.RoomHosts.play;
import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the room's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own RoomHosts with its own
     * HTTP backend and room controller.
     */
    public final RoomHosts hosts = new RoomHosts();

    /**
     * The chain runs FreshServices outermost, then the XMPP fixture, then hosts, so the HTTP
     * backend starts after XMPP is up and the room is destroyed before XMPP stops.
     */
    @Rule
    public final TestRule rules = hosts.rules();

    @Test
    public void videoOfAFeederSomeoneElseWatchesEndsInTheRoomFullDialog() throws Exception {
        // A second client on loopback, using the fixture server's port and domain, so the feeder
        // is already taken when this test's room tries to play.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", hosts.xmpp.server.port(),
                hosts.xmpp.server.domain());
        // Plain connection without TLS negotiation.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // No reconnection, so when the server stops at the end of the test this session ends
        // instead of retrying.
        config.setReconnectionAllowed(false);
        // another user's phone watches the feeder; its session ends when the stand-in stops
        XMPPConnection other = new XMPPConnection(config);
        other.connect();
        other.login("13900000000", "secret");
        // Addressed to the feeder's JID, DEVICE@domain, as a chat message.
        Message watch = new Message(DEVICE + "@" + hosts.xmpp.server.domain(), Message.Type.chat);
        // Same JSON shape that RoomHosts.command parses: the type under COMMAND_TYPE and an
        // empty-string CONTENT, which command() reads as an empty object.
        watch.setBody("{\"COMMAND_TYPE\":19,\"CUID\":\"13900000000\",\"CONTENT\":\"\"}");
        other.sendPacket(watch);
        // Waits until the feeder has received the type-19 command, so the room opens only after
        // the other client holds it.
        await("someone else watches", () -> hosts.feeder().commandTypes().contains(19));
        final RoomDetailActivity room = hosts.open();

        room.findViewById(R.id.video_play).performClick();
        await("room full", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(room.getString(R.string.message_dialog_in_the_call),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // Confirming the room-full dialog must put the play button back to its idle image and
        // clear the capture flag.
        confirmLatestDialog(R.id.confirm);
        awaitImage(room, R.id.video_play, R.drawable.selector_video);
        assertFalse(Configuration.isCapture);
    }

    @Test
    public void callEndsWhenTheRoomServerGoesAway() {
        final RoomDetailActivity room = hosts.open();
        play(room);
        // Stopping the backend after play has confirmed the call is running is what ends the call
        // here.
        hosts.http.stop();
        awaitImage(room, R.id.video_play, R.drawable.selector_video);
        assertFalse(Configuration.isCapture);
        assertTrue(room.findViewById(R.id.img_menu_intercom).isEnabled());
        assertEquals(View.VISIBLE, room.findViewById(R.id.rel_video_bg).getVisibility());
    }

    @Test
    public void eachCallToAnUnreachableRoomServerEndsWithItsError() {
        final RoomDetailActivity room = hosts.open();
        hosts.http.stop();
        // Two rounds: the second proves that the first failure reset the state, so a new click
        // starts and fails again.
        for (int call = 1; call <= 2; call++) {
            ShadowToast.reset();
            room.findViewById(R.id.video_play).performClick();
            // The click sets the capture flag at once, before the unreachable server makes the
            // call fail.
            assertTrue(Configuration.isCapture);
            // String.valueOf turns a missing toast into "null", which fails startsWith, so the
            // wait keeps polling.
            await("call " + call + " ends with its error", () -> !Configuration.isCapture
                    && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Room server"));
        }
    }

    @Test
    public void aFeederHoldsAtMostTwelvePlans() {
        RoomDetailActivity room = hosts.open();
        ListView plans = (ListView) room.findViewById(R.id.timeListView);
        // Starts from the current count and clicks through i = 12 inclusive: with the sample's 2
        // plans that is 11 clicks for 10 free places, so the last click hits the limit and leaves
        // the feed_limit dialog up.
        for (int i = plans.getAdapter().getCount(); i <= 12; i++) {
            room.findViewById(R.id.addPlanTime).performClick();
        }
        assertEquals(12, plans.getAdapter().getCount());
        assertEquals(room.getString(R.string.feed_limit),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }
}
