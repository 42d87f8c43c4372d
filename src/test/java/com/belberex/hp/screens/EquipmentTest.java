/*
 * Tests the device management screen against a local XMPP server and the HTTP backend. Swipe
 * delete and multi-select delete must each remove one device from the database, the push alias
 * list and the user's XMPP roster, while the other device is kept. Setup starts the server, points
 * the app at its port, remembers the user, saves two devices, and turns on push for the user. It
 * waits until both aliases exist and then logs in through OpenFireManager. Teardown closes the
 * XMPP connection, stops the server, drops the port property and resets the static login fields.
 */
package com.belberex.hp.screens;

import com.belberex.hp.sync.Host;

import com.belberex.hp.Wait;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.adapter.DeviceSimpleListAdapter;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.SwipeListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import hosts.HttpBackend;
import hosts.XmppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {

    /**
     * Two devices of the same user; setup names them Lucky and Mimi, so one can be deleted while
     * the other shows that nothing else went with it.
     */
    private static final String LUCKY = "c7006051df01", MIMI = "c7006051df02";

    @Rule
    public FreshServices freshServices = new FreshServices();

    private XmppServer server;

    @Before
    public void startHostAndLogIn() throws Exception {
        server = XmppServer.start(Screens.SAMPLE);
        // The app reads the XMPP port from this property; teardown clears it so no later test
        // connects to a stopped server.
        System.setProperty("hp.xmpp.port", String.valueOf(server.port()));
        Host.remember(Screens.USER, "PHONE", "Amy");
        for (String id : new String[]{LUCKY, MIMI}) {
            Device device = new Device();
            device.setDeviceId(id);
            device.setDeviceUser(Screens.USER);
            device.setDeviceName(id.equals(LUCKY) ? "Lucky" : "Mimi");
            DeviceService.getInstance().saveDevice(device);
        }
        Configuration.addAcceptPuPush(Screens.USER);
        // Alias registration finishes later, so the wait makes removed() start out false for both
        // devices.
        Wait.waitFor(() -> aliased(LUCKY) && aliased(MIMI));
        final AtomicBoolean loggedIn = new AtomicBoolean();
        OpenFireManager.init(new GeneralCallback() {
            @Override
            public void getReturn(boolean ok) {
                loggedIn.set(ok);
            }
        });
        // The check runs right after init, so it relies on the callback having reported success by
        // the time init returns.
        assertTrue(loggedIn.get());
    }

    @After
    public void stopHost() {
        Wait.closeXmpp();
        server.stop();
        System.clearProperty("hp.xmpp.port");
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
        Configuration.isLogin = false;
        Configuration.setO2obUser(null);
    }

    private static boolean aliased(String deviceId) {
        // Each alias is the device id twice, joined by a colon, e.g. "c7006051df01:c7006051df01"
        // for Lucky.
        return O2obApplication.getmPushAgent().getAliases().contains(deviceId + ":" + deviceId);
    }

    /**
     * A device counts as removed only when all three stores have dropped it: the database row, the
     * push alias, and the roster entry id@domain.
     */
    private boolean removed(String deviceId) {
        return DeviceService.getInstance().getDevice(deviceId) == null && !aliased(deviceId)
                && !server.roster(Screens.USER).containsKey(deviceId + "@" + server.domain());
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Builds an event at the given x and a fixed y of 10, dispatches it, then recycles it back
        // to the event pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeDeleteRemovesTheDeviceFromRosterDatabaseAndPushAlias() throws Exception {
        HappyPetMainActivity activity = Screens.openMain("equipment");
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.mList_equipmentmanagement_main);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(server.roster(Screens.USER).containsKey(LUCKY + "@" + server.domain()));

        View row = list.getChildAt(0);
        // Dragging from x 300 to 100, 200 px to the left in two moves, must leave the first row
        // scrolled open by the width of its hidden right view, which holds the delete button.
        touch(list, MotionEvent.ACTION_DOWN, 300);
        touch(list, MotionEvent.ACTION_MOVE, 250);
        touch(list, MotionEvent.ACTION_MOVE, 100);
        touch(list, MotionEvent.ACTION_UP, 100);
        assertEquals(list.getRightViewWidth(), row.getScrollX());

        row.findViewById(R.id.equi_list_item_right).performClick();
        confirm();
        // the row stays listed until the result is back on the main thread, where the list reads it
        for (int i = 0; i < 250 && !removed(LUCKY); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(2, list.getAdapter().getCount());
        Wait.waitFor(() -> removed(LUCKY) && list.getAdapter().getCount() == 1);
        // After the delete, the row view's scroll is reset to 0, so the view does not stay shifted
        // open.
        assertEquals(0, row.getScrollX());
        assertFalse(removed(MIMI));
        // a pull keeps it gone: the HTTP stand-in no longer lists a feeder out of the roster
        HttpBackend http = Host.start();
        try {
            // A pull from the backend must not bring Lucky back, and Mimi must survive it.
            Host.syncAccount();
            assertTrue(removed(LUCKY));
            assertFalse(removed(MIMI));
        } finally {
            Host.stop(http);
        }
    }

    @Test
    public void multiSelectDeleteRemovesOnlyTheCheckedDevices() {
        HappyPetMainActivity activity = Screens.openMain("equipment");
        SwipeListView list = (SwipeListView) activity.findViewById(R.id.mList_equipmentmanagement_main);
        // a recycled row shows only its own device's icon: a picture, the default drawable, the picture
        Device picture = new Device(), plain = new Device();
        picture.setDeviceIcon("lucky.png");
        O2obApplication.getInstance().addBitmapToMemoryCache("lucky.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        plain.setDeviceIcon("default_device_icon");
        DeviceSimpleListAdapter rows = new DeviceSimpleListAdapter(list, Arrays.asList(picture, plain), activity);
        View recycled = rows.getView(0, null, list);
        ImageView icon = (ImageView) recycled.findViewById(R.id.mEquipment_Icon);
        rows.getView(1, recycled, list);
        assertNull(icon.getDrawable());
        rows.getView(0, recycled, list);
        assertNull(icon.getBackground());

        activity.findViewById(R.id.img_edit_device).performClick();
        // Running the main looper's queued work applies the selection mode before the checkboxes
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // selection mode checks every device; Mimi is unchecked again
        CheckBox mimi = (CheckBox) list.getChildAt(1).findViewById(R.id.checkBox);
        assertTrue(mimi.isShown() && mimi.isChecked());
        mimi.setChecked(false);

        // A second tap on the same button deletes the checked devices after the dialog is
        // confirmed, so only Lucky goes.
        activity.findViewById(R.id.img_edit_device).performClick();
        confirm();
        Wait.waitFor(() -> removed(LUCKY) && list.getAdapter().getCount() == 1);
        assertFalse(removed(MIMI));
    }
}
