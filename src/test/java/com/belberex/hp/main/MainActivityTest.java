/*
 * Tests the home screen: device cards and their reloads, unread badges, the network banner, drawer
 * items, the back key, the first-login dialog and pull to refresh. Before each test the account
 * 13800000000 is saved and set as current, with two feeders of its own and one of another owner;
 * it is cleared from Configuration after each test. Tests that need a server start a local HTTP
 * backend. withSession also starts an XMPP server, passes its port through the hp.xmpp.port system
 * property, and runs the test body only after the app has authenticated. Most waits go through
 * Wait.waitFor, which idles the main looper between polls.
 */
package com.belberex.hp.main;

import com.belberex.hp.Wait;

import static com.belberex.hp.Wait.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.AccountManagementActivity;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.activity.MainActivity;
import com.belberex.hp.activity.PetInfoActivity;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.connection.SessionManager;
import com.belberex.hp.core.message.MessageCenter;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.signalling.utils.XmppConnecManager;
import com.belberex.hp.sync.Host;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.view.listview.PullToRefreshLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import hosts.HttpBackend;
import hosts.XmppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    private O2obUser user;

    @Before
    public void rememberAccount() {
        user = new O2obUser();
        user.setUsername("13800000000");
        user.setNickname("Rex");
        user.setUsertype("PHONE");
        O2obUserService.getInstance().saveO2obUser(user);
        Configuration.setO2obUser(user);
        // feeder3 belongs to another owner, so a list that shows only this account's feeders holds
        // two.
        saveDevice("13800000000", "feeder1");
        saveDevice("13800000000", "feeder2");
        saveDevice("someone-else", "feeder3");
    }

    @After
    public void forgetAccount() {
        Configuration.setO2obUser(null);
    }

    private static void saveDevice(String owner, String id) {
        Device device = new Device();
        device.setDeviceId(id);
        device.setDeviceName(id);
        device.setDeviceUser(owner);
        device.setDeviceNum(101);
        DeviceService.getInstance().saveDevice(device);
    }

    private static MainActivity start() {
        // setup runs create, start and resume, so the session check of onResume has already begun
        // when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onResume checks the session in the background: with no XMPP server it ends "connecting"
        waitFor(() -> activity.findViewById(R.id.layout_network_not_available).getVisibility() == View.VISIBLE);
        return activity;
    }


    private static int deviceCount(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.device_listview)).getAdapter().getCount();
    }

    @Test
    public void deviceListShowsTheAccountsDevicesAndReloads() {
        MainActivity activity = start();
        // Two: feeder3 is filtered out by owner.
        assertEquals(2, deviceCount(activity));

        saveDevice("13800000000", "feeder4");
        // the older services' name (refresh_device_list is sent in the card test)
        activity.sendBroadcast(new Intent("homepage.action.refreshDevieList"));
        // Idling the main looper delivers the broadcast and runs the reload, so the count can be
        // checked right after.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, deviceCount(activity));

        saveDevice("13800000000", "feeder5");
        // Posting 921 through MessageCenter must also reload the list, now from three to four.
        MessageCenter.getInstance().post(921, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, deviceCount(activity));

        // The nickname changes only on the user object, without saving it; the broadcast must
        // redraw the drawer's name from that object.
        user.setNickname("Max");
        activity.sendBroadcast(new Intent("homepage.action.updateUserIcon"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Max", ((TextView) activity.findViewById(R.id.account_nikename)).getText().toString());
    }

    private static View card(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.device_listview);
        // Rows are laid out after the adapter changes, so this waits until the list has a child at
        // that position.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String state(MainActivity activity, int position) {
        return ((TextView) card(activity, position).findViewById(R.id.device_list_online_state)).getText().toString();
    }

    @Test
    public void cardsOpenTheRoomAndThePetAndTheEmptyListsCardThePairing() throws Exception {
        HttpBackend http = Host.start();
        try {
            MainActivity activity = start();
            card(activity, 0).findViewById(R.id.cal_device_item_layout).performClick();
            // The room screen is started only after the click's work finishes, so the test polls
            // for a started activity before taking it.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent room = shadowOf(activity).getNextStartedActivity();
            assertEquals(RoomDetailActivity.class.getName(), room.getComponent().getClassName());
            assertTrue(room.getStringExtra("deviceInfo").contains("\"deviceModel\":\"HP-F1\""));

            card(activity, 1).findViewById(R.id.img_device_icon).performClick();
            Intent pet = shadowOf(activity).getNextStartedActivity();
            assertEquals(PetInfoActivity.class.getName(), pet.getComponent().getClassName());
            assertTrue(pet.hasExtra("device"));

            // Deletes every feeder of the account; after the refresh broadcast, the only card is
            // the add card, which has no device icon.
            DeviceService.getInstance().deleteDevice("13800000000");
            activity.sendBroadcast(new Intent("com.belberex.action.refresh_device_list"));
            // card itself waits for a first row, so this poll covers both the reload and the
            // change from a feeder card to the add card.
            waitFor(() -> card(activity, 0).findViewById(R.id.img_device_icon) == null);
            card(activity, 0).findViewById(R.id.img_jump2nextpage).performClick();
            Intent add = shadowOf(activity).getNextStartedActivity();
            assertEquals(HappyPetMainActivity.class.getName(), add.getComponent().getClassName());
            // The add card opens the same host screen as the drawer items, with the action
            // addDevice.
            assertEquals("addDevice", add.getStringExtra("action"));

            // the first feeder replaces the add card
            saveDevice("13800000000", "feeder4");
            // Saving one feeder and reloading must bring a device icon back to the first card.
            activity.sendBroadcast(new Intent("com.belberex.action.refresh_device_list"));
            waitFor(() -> card(activity, 0).findViewById(R.id.img_device_icon) != null);
        } finally {
            // Stopped even when an assertion fails, so a later test does not find this backend
            // still running.
            Host.stop(http);
        }
    }

    @Test
    public void pullToRefreshWithoutASessionReconnectsAndEndsFailed() {
        MainActivity activity = start();
        // The pull itself must have started a refresh; see pull.
        PullToRefreshLayout refresh = pull(activity);

        // not authenticated: a reconnect is tried; with no server it fails and the refresh ends with 924
        waitFor(() -> !refresh.isRefreshing());
        // The header's first child holds the status text, which must be the failed text once
        // refreshing stops.
        assertTrue(((TextView) refresh.getChildAt(0)).getText().toString()
                .equals(activity.getString(R.string.ptr_refresh_fail)));
    }

    /** What a test does on the home screen once it has logged in. */
    private interface Session {
        /**
         * A test body that receives the controller, for pausing and resuming, and the XMPP server,
         * for changing a feeder's presence.
         */
        void run(ActivityController<MainActivity> home, XmppServer xmpp) throws Exception;
    }

    /** The home screen with the sample's HTTP and XMPP stand-ins, once its reconnect has logged in. */
    private static void withSession(Session session) throws Exception {
        File data = new File("stubs/data/sample.json");
        HttpBackend http = HttpBackend.start(data);
        XmppServer xmpp = XmppServer.start(data);
        // Set before the screen is built, so the connection the app makes goes to this server's
        // port.
        System.setProperty("hp.xmpp.port", String.valueOf(xmpp.port()));
        try {
            // Caches the account as a PHONE user before the home screen starts.
            O2obCacheManager.cacheUserInfo("13800000000", "", "PHONE");
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            // the session check finds no login and reconnects; the reconnect starts the sync
            waitFor(() -> SessionManager.getInstance().getAuthInfo().isAuthenticated()
                    && Configuration.AUTH_SECRET.length() > 0);
            // Runs only once the session is authenticated and Configuration.AUTH_SECRET is
            // non-empty. If either never happens within the wait, waitFor throws and the finally
            // block still tears everything down.
            session.run(home, xmpp);
        } finally {
            // Closes the app's connection first, in a daemon thread bounded at 5 s, then stops the
            // servers. The property is cleared last, so later tests don't see this server's port.
            Wait.closeXmpp();
            xmpp.stop();
            http.stop();
            System.clearProperty("hp.xmpp.port");
        }
    }

    @Test
    public void pullToRefreshWithASessionSyncsTheAccountAndEndsDone() throws Exception {
        withSession((home, xmpp) -> {
            MainActivity activity = home.get();
            PullToRefreshLayout refresh = pull(activity);

            // Started services are only recorded here, not run, so the test waits for the sync
            // intent and then builds and runs the service itself.
            waitFor(() -> hasStarted(activity, "com.belberex.action.sync_account_data"));
            Robolectric.buildService(SyncUserDataService.class,
                    new Intent(activity, SyncUserDataService.class).setAction("com.belberex.action.sync_account_data"))
                    .create().startCommand(0, 1);
            // the server's three devices replace the two stale ones, and the refresh ends done
            waitFor(() -> deviceCount(activity) == 3 && !refresh.isRefreshing());
            // Three devices replace the two saved before the test, and the refresh ends with the
            // succeed text.
            assertEquals(activity.getString(R.string.ptr_refresh_succeed), ((TextView) refresh.getChildAt(0)).getText().toString());
            // the feeders on line at login are stored on line; one switched off is redrawn off line
            String online = activity.getString(R.string.device_online);
            waitFor(() -> state(activity, 0).equals(online) && state(activity, 1).equals(online));
            // Baseline count of reload broadcasts before the second service is started.
            int reloads = reloads(activity);
            // A different class from the SyncUserDataService imported above, named in full because
            // of the clash.
            Robolectric.buildService(com.belberex.hp.signalling.service.SyncUserDataService.class).create().startCommand(0, 2);
            // its worker has applied the three feeders' presence and listens, before one changes
            waitFor(() -> reloads(activity) >= reloads + 3);
            // The feeder is switched off only after at least three more reload broadcasts than the
            // baseline, one per feeder, so the presence change comes after the listener is in
            // place.
            xmpp.feeder("c7006051df01").setOnline(false);
            waitFor(() -> state(activity, 0).equals(activity.getString(R.string.device_offline)));
        });
    }

    /** Back on the home screen after a pairing: the feeder with no version code yet is not counted, the others are. */
    @Test
    public void resumingWithAFeederPairedSinceTheSyncCountsTheOthersUpdates() throws Exception {
        withSession((home, xmpp) -> {
            Host.syncAccount();
            // The sync must first settle the unread firmware count at 2; the resume below is
            // checked against that same value.
            waitFor(() -> O2obCacheManager.getUnreadPuVersionInfo("13800000000") == 2);
            Device paired = new Device();
            paired.setDeviceId("c7006051df09");
            paired.setDeviceUser("13800000000");
            // A feeder saved with no version code, as if just paired; the count from the sync must
            // still skip it.
            paired.setAdminUserStyle("1");
            DeviceService.getInstance().saveDevice(paired);
            // Resetting the count to 0 makes the later wait prove that the resume recomputed it.
            O2obCacheManager.cacheUnreadPuVersionInfo("13800000000", 0);

            // An empty action matches no service intent, so this drains every recorded start. The
            // peek below then sees only what the resume starts.
            hasStarted(home.get(), "");   // forgets the services started so far
            home.pause().resume();
            waitFor(() -> shadowOf(home.get().getApplication()).peekNextStartedService() != null);
            assertEquals("com.belberex.action.refresh_account_info",
                    shadowOf(home.get().getApplication()).peekNextStartedService().getAction());
            // Runs the refresh service by hand, since the recorded start does not run it.
            Robolectric.buildService(SyncUserDataService.class, new Intent(home.get(), SyncUserDataService.class)
                    .setAction("com.belberex.action.refresh_account_info")).create().startCommand(0, 1);
            // of the server's feeders, one has older firmware and one a pending update; the app has one too
            waitFor(() -> O2obCacheManager.getUnreadPuVersionInfo("13800000000") == 2);
            // The drawer's version badge reads 3: the feeder count of 2 plus one more for the app.
            assertEquals("3", ((TextView) home.get().findViewById(R.id.leftmenu_version_number)).getText().toString());
        });
    }

    /** The home list reloads asked for so far (the presence listener asks from its own thread). */
    private static int reloads(MainActivity activity) {
        int n = 0;
        // Copies the recorded broadcasts before iterating, because the presence listener can add
        // to them from its own thread while this loop runs.
        for (Intent intent : new ArrayList<Intent>(shadowOf(activity.getApplication()).getBroadcastIntents())) {
            if ("homepage.action.refreshDevieList".equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    private static boolean hasStarted(MainActivity activity, String action) {
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop stops at the first match
        // and leaves later starts queued; with no match it empties the queue and returns false.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static PullToRefreshLayout pull(MainActivity activity) {
        PullToRefreshLayout refresh = (PullToRefreshLayout) activity.findViewById(R.id.refreshable_view);
        // Arguments are downTime, eventTime, action, x, y and meta state: a press at y 10 is
        // dragged to y 800 and released there, a drag of 790 pixels down.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 800, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 800, 0));
        // The refresh must already be running when the finger lifts, before any looper idle.
        assertTrue(refresh.isRefreshing());
        return refresh;
    }

    @Test
    public void unreadBadgesShowTheCachedCounts() {
        MainActivity activity = start();
        TextView messages = (TextView) activity.findViewById(R.id.leftmenu_msg_number);
        // With nothing cached yet, the message badge is hidden.
        assertEquals(View.GONE, messages.getVisibility());

        O2obCacheManager.cacheUnreadMessageInfo("13800000000", 3);
        O2obCacheManager.cacheUnreadCuVersionInfo("13800000000", 1);
        activity.sendBroadcast(new Intent("com.belberex.action.refresh_unread_num"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals("3", messages.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.leftmenu_version_number)).getText().toString());
        // The header badge is the sum of the two counts: 3 messages plus 1 version gives 4.
        assertEquals("4", ((TextView) activity.findViewById(R.id.header_msg_number)).getText().toString());
    }

    @Test
    public void networkBannerFollowsTheUserStatus() {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.layout_network_not_available);
        TextView text = (TextView) activity.findViewById(R.id.device_status_message_alert);
        // The banner starts on the connecting text, since start waited for it to be visible.
        assertEquals(activity.getString(R.string.connecting), text.getText().toString());

        activity.sendBroadcast(new Intent("com.belberex.action.changed_user_status").putExtra("status", -1));
        shadowOf(Looper.getMainLooper()).idle();
        // Status -1 switches the text to the abnormal-network message.
        assertEquals(activity.getString(R.string.message_abnormal_network_connection), text.getText().toString());

        activity.sendBroadcast(new Intent("com.belberex.action.changed_user_status").putExtra("status", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Status 0 hides the banner.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        MainActivity activity = start();
        assertStarts(activity, R.id.sliding_menu_account, AccountManagementActivity.class, null);
        assertStarts(activity, R.id.sliding_menu_message, ServiceMessageActivity.class, null);
        // The album, device manager, version, help and about items all open the host screen and
        // differ only in the action extra.
        assertStarts(activity, R.id.sliding_menu_album, HappyPetMainActivity.class, "PictureFolder");
        assertStarts(activity, R.id.sliding_menu_equipment_manager, HappyPetMainActivity.class, "equipment");
        assertStarts(activity, R.id.sliding_menu_version, HappyPetMainActivity.class, "versionInfo");
        assertStarts(activity, R.id.sliding_menu_help, HappyPetMainActivity.class, "helpFeedBack");
        assertStarts(activity, R.id.sliding_menu_about, HappyPetMainActivity.class, "aboutHappyPet");
    }

    private static void assertStarts(MainActivity activity, int item, Class<?> screen, String action) {
        // Moves the clock one second on before each click, so every click comes at least a second
        // after the one before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(item).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // getStringExtra returns null when the extra is absent, which is what the account and
        // message items expect.
        assertEquals(action, started.getStringExtra("action"));
    }

    @Test
    public void firstLoginShowsThePasswordDialogOnceAndClearsTheFlag() {
        // Both are set on the current user before the screen starts, so the first-login check in
        // start sees them.
        user.setLoginedFirst(true);
        user.setUserPass("p4ss");
        MainActivity activity = start();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog must clear the flag on the current user object.
        assertFalse(user.getLoginedFirst());
        O2obApplication.getDaoSession(activity).clear();
        // The cleared DAO session forces a database read, proving the cleared flag was also saved.
        assertFalse(O2obUserService.getInstance().getO2obUser("13800000000").getLoginedFirst());
    }

    /** Runs the drawer's slide animation to its end (nothing draws frames here). */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms add up to one second of looper time. Each computeScroll advances
        // the drawer's scroller one step, since no frames are drawn to do it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void backClosesAnOpenDrawerElseGoesHome() {
        MainActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.id_drawerLayout);
        // no icon drawn yet: the header button and the account icon show their placeholders
        SimpleDraweeView button = (SimpleDraweeView) activity.findViewById(R.id.header_setting_icon);
        // No icon has been set yet, so both views show their placeholders.
        assertTrue(button.getHierarchy().hasPlaceholderImage());
        assertTrue(((SimpleDraweeView) activity.findViewById(R.id.account_icon)).getHierarchy().hasPlaceholderImage());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // While the drawer is open, back must only close it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Discards any activity started so far, so the next one read comes from the second back
        // press.
        shadowOf(activity).getNextStartedActivity();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(activity).getNextStartedActivity();
        // With the drawer closed, back starts an intent in the home category instead of finishing.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
