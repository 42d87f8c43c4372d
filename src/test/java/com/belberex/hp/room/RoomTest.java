/*
 * Drives the feeder room end to end through RoomHosts: each test enters the room from a home-list
 * card, works its controls, and checks the result on three sides, namely the commands the feeder
 * received (read back by type with hosts.command), the requests and uploads on the HTTP backend,
 * and the database services, preferences, static fields and views the app updated. Two shadows
 * defined here replace MediaStore.Images.Media.insertImage and MediaRecorder for the tests that
 * opt in with @Config. The rule chain from RoomHosts gives each test fresh services, XMPP server
 * and HTTP backend, and destroys a room left open.
 */
package com.belberex.hp.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.FeedHistoryService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;
import com.belberex.hp.activity.HappyPetActivity;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.activity.RoomDetailActivity;
import com.belberex.hp.adapter.DeviceListAdapter;
import com.belberex.hp.signalling.XmppFixture;
import com.belberex.hp.signalling.service.HeartbeatService;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.audio.AudioRecordUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.belberex.hp.room.RoomHosts.awaitImage;
import static com.belberex.hp.room.RoomHosts.confirmLatestDialog;
import static com.belberex.hp.room.RoomHosts.imageOf;
import static com.belberex.hp.room.RoomHosts.play;
import static com.belberex.hp.room.RoomHosts.release;
import static com.belberex.hp.room.RoomHosts.text;
import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the feeder's room, one test per job, entered from the home list's card. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    /**
     * A new instance per test, so the http and room fields never carry over from one test to the
     * next.
     */
    public final RoomHosts hosts = new RoomHosts();

    /**
     * Built from this same hosts, so the chain's innermost rule is the RoomHosts whose fields the
     * tests read.
     */
    @Rule
    public final TestRule rules = hosts.rules();

    /** The texts the view draws. */
    static List<String> drawnTexts(View view) {
        // UNSPECIFIED lets the view pick its own size; without measure and layout its width and
        // height stay zero and nothing is drawn.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The bitmap only gives the canvas something to draw into; the texts are read from the
        // shadow's record of drawText calls, not from pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        // One event per drawText call in drawing order, so a text drawn twice appears twice in the
        // list.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<String>();
        // Keeps each intent's component class name so a started service can be looked for by its
        // class name.
        for (Intent intent : intents) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void openingTheRoomStoresTheDeviceInfoAndShowsFeedsChartAndStatus() throws Exception {
        // The long form of hosts.open(): device() stores and logs in, the card click loads the
        // device info, then the room starts with the card's intent.
        RoomDetailActivity room = hosts.open(RoomHosts.clickCard(hosts.device()));

        // Model and IP are read back from the database after the card click stored the device
        // info.
        Device stored = DeviceService.getInstance().getDevice(DEVICE);
        assertEquals("HP-F1", stored.getDeviceModel());
        assertEquals("192.168.1.23", stored.getDeviceIpAddress());
        // The sample gives two plans and three feed-history rows; the list view shows the same two
        // plans.
        assertEquals(2, PuPlanService.getInstance().loadAllPuplan(DEVICE).size());
        assertEquals(2, ((ListView) room.findViewById(R.id.timeListView)).getAdapter().getCount());
        assertEquals(3, FeedHistoryService.getInstance().loadAllFeedHistory(DEVICE).size());
        // The trailing space is part of the text the room sets.
        assertEquals("Fed today: 2 portions ", text(room, R.id.mTxt_feed_count));
        // the data file's last feed, 08:00 of today
        assertEquals("Last feed: 2 portions  08:00", text(room, R.id.last_feed_time));
        // the feeder's next plan after now: 08:00 for 2 portions, 18:00 for 3
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Between 08:00 and 17:59 the next plan is 18:00; at any other hour it is 08:00. For
        // example at hour 12 it is "3 portions 18:00", at hour 19 it is "2 portions 08:00".
        assertEquals(hour >= 8 && hour < 18 ? "Next feed: 3 portions  18:00" : "Next feed: 2 portions  08:00",
                text(room, R.id.next_feed_time));
        // eight days from the history's first: its amounts, then nothing fed
        List<String> chart = drawnTexts(room.findViewById(R.id.ll_acharView));
        // Today's date in MM-dd form must be among the chart's labels.
        assertTrue(chart.toString(), chart.contains(new SimpleDateFormat("MM-dd").format(new Date())));
        // Sixteen drawn texts for the eight days.
        assertEquals(8 + 8, chart.size());
        // The history's amounts 5 and 2, and 0 for the days with nothing fed.
        assertTrue(chart.toString(), chart.containsAll(Arrays.asList("5", "2", "0")));

        // Opening the room sends a type-34 command; command() waits up to 5 s for it.
        assertNotNull(hosts.command(34));
        // The voice image changes only once the room's status has come back, so it is awaited;
        // after that the lamp image can be read directly and shows off.
        awaitImage(room, R.id.video_voice, R.drawable.surface_voiceopen);
        assertEquals(R.drawable.close_led6, imageOf(room, R.id.mBtn_room_led6));
    }

    @Test
    public void videoJoinsTheFeedersRoomBeatsAndEndsWithStopAndBack() {
        RoomDetailActivity room = hosts.open();
        // The application shadow records the services started and stopped, which the heartbeat
        // checks read.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        play(room);
        // Play sends type 19; play() has already waited for the pause image.
        assertNotNull(hosts.command(19));
        assertEquals(View.GONE, room.findViewById(R.id.rel_video_bg).getVisibility());
        assertFalse(room.findViewById(R.id.img_menu_intercom).isEnabled());
        // During a call the video background is hidden, the intercom is disabled and
        // HeartbeatService is running.
        assertTrue(names(app.getAllStartedServices()).contains(HeartbeatService.class.getName()));

        // A second click on the same button ends the call.
        room.findViewById(R.id.video_play).performClick();
        // Waiting for the type-22 command keeps the stopped-service check from running before the
        // app has ended the call.
        hosts.command(22);
        // getNextStoppedService takes the first stopped service, so the heartbeat must be the
        // first one stopped.
        assertEquals(HeartbeatService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        awaitImage(room, R.id.video_play, R.drawable.selector_video);
        assertTrue(room.findViewById(R.id.img_menu_intercom).isEnabled());

        // A second call, to test full screen while playing.
        play(room);
        // fit_screen only requests landscape; the controller then delivers the landscape
        // configuration so the room lays itself out for it and hides the title.
        room.findViewById(R.id.fit_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        // A copy, so the resources' own configuration object is not changed in place.
        Configuration turned = new Configuration(room.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        hosts.room.configurationChange(turned);
        assertEquals(View.GONE, room.findViewById(R.id.room_detail_roomTitle).getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back while in landscape only requests portrait and leaves the room open.
        room.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        hosts.room.configurationChange(turned);
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_detail_roomTitle).getVisibility());
        assertFalse(room.isFinishing());
        // Back again, now in portrait, finishes the room.
        room.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(room.isFinishing());
        // Leaving during the call sends a second type 22; frequency counts it together with the
        // one from the earlier stop.
        await("second stop", () -> Collections.frequency(hosts.feeder().commandTypes(), 22) == 2);
    }

    @Test
    public void feedingNowUpdatesHistoryCountAndCache() {
        final RoomDetailActivity room = hosts.open();
        // A long click on the feed button feeds now.
        room.findViewById(R.id.img_menu_feedpet).performLongClick();
        // The type-18 content carries device() number 101 under the key deviceIdentifer, spelled
        // as the app sends it.
        assertEquals(RoomHosts.DEVICE_NUM, hosts.command(18).optInt("deviceIdentifer"));
        // The sample's 2 portions today become 3 after this feeding; the count updates
        // asynchronously, so it is awaited.
        await("fed", () -> "Fed today: 3 portions ".equals(text(room, R.id.mTxt_feed_count)));
        assertEquals(room.getString(R.string.feed_success), ShadowToast.getTextOfLatestToast());
        // The cache keeps today's feed count as a String.
        assertEquals("2", O2obCacheManager.getTodayFeedTimes(DEVICE));
        // the reply's last feed is this feeding (epoch milliseconds, as the app reads them)
        long lastFeed = Long.parseLong(room.getSharedPreferences(DEVICE + "feed_info", 0).getString("lastFeedTime", "0"));
        // The last feed must be under a minute old, so it comes from this feeding and not from the
        // sample's 08:00.
        assertTrue(System.currentTimeMillis() - lastFeed < 60000L);
        // The local history still holds the sample's three rows after the feeding.
        assertEquals(3, FeedHistoryService.getInstance().loadAllFeedHistory(DEVICE).size());
    }

    @Test
    public void planMenuAddsEditsSwitchesDeletesAndTakesTheRecommendedPlan() throws Exception {
        RoomDetailActivity room = hosts.open();
        // The plan list lives in the sliding menu, which the button opens.
        room.findViewById(R.id.openSlidingMenu).performClick();
        assertTrue(room.getSlidingMenu().isMenuShowing());
        ListView plans = (ListView) room.findViewById(R.id.timeListView);
        // Adding appends a new plan after the sample's two, so it sits at index 2 with time 00:00.
        room.findViewById(R.id.addPlanTime).performClick();
        // getView with no recycled view builds a fresh row for index 2 that acts on the adapter's
        // data.
        View added = plans.getAdapter().getView(2, null, plans);
        added.findViewById(R.id.plan_item_edit_amount).performClick();
        // The amount keypad is the latest dialog: key 4, then OK, sets the amount to 4.
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.table_4).performClick();
        keypad.findViewById(R.id.table_ok).performClick();
        // A fresh row again, so it reflects the amount just set, before saving sends type 23.
        plans.getAdapter().getView(2, null, plans).findViewById(R.id.plan_item_save).performClick();
        JSONObject plan = hosts.command(23).getJSONArray("newPlan").getJSONObject(0);
        assertEquals("00:00", plan.getString("time"));
        assertEquals(4, plan.getInt("num"));
        // The saved plan is stored as the third in the database.
        assertEquals(3, PuPlanService.getInstance().loadAllPuplan(DEVICE).size());

        // Toggling the first plan's switch sends type 13 with isOpened 0.
        plans.getAdapter().getView(0, null, plans).findViewById(R.id.plan_item_opened).performClick();
        assertEquals(0, hosts.command(13).getJSONArray("updatePlan").getJSONObject(0).getInt("isOpened"));
        // The row's right control deletes the plan: type 25, and the database is back to two
        // plans.
        plans.getAdapter().getView(0, null, plans).findViewById(R.id.plan_item_right).performClick();
        assertNotNull(hosts.command(25));
        assertEquals(2, PuPlanService.getInstance().loadAllPuplan(DEVICE).size());

        takeTheBigEatersPlan(room);
        int sent = hosts.command(24).getJSONArray("newPlan").length();
        // The recommended plan sends as many plans as getPlanTjfa gives for device number 101 and
        // choice 2, and the list shows just those.
        assertEquals(PuPlanService.getPlanTjfa(RoomHosts.DEVICE_NUM, 2).size(), sent);
        assertEquals(sent, plans.getAdapter().getCount());
        // Back with the menu open closes the menu and leaves the room open.
        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(room.getSlidingMenu().isMenuShowing());
        assertFalse(room.isFinishing());
    }

    /** The plan menu's recommended plan for a big eater, chosen and confirmed. */
    private static void takeTheBigEatersPlan(RoomDetailActivity room) {
        room.findViewById(R.id.mtxt_tjfa).performClick();
        Dialog recommended = ShadowDialog.getLatestDialog();
        // Picks the mLinear_chichang option, then confirms the recommended-plan dialog.
        recommended.findViewById(R.id.mLinear_chichang).performClick();
        recommended.findViewById(R.id.layout_tjjh_confirm).performClick();
        // Runs the posted main-thread work so the confirmation dialog exists before its confirm
        // button is clicked; confirming sends type 24.
        shadowOf(Looper.getMainLooper()).idle();
        confirmLatestDialog(R.id.confirm);
    }

    private static List<String> planTimes() {
        List<String> times = new ArrayList<String>();
        // Each stored plan as "time amount", the same form the test builds from the sent plans, so
        // the two lists compare directly in order.
        for (Puplan plan : PuPlanService.getInstance().loadAllPuplan(DEVICE)) {
            times.add(plan.getTime() + " " + plan.getFeedAmount());
        }
        return times;
    }

    /** The server's device info follows the feeder: fed and planned, the room opens again with the same. */
    @Test
    public void reopenedRoomShowsTheFeedsAndPlansMadeBefore() throws Exception {
        final RoomDetailActivity room = hosts.open();
        // Feeds and takes the recommended plan first, so the reopened room has both a new feeding
        // and new plans to show.
        room.findViewById(R.id.img_menu_feedpet).performLongClick();
        await("fed", () -> "Fed today: 3 portions ".equals(text(room, R.id.mTxt_feed_count)));
        room.findViewById(R.id.openSlidingMenu).performClick();
        takeTheBigEatersPlan(room);
        // The sent plans in order, as "time num" strings.
        JSONArray sent = hosts.command(24).getJSONArray("newPlan");
        List<String> planned = new ArrayList<String>();
        for (int i = 0; i < sent.length(); i++) {
            planned.add(sent.getJSONObject(i).getString("time") + " " + sent.getJSONObject(i).getInt("num"));
        }
        // Kept to compare with the reopened room's text.
        String lastFeed = text(room, R.id.last_feed_time);
        // Destroys the first room; the next open replaces hosts.room, so after() tears down only
        // the second.
        hosts.room.pause().stop().destroy();

        // The device is read back from the database and the card clicked again, so the device info
        // is loaded anew from the server, which must hold the feeding and plans made before.
        RoomDetailActivity again = hosts.open(RoomHosts.clickCard(DeviceService.getInstance().getDevice(DEVICE)));
        assertEquals("Fed today: 3 portions ", text(again, R.id.mTxt_feed_count));
        assertEquals(lastFeed, text(again, R.id.last_feed_time));
        // The database holds exactly the sent plans, in the same order.
        assertEquals(planned, planTimes());
        assertEquals(planned.size(), ((ListView) again.findViewById(R.id.timeListView)).getAdapter().getCount());
    }

    @Test
    public void intercomUploadsTheVoiceAndLampAndSpeakerAreSent() throws Exception {
        RoomDetailActivity room = hosts.open();
        // Waits for the room's status first, so the voice and lamp images checked below start from
        // voice on and lamp off.
        awaitImage(room, R.id.video_voice, R.drawable.surface_voiceopen);
        View intercom = room.findViewById(R.id.img_menu_intercom);
        // A long press starts recording and shows the recording popup.
        intercom.performLongClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Letting go ends the recording; type 27 names the uploaded file, which the HTTP backend
        // must hold.
        release(intercom);
        String name = hosts.command(27).getString("audioFileName");
        assertNotNull(hosts.http.audio(name));
        assertTrue(hosts.http.requests().contains("audio?method=uploadVoiceAudio"));
        // The popup is closed once the upload is done.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Lamp on: type 31 is sent and the image turns to open_led6 at once.
        room.findViewById(R.id.mBtn_room_led6).performClick();
        assertNotNull(hosts.command(31));
        assertEquals(R.drawable.open_led6, imageOf(room, R.id.mBtn_room_led6));
        // Voice off: type 33 is sent and the image turns to surface_voiceclose.
        room.findViewById(R.id.video_voice).performClick();
        assertNotNull(hosts.command(33));
        assertEquals(R.drawable.surface_voiceclose, imageOf(room, R.id.video_voice));

        // back in the room with the lamp on: its status shows it, and one tap turns it off
        hosts.room.pause().stop().destroy();
        // Reopened with the same intent and its device and deviceInfo extras; the lamp state
        // arrives asynchronously, so its image is awaited.
        RoomDetailActivity back = hosts.open(room.getIntent());
        awaitImage(back, R.id.mBtn_room_led6, R.drawable.open_led6);
        // One tap then turns the lamp off, so the room's own lamp flag must have followed the
        // status.
        back.findViewById(R.id.mBtn_room_led6).performClick();
        assertEquals(R.drawable.close_led6, imageOf(back, R.id.mBtn_room_led6));
    }

    @Test
    @Config(shadows = Recorders.class)
    public void intercomLetGoAtOnceOrWithoutStorageReleasesTheRecorder() throws Exception {
        RoomDetailActivity room = hosts.open();
        View intercom = room.findViewById(R.id.img_menu_intercom);
        // Each recorder's stop now throws after it has changed state.
        Recorders.stopFails = true;
        // A press and an immediate release: the stop fails, yet the recorder must still be
        // released and the static reference cleared.
        intercom.performLongClick();
        release(intercom);
        Recorders.stopFails = false;
        assertNull(AudioRecordUtil.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorders.lastState());

        // storage unusable: a file where the intercom folder goes, the recording can't be prepared
        File folder = new File(O2obUtil.getIntercomAudioDirPath());
        // Empties the intercom folder so it can be deleted.
        for (File recorded : folder.listFiles()) {
            recorded.delete();
        }
        // A plain file under the folder's name, so no recording file can be made there; assertTrue
        // checks that both steps succeeded.
        assertTrue(folder.delete() && folder.createNewFile());
        // made grows only when a recorder gets an output file; exactly one more proves one new
        // recorder was made and then released.
        int made = Recorders.made.size();
        intercom.performLongClick();
        assertNull(AudioRecordUtil.mediaRecorder);
        assertEquals(made + 1, Recorders.made.size());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorders.lastState());
        release(intercom);
        // After the failed start, the release must not leave the popup showing.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** No media provider runs here: the photos handed to the media store are kept in a list. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * Inserted paths in order; it is static, so it spans every test that uses this shadow.
         */
        static final List<String> inserted = new ArrayList<String>();

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            // The returned URI ends in the list size after adding, so the first insert gives
            // ".../media/1".
            inserted.add(path);
            return "content://media/external/images/media/" + inserted.size();
        }
    }

    @Test
    @Config(shadows = ShadowImagesMedia.class)
    public void snapshotIsSavedWithWatermarkAndTimeShownOnTheCardAndShared() throws Exception {
        final RoomDetailActivity room = hosts.open();
        play(room);
        // The snapshot is written to external storage, which is set mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        room.findViewById(R.id.img_menu_capture).performClick();
        // The capture runs asynchronously; its path lands in the "lastPhotopath" preferences under
        // the device's serial.
        await("snapshot", () -> room.getSharedPreferences("lastPhotopath", 0).getString(DEVICE, null) != null);
        String photo = room.getSharedPreferences("lastPhotopath", 0).getString(DEVICE, null);
        assertEquals(new File(O2obUtil.getPhotoDirPath()), new File(photo).getParentFile());
        // The photo is handed to the media store, which this shadow records.
        assertTrue(ShadowImagesMedia.inserted.contains(photo));
        // The watermarked copy takes the photo's path with "_doodle.png" in place of ".png", e.g.
        // "a.png" to "a_doodle.png"; it is written after the photo, so its size is awaited.
        final File doodle = new File(photo.replace(".png", "_doodle.png"));
        await("the copy with watermark and time", () -> doodle.length() > 0);
        // Runs the main thread's delayed work for 3 s, after which the picture time has been
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The time is stored both in the cache under the user and on the device row, and starts
        // with today's yyyy-MM-dd.
        String time = O2obCacheManager.getTakePictureTime(XmppFixture.USER);
        assertEquals(time, DeviceService.getInstance().getDevice(DEVICE).getLastPhotoTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), time.substring(0, 10));

        // A fresh home card built from the stored device must show that time.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        List<Device> list = new ArrayList<Device>(Collections.singletonList(DeviceService.getInstance().getDevice(DEVICE)));
        View card = new DeviceListAdapter(list, home).getView(0, null, new FrameLayout(home));
        assertEquals(time, ((TextView) card.findViewById(R.id.txt_device_phototime)).getText().toString());

        // a second snapshot, seen task by task before its animation ends: the first one's bitmap is
        // recycled, and the thumbnail no longer draws it
        ImageView thumb = (ImageView) room.findViewById(R.id.picshow);
        // The first snapshot's bitmap, watched until the second snapshot recycles it.
        Bitmap first = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        room.findViewById(R.id.img_menu_capture).performClick();
        // Runs main-thread tasks one at a time and stops as soon as the bitmap is recycled, so the
        // thumbnail is seen before the animation ends; the 20 ms sleeps let background work post
        // more tasks, up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !first.isRecycled() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle() && !first.isRecycled()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(first.isRecycled());
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The thumbnail must hold no bitmap or a live one, not the recycled first.
        assertTrue(shown == null || !shown.isRecycled());

        // Share opens the album screen with action PictureFolder and extra share.
        room.findViewById(R.id.mBtn_share_photo).performClick();
        Intent album = shadowOf(room).getNextStartedActivity();
        assertEquals("PictureFolder", album.getStringExtra("action"));
        assertEquals("share", album.getStringExtra("extra"));
    }

    @Test
    public void deviceInfoScreenShowsModelIpFirmwareMacAndSerial() {
        RoomDetailActivity room = hosts.open();
        // Device info starts an intent with action DeviceDetail, which HappyPetActivity is then
        // built with.
        room.findViewById(R.id.mtxt_device_info).performClick();
        Intent intent = shadowOf(room).getNextStartedActivity();
        assertEquals("DeviceDetail", intent.getStringExtra("action"));
        Activity info = Robolectric.buildActivity(HappyPetActivity.class, intent).setup().get();
        // Model, IP, firmware, MAC and serial as the device info gave them; the serial is DEVICE.
        assertEquals("HP-F1", text(info, R.id.mTxt_equipment_type));
        assertEquals("192.168.1.23", text(info, R.id.mTxt_equipment_ip));
        assertEquals("204", text(info, R.id.mTxt_equipment_vs));
        assertEquals("C7:00:60:51:DF:01", text(info, R.id.mTxt_equipment_mac));
        assertEquals(DEVICE, text(info, R.id.mTxt_equipment_sn));
        // The title's left button finishes the screen.
        info.findViewById(R.id.common_title_button_left).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void feedSoundIsSwitchedChosenRecordedAndTheVolumeSetAndTheDeviceReturned() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every player reports a 1000 ms duration, so playback ends one second after start once
        // the looper is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects the shadow of every player the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RoomDetailActivity room = hosts.open();
        room.findViewById(R.id.mtxt_gexing_recording).performClick();
        // Started for a result; the result is delivered back to the room further down.
        Intent intent = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals("FeedSoundRecord", intent.getStringExtra("action"));
        Activity sound = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();

        // The first click switches the feed sound off (type 26 with audioType 0); the second
        // switches it back on.
        sound.findViewById(R.id.mcb_soundSwitchBox).performClick();
        assertEquals(0, hosts.command(26).getInt("audioType"));
        sound.findViewById(R.id.mcb_soundSwitchBox).performClick();
        // Players made before choosing sound 2, so only the later ones are checked.
        int before = players.size();
        sound.findViewById(R.id.mRb_default_sound2).performClick();
        // Choosing sound 2 sends type 26 with audioType 2 and plays the sound.
        await("sound 2", () -> hosts.command(26).getInt("audioType") == 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // Two seconds is past the 1000 ms duration, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Every player made for sound 2 must have reached END, so none is left holding the audio.
        for (ShadowMediaPlayer player : players.subList(before, players.size())) { // the sound played, no player left held
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        // The record option asks for confirmation; confirming starts recording.
        sound.findViewById(R.id.mCb_gexing_record).performClick();
        confirmLatestDialog(R.id.confirm);
        // Letting go of the record widget ends the recording, uploads DEVICE + ".amr" and sends it
        // with audioType 3.
        release(sound.findViewById(R.id.record_widget));
        await("recorded sound sent", () -> hosts.command(26).optString("audioFileName").equals(DEVICE + ".amr"));
        assertEquals(3, hosts.command(26).getInt("audioType"));
        assertNotNull(hosts.http.audio(DEVICE + ".amr"));

        SeekBar volume = (SeekBar) sound.findViewById(R.id.btn_ajust_device_volume);
        // setProgress does not call onStopTrackingTouch, so the test calls it to send type 16 with
        // the volume as the string "7".
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("7", hosts.command(16).getString("volume"));

        // Back returns RESULT_OK with the device carrying audio type 3 and volume 7.
        sound.findViewById(R.id.common_title_button_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sound).getResultCode());
        Device back = (Device) shadowOf(sound).getResultIntent().getSerializableExtra("device");
        assertEquals(3, (int) back.getDeviceAudioType());
        assertEquals(7, (int) back.getDeviceAudioVolume());
        // the room takes the returned device's sound and passes it on next time
        shadowOf(room).receiveResult(intent, Activity.RESULT_OK, shadowOf(sound).getResultIntent());
        room.findViewById(R.id.mtxt_gexing_recording).performClick();
        intent = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(3, (int) ((Device) intent.getSerializableExtra("device")).getDeviceAudioType());
    }

    /**
     * The recorders the app makes, as on a phone: prepare fails while the storage is gone, start
     * needs prepare, and stop fails when nothing was recorded yet.
     */
    @Implements(MediaRecorder.class)
    public static class Recorders extends ShadowMediaRecorder {
        /**
         * Every recorder that was given an output file, in order; static, so it spans the tests
         * that use this shadow.
         */
        static final List<Recorders> made = new ArrayList<Recorders>();
        /**
         * Static flags the tests set and then set back to false, since they span tests.
         */
        static boolean noStorage;
        static boolean stopFails;

        @Implementation
        protected void setOutputFile(String path) {
            // Added here, so made counts recorders that got an output path, not every one
            // constructed.
            made.add(this);
            super.setOutputFile(path);
        }

        @Implementation
        protected void prepare() {
            if (noStorage) {
                // Throws the checked IOException that MediaRecorder.prepare declares, from an
                // override that does not declare it.
                Recorders.<RuntimeException>raise(new IOException("no storage"));
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            // Start without a prepared state throws, as the class javadoc describes for a phone.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start before prepare");
            }
            super.start();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            // T is inferred as RuntimeException at the call site and the cast is erased, so the
            // compiler accepts it and the IOException passes through unchanged.
            throw (T) e;
        }

        @Implementation
        protected void stop() {
            // The state changes first and only then does stop throw, so the app has to release the
            // recorder after a failed stop.
            super.stop();
            if (stopFails) {
                throw new RuntimeException("stop failed.");
            }
        }

        static int lastState() {
            // The state of the recorder made last; it throws if none has been made.
            return made.get(made.size() - 1).getState();
        }
    }

    @Test
    @Config(shadows = Recorders.class)
    public void feedSoundTakesATapAFailedRecordingAPlayerErrorAndLeavingWhileRecording() throws Exception {
        // The MediaPlayer objects themselves, so a later error can be sent to one of them.
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With EMULATE a call in a wrong state is refused instead of failing the test
            // outright.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);// a released player refuses calls
            players.add(player);
        });
        RoomDetailActivity room = hosts.open();
        room.findViewById(R.id.mtxt_gexing_recording).performClick();
        Intent intent = shadowOf(room).getNextStartedActivityForResult().intent;
        ActivityController<HappyPetMainActivity> screen = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup();
        Activity sound = screen.get();
        View record = sound.findViewById(R.id.record_widget);
        // Turns recording on for the record widget.
        sound.findViewById(R.id.mCb_gexing_record).performClick();
        // a tap, no recording yet: nothing to stop or send
        release(record);
        shadowOf(Looper.getMainLooper()).idle();
        // the recorder can't be prepared: no recording, and the release stops nothing
        Recorders.noStorage = true;
        // Confirming starts a recording whose prepare throws; the recorder must end up released.
        confirmLatestDialog(R.id.confirm);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorders.lastState());
        // The release after the failed start has no recording to stop.
        release(record);
        shadowOf(Looper.getMainLooper()).idle();
        Recorders.noStorage = false;
        // With storage back, a long press and release records and sends DEVICE + ".amr".
        record.performLongClick();
        release(record);
        await("recorded sound sent", () -> hosts.command(26).optString("audioFileName").equals(DEVICE + ".amr"));
        // let go right after the recording starts: the stop fails, the microphone is let go all the same
        Recorders.stopFails = true;
        // Release right after start: the stop throws, and the recorder must still be released.
        record.performLongClick();
        release(record);
        shadowOf(Looper.getMainLooper()).idle();
        Recorders.stopFails = false;
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorders.lastState());

        // the player reports an error once (on a phone its release drops the completion listener); the next play plays
        sound.findViewById(R.id.btn_record_play).performClick();
        // The player made by this play, checked as started.
        MediaPlayer playing = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());
        // Calls the shadow's stored error listener by reflection, as if the player had failed
        // once.
        ReflectionHelpers.<MediaPlayer.OnErrorListener>getField(shadowOf(playing), "errorListener").onError(playing, 1, 0);
        // The next play must start a new player even after the error.
        sound.findViewById(R.id.btn_record_play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

        // left while recording: the microphone is let go
        record.performLongClick();
        // A long press leaves the recorder recording when the screen is torn down.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorders.lastState());
        screen.pause().stop().destroy();
        // Destroying the screen must release the recorder that was still recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorders.lastState());
    }
}
