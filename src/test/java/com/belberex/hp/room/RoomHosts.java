package com.belberex.hp.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.adapter.DeviceListAdapter;
import com.belberex.hp.signalling.XmppFixture;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hosts.Feeder;
import hosts.HttpBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts of the room's jobs: the HTTP stand-in and the XMPP stand-in with its feeders, both
 * with stubs/data/sample.json, and the remembered account logged in. The way into the room is the
 * older home list's card click (DeviceListAdapter), which loads deviceInfo and starts
 * RoomDetailActivity with the extras "device" and "deviceInfo".
 */
public class RoomHosts extends ExternalResource {

    static final File SAMPLE = new File("stubs/data/sample.json");
    /** the sample's device 101 is the feeder c7006051df01 */
    static final int DEVICE_NUM = 101;

    public final XmppFixture xmpp = new XmppFixture(SAMPLE);
    public HttpBackend http;
    public ActivityController<RoomDetailActivity> room;

    /** the database services, the XMPP stand-in, then these */
    public TestRule rules() {
        return RuleChain.outerRule(new FreshServices()).around(xmpp).around(this);
    }

    @Override
    protected void before() throws Exception {
        http = HttpBackend.start(SAMPLE);
    }

    @Override
    protected void after() {
        if (room != null) {
            room.pause().stop().destroy();
        }
        http.stop();
    }

    Feeder feeder() {
        return xmpp.server.feeder(XmppFixture.DEVICE);
    }

    /** The logged-in account's on-line feeder, stored as the sync stores it. */
    public Device device() {
        xmpp.rememberAccount();
        Device device = xmpp.ownFeeder(XmppFixture.DEVICE);
        device.setDeviceNum(DEVICE_NUM);
        device.setDeviceState(1);
        DeviceService.getInstance().updateDevice(device);
        xmpp.login();
        return device;
    }

    /** Clicks the device's card in the home list and returns the intent it starts. */
    public static Intent clickCard(Device device) {
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        List<Device> list = new ArrayList<Device>();
        list.add(device);
        new DeviceListAdapter(list, home).getView(0, null, new FrameLayout(home))
                .findViewById(R.id.cal_device_item_layout).performClick();
        XmppFixture.await("room started", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    public RoomDetailActivity open(Intent intent) {
        room = Robolectric.buildActivity(RoomDetailActivity.class, intent).setup();
        return room.get();
    }

    /** The room of the account's feeder, entered from its card. */
    public RoomDetailActivity open() {
        return open(clickCard(device()));
    }

    /** The content of the last command of this type the feeder got, waiting for it up to 5 s. */
    public JSONObject command(final int type) {
        final JSONObject[] found = new JSONObject[1];
        XmppFixture.await("command " + type, new XmppFixture.Condition() {
            @Override
            public boolean met() throws Exception {
                for (String body : feeder().commands()) {
                    JSONObject command = new JSONObject(body);
                    if (command.getInt("COMMAND_TYPE") == type) {
                        // CONTENT is an object, or "" for a command without one
                        JSONObject content = command.optJSONObject("CONTENT");
                        found[0] = content == null ? new JSONObject() : content;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int imageOf(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void awaitImage(final Activity screen, final int id, final int drawable) {
        XmppFixture.await("image " + drawable, () -> imageOf(screen, id) == drawable);
    }

    static void release(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static void confirmLatestDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the video and waits for the call. */
    static void play(final RoomDetailActivity room) {
        room.findViewById(R.id.video_play).performClick();
        awaitImage(room, R.id.video_play, R.drawable.btn_pause_video);
    }
}
