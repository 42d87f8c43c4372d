/*
 * Robolectric tests drive the message list screen, both message detail screens and the push switch
 * against an HttpBackend that is started from a JSON file written for each test. A test queues
 * messages with message() and then calls startBackend, which writes the account, its push flags,
 * those messages and one device into a temporary data.json, so every message() call must come
 * before startBackend. rememberAccount logs USER in before each test, and stopBackend stops the
 * backend and clears the static Configuration fields afterwards. The helpers read the list through
 * its adapter without header and footer rows, count load requests and look a message up on the
 * server, while waitFor polls until the asynchronous work has finished.
 */
package com.belberex.hp.messages;

import static com.belberex.hp.Wait.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.Message;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.activity.MessageDetailActivity;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.prefs.PushSettings;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.view.RefreshListView;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system messages (issue 6) against the HTTP backend stand-in: the account's messages are the
 * stand-in's data, written here per test.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The account that every message is addressed to, and the key under which both the backend and
     * the local database store messages.
     */
    private static final String USER = "13800000000";
    /**
     * Eleven types, one for each row in the first test; index i becomes message id i+1, so
     * versionUpdate is id 2.
     */
    private static final String[] TYPES = {"feedPet", "versionUpdate", "versionUpdateFailure", "otaUpdate",
            "otaUpdateSuccess", "otaUpdateFailure", "foodSurplusLow", "sharingDevice", "properFeeding",
            "overmuchFeeding", "acceptSharing"};

    @Rule
    public FreshServices freshServices = new FreshServices();
    /**
     * Holds data.json, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Queued by message() and handed to the backend only when startBackend writes the file.
     */
    private final JSONArray messages = new JSONArray();
    /**
     * Written to the account's feed, food and deviceSys push flags; a test sets it to 0 before
     * startBackend so that push starts off.
     */
    private int pushFeed = 1;
    /**
     * Stays null until startBackend runs, which is why stopBackend checks it.
     */
    private HttpBackend backend;

    @Before
    public void rememberAccount() {
        // The cached login, the stored user, Configuration's user and the auth key and secret all
        // name the same account, so the screens load USER's messages.
        O2obCacheManager.cacheUserInfo(USER, "secret", "PHONE");
        O2obUser user = new O2obUser();
        user.setUsername(USER);
        user.setUsertype("PHONE");
        O2obUserService.getInstance().saveO2obUser(user);
        Configuration.setO2obUser(user);
        Configuration.AUTH_KEY = "k";
        Configuration.AUTH_SECRET = "s";
    }

    @After
    public void stopBackend() {
        // A test that fails before startBackend leaves backend null.
        if (backend != null) {
            backend.stop();
        }
        // These Configuration fields are static, so resetting them keeps one test's account out of
        // the next.
        Configuration.setO2obUser(null);
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
    }

    /** Message id, type and read status; the lower the id, the newer. */
    private void message(int id, String type, String status) throws Exception {
        // minutesAgo equals the id, so id 1 is the newest; every field carries the id, so id 3
        // gives fromUser feeder3, deviceName Pet3, msg "text 3" and versionName 2.0.3.
        messages.put(new JSONObject().put("id", id).put("to", USER).put("fromUser", "feeder" + id)
                .put("status", status).put("minutesAgo", id).put("type", type)
                .put("content", new JSONObject().put("deviceName", "Pet" + id).put("msg", "text " + id)
                        .put("versionName", "2.0." + id)));
    }

    private void startBackend() throws Exception {
        // There is one account whose three push flags all take pushFeed, plus device 99, owned by
        // USER, whose deviceUser feeder99 is the sender that the later feeding request names.
        JSONObject data = new JSONObject()
                .put("accounts", new JSONArray().put(new JSONObject().put("username", USER)
                        .put("push", new JSONObject().put("feed", pushFeed).put("food", pushFeed).put("deviceSys", pushFeed))))
                .put("messages", messages)
                .put("devices", new JSONArray().put(new JSONObject().put("id", 99).put("deviceUser", "feeder99")
                        .put("owner", USER).put("deviceName", "Pet99")));
        // TemporaryFolder.newFile throws if the file already exists, so startBackend can run only
        // once per test.
        File file = folder.newFile("data.json");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data.toString().getBytes("UTF-8"));
        out.close();
        // Started only after the stream is closed, so the backend reads the complete file.
        backend = HttpBackend.start(file);
    }


    private static RefreshListView list(Activity activity) {
        return (RefreshListView) activity.findViewById(R.id.mXListView);
    }

    /** Listed messages, without the pull header and the load-more footer. */
    private static int listed(Activity activity) {
        RefreshListView list = list(activity);
        // For example, a count of 17 with one header and one footer gives 15 listed messages.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row the list shows for message i (0 = the first listed). */
    private static View row(Activity activity, int i) {
        RefreshListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        // Adapter positions include the header rows, so message i sits at i plus the header count;
        // a null convertView makes the adapter build a fresh row.
        return adapter.getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** Lays the list out as a frame would after a scroll. */
    private static void layout(View list) {
        // Exact 480 by 800 specs give the list a size and place its children, which the selection,
        // pull and scroll checks that follow act on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Pulls the list down from its top and lets go. */
    private static void pull(View list) {
        // Down at y 10, then move and up at y 600: a 590-pixel downward drag from near the top,
        // with every event given time 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ServiceMessageActivity openMessages(final int expected) {
        // setup() takes the activity to resumed, but the list fills asynchronously, so the count
        // is polled until it equals expected.
        final ServiceMessageActivity activity = Robolectric.buildActivity(ServiceMessageActivity.class).setup().get();
        waitFor(() -> listed(activity) == expected);
        return activity;
    }

    private int loads() {
        // Only the exact load request counts; delete, read and push requests do not.
        int n = 0;
        for (String request : backend.requests()) {
            if (request.equals("pushmessage?method=load")) {
                n++;
            }
        }
        return n;
    }

    private JSONObject onServer(int id) {
        // Returns null once the server no longer holds the id, which the delete test waits for.
        for (JSONObject message : backend.messages(USER)) {
            if (message.optInt("id") == id) {
                return message;
            }
        }
        return null;
    }

    /** Job 1: listed on opening, each type with its text; a pull loads the first page at once; pages of 15 on load-more. */
    @Test
    public void listsTheMessagesOnOpeningReloadsOnPullAndPagesOnLoadMore() throws Exception {
        // Ids 1 to 11 are unread, one for each type.
        for (int i = 0; i < TYPES.length; i++) {
            message(i + 1, TYPES[i], "0");
        }
        // Six more read messages, ids 12 to 17, make 17 in all, so a first page of 15 leaves two
        // for load-more.
        for (int id = 12; id <= 17; id++) {
            message(id, "foodSurplusLow", "1");
        }
        startBackend();
        final ServiceMessageActivity activity = openMessages(15);
        // Opening the screen makes exactly one load request.
        assertEquals(1, loads());

        for (int i = 0; i < TYPES.length; i++) {
            View row = row(activity, i);
            // feedPet shows a string resource instead of its msg; versionUpdate (id 2) joins msg
            // and versionName into "text 22.0.2"; every other type shows "text " plus its id.
            String expected = "feedPet".equals(TYPES[i]) ? activity.getString(R.string.feed_success)
                    : "versionUpdate".equals(TYPES[i]) ? "text 2" + "2.0.2" : "text " + (i + 1);
            assertEquals(TYPES[i], expected, text(row, R.id.mTxt_service_content));
            assertEquals("[ Pet" + (i + 1) + " ]", text(row, R.id.formmationlistenelent_mTxt_service_title));
        }
        // The first page is stored locally as well, 15 rows.
        assertEquals(15, MessageService.getInstance().loadAllMessage(USER).size());

        // a feeding reaches the server; the pull's one load puts it on top
        new URL(backend.baseUrl() + "pushMessage.do?feedtime=2026-12-17&puid=feeder99").openStream().close();
        final RefreshListView list = list(activity);
        // Selecting position 0 and laying the list out puts it at its top, so the drag counts as a
        // pull-down.
        list.setSelection(0);
        layout(list);
        pull(list);
        waitFor(() -> text(row(activity, 0), R.id.formmationlistenelent_mTxt_service_title).equals("[ Pet99 ]"));
        // The pull adds exactly one load, and the list still shows a single page of 15, now headed
        // by the new message.
        assertEquals(2, loads());
        assertEquals(15, listed(activity));
        // The newest stored message, the feeding, is unread.
        assertEquals("0", MessageService.getInstance().loadAllMessage(USER).get(0).getMsg_read());

        // load-more: the list stops scrolling with the footer in view
        list.setSelection(list.getCount() - 2);
        layout(list);
        // Calling the listener with IDLE directly stands for the scroll coming to a stop, which
        // runs the list's load-more check.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 18 is the 17 queued messages plus the feeding, all listed once the second page arrives.
        waitFor(() -> listed(activity) == 18);
    }

    /** Items of a type the app doesn't list still count in the next page's start: nothing comes twice. */
    @Test
    public void skippedTypesCountInTheNextPagesStart() throws Exception {
        // Ids 1 to 3 have a type that the list does not show, and ids 4 to 20 leave 17 rows to
        // list.
        for (int id = 1; id <= 20; id++) {
            message(id, id <= 3 ? "unknownType" : "foodSurplusLow", "0");
        }
        startBackend();
        // Reaching 17 rows takes two loads: the first page of 15 ids lists only 12 rows, and the
        // second must start after id 15 so that ids 16 to 20 arrive once each.
        ServiceMessageActivity activity = openMessages(17);
        waitFor(() -> loads() == 2);
        assertEquals(17, listed(activity));
        // The last row is id 20, the oldest.
        assertEquals("[ Pet20 ]", text(row(activity, 16), R.id.formmationlistenelent_mTxt_service_title));
    }

    /** Job 2: a tap marks the message read here and on the server and shows it in MessageDetailActivity. */
    @Test
    public void tappingAMessageMarksItReadAndOpensItsDetail() throws Exception {
        message(1, "foodSurplusLow", "0");
        message(2, "feedPet", "1");
        startBackend();
        // The file name is deviceIcon_ plus the sender, feeder1, inside the app's files directory;
        // the detail's image must refer to this file.
        File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "deviceIcon_feeder1.png");
        icon.createNewFile();
        ServiceMessageActivity list = openMessages(2);

        // Row 0's view goes to the item click listener with position 1 and id 0.
        list(list).performItemClick(row(list, 0), 1, 0);
        // The local read flag is already "1" right after the click, before any server answer.
        assertEquals("1", MessageService.getInstance().loadAllMessage(USER).get(0).getMsg_read());
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent, so the detail gets whatever extras the list put into it.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        assertEquals("text 1", text(detail.getWindow().getDecorView(), R.id.txt_message_content));
        assertEquals(MessageService.getInstance().loadAllMessage(USER).get(0).getMsg_full_date(),
                text(detail.getWindow().getDecorView(), R.id.txt_message_time));
        // The image view cannot report which file it shows, so the controller's string form is
        // searched for the icon's name.
        String shown = String.valueOf(((SimpleDraweeView) detail.findViewById(R.id.imageView1)).getController());
        assertTrue(shown, shown.contains(icon.getName()));
        // The server's status changes later, so it is polled.
        waitFor(() -> "1".equals(onServer(1).optString("status")));
    }

    /** Job 3: "clear" asks first; cancelled nothing goes, confirmed the server's and the stored messages go. */
    @Test
    public void clearAllDeletesOnTheServerAndHereOnlyWhenConfirmed() throws Exception {
        message(1, "foodSurplusLow", "0");
        message(2, "feedPet", "1");
        startBackend();
        ServiceMessageActivity activity = openMessages(2);

        activity.findViewById(R.id.common_title_img_edit_text).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.cancle).performClick();
        // Idling the main looper runs the posted work, so the dismissal has taken effect before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        // After a cancel both messages are still on the server.
        assertEquals(2, backend.messages(USER).size());

        activity.findViewById(R.id.common_title_img_edit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Only once the list is empty are the server and local counts checked.
        waitFor(() -> listed(activity) == 0);
        assertEquals(0, backend.messages(USER).size());
        assertEquals(0, MessageService.getInstance().loadAllMessage(USER).size());
    }

    /** Job 4: the switch shows the server's preference, and turning it sets it there; PushSettings keeps it. */
    @Test
    public void pushSwitchReadsAndSetsTheServersPreference() throws Exception {
        // Set before startBackend so that all three of the account's push flags are written as 0.
        pushFeed = 0;
        startBackend();
        ServiceMessageActivity activity = openMessages(0);
        final CheckBox upSwitch = (CheckBox) activity.findViewById(R.id.information_main_upSwitchBox);
        // The switch takes the server's value asynchronously.
        waitFor(() -> !upSwitch.isChecked());
        assertEquals(0, PushSettings.getPushState(USER));

        // The click turns the switch on; the backend then holds 1 for feed and food, and
        // PushSettings keeps 1 for USER.
        upSwitch.performClick();
        waitFor(() -> backend.pushPreference(USER).optInt("feed") == 1);
        assertEquals(1, backend.pushPreference(USER).optInt("food"));
        assertEquals(1, PushSettings.getPushState(USER));
    }

    /** Job 6: the older detail (HappyPetActivity "MessageDetail") marks read; the older row's delete deletes. */
    @Test
    public void olderDetailMarksReadAndRowDeleteDeletesOnTheServerAndHere() throws Exception {
        message(1, "foodSurplusLow", "0");
        message(2, "feedPet", "0");
        message(3, "otaUpdate", "1");
        startBackend();
        // With action MessageDetail, HappyPetActivity shows content and time from the extras, and
        // msgId "2" is the message it marks read on the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetActivity.class)
                .putExtra("action", "MessageDetail").putExtra("content", "text 2")
                .putExtra("time", "2016-01-01 08:00").putExtra("msgId", "2");
        HappyPetActivity old = Robolectric.buildActivity(HappyPetActivity.class, intent).setup().get();
        assertEquals("text 2", text(old.getWindow().getDecorView(), R.id.txt_message_content));
        assertEquals("2016-01-01 08:00", text(old.getWindow().getDecorView(), R.id.txt_message_time));
        // Message 2 was queued unread, so this waits for the server to flip it.
        waitFor(() -> "1".equals(onServer(2).optString("status")));

        final ServiceMessageActivity activity = openMessages(3);
        // tapped twice before the server answers: still the first message only
        View delete = row(activity, 0).findViewById(R.id.information_listenelent_item_right);
        // Two clicks before the server answers; only message 1 may go, and message 2 must stay on
        // the server.
        delete.performClick();
        delete.performClick();
        waitFor(() -> onServer(1) == null);
        waitFor(() -> listed(activity) == 2);
        assertTrue(onServer(2) != null);
        List<String> stored = new ArrayList<String>();
        // Collects the stored ids to show that only id 1 left the local store.
        for (Message message : MessageService.getInstance().loadAllMessage(USER)) {
            stored.add(message.getMsg_id());
        }
        assertEquals(2, stored.size());
        assertFalse(stored.contains("1"));
    }
}
