/*
 * Tests push handling and the push switch. A push body handed to the app's push agent reaches
 * MyPushIntentService, which relays it to SyncUserDataService and posts a notification only when
 * MainActivity is not the top task. The switch on the service message screen writes the preference
 * to the HTTP backend, and the screen shows the server's value over the cached one. startHost
 * starts the backend and remembers a phone account, the user that unread counts and preferences
 * are keyed by.
 */
package com.belberex.hp.sync;

import com.belberex.hp.Wait;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.MainActivity;
import com.belberex.hp.activity.ServiceMessageActivity;
import com.belberex.hp.core.prefs.PushSettings;
import com.belberex.hp.core.service.MyPushIntentService;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.util.O2obCacheManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String USER = "13800000000";

    @Rule
    public FreshServices freshServices = new FreshServices();

    private O2obApplication app;
    private HttpBackend backend;

    @Before
    public void startHost() throws Exception {
        app = (O2obApplication) RuntimeEnvironment.getApplication();
        backend = Host.start();
        Host.remember(USER, "PHONE", "Amy");
    }

    @After
    public void stopHost() {
        Host.stop(backend);
    }

    /** A push as the push cloud sends it: text is {type, content}, content a JSON string. */
    private static String feedPush() throws Exception {
        // The body nests JSON as strings: content is serialized into text's content field, and
        // text is serialized into the body's text field, so each layer has to be parsed
        // separately.
        JSONObject content = new JSONObject().put("deviceName", "Lucky").put("puid", "c7006051df01")
                .put("feedTime", "08:00").put("feedNum", 2);
        JSONObject text = new JSONObject().put("type", "feedPet").put("content", content.toString());
        return new JSONObject().put("body", new JSONObject().put("title", "Lucky has been fed")
                .put("text", text.toString())).toString();
    }

    /** The push agent hands the body to MyPushIntentService; its relay starts the sync service. */
    private Intent deliver(String body) {
        // The agent's return value shows it accepted the body; it only records a start of the
        // intent service and does not run it.
        assertTrue(app.getPushAgent().deliverMessage(body));
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(MyPushIntentService.class.getName(), push.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds and starts
        // the intent service itself.
        Robolectric.buildService(MyPushIntentService.class, push).create().startCommand(0, 1);
        // The relay start is recorded asynchronously, so the test waits for it before taking it
        // from the queue.
        Wait.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aPushInTheBackgroundIsNotifiedAndRefreshesTheUnreadCount() throws Exception {
        Intent relay = deliver(feedPush());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No running tasks are set in this test, so no MainActivity is on top and exactly one
        // notification is expected.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(SyncUserDataService.class.getName(), relay.getComponent().getClassName());
        assertEquals("com.belberex.action.accept_umeng_msg", relay.getAction());
        // Runs the relayed intent, then waits until the cached unread count equals the backend's
        // count and the refresh broadcast has gone out.
        Robolectric.buildService(SyncUserDataService.class, relay).create().startCommand(0, 1);
        Wait.waitFor(() -> O2obCacheManager.getUnreadMessageAmount(USER) == backend.unreadAmount(USER)
                && Host.sent("com.belberex.action.refresh_unread_num"));
    }

    @Test
    public void aPushInTheForegroundIsOnlyRelayed() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity.class);
        // With MainActivity as the top task, the app treats itself as in front, so the push should
        // be relayed without a notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        Intent relay = deliver(feedPush());
        assertEquals("com.belberex.action.accept_umeng_msg", relay.getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void thePushSwitchIsKeptByTheServerAndShownFromIt() throws Exception {
        ServiceMessageActivity screen = Robolectric.buildActivity(ServiceMessageActivity.class).setup().get();
        CheckBox upSwitch = (CheckBox) screen.findViewById(R.id.information_main_upSwitchBox);
        // The switch's state is only meaningful after the screen has asked the server for the push
        // preference.
        Wait.waitFor(() -> backend.requests().contains("userpreference?method=getPushMessage"));
        assertTrue(upSwitch.isChecked());

        upSwitch.performClick();    // O2obApplication.turnOffPush
        // One switch turns off three preference kinds, feed, food and deviceSys, as the next two
        // asserts check.
        Wait.waitFor(() -> backend.pushPreference(USER).getInt("feed") == 0);
        assertEquals(0, backend.pushPreference(USER).getInt("food"));
        assertEquals(0, backend.pushPreference(USER).getInt("deviceSys"));

        // The cache says on while the server says off; the new screen must show off and write 0
        // back to the cache.
        PushSettings.setPushState(USER, 1);    // a stale cache: the server's answer wins
        ServiceMessageActivity again = Robolectric.buildActivity(ServiceMessageActivity.class).setup().get();
        CheckBox shown = (CheckBox) again.findViewById(R.id.information_main_upSwitchBox);
        Wait.waitFor(() -> !shown.isChecked());
        assertEquals(0, PushSettings.getPushState(USER));

        shown.performClick();    // O2obApplication.turnOnPush
        // Turning the switch on again sets the server's feed preference back to 1.
        Wait.waitFor(() -> backend.pushPreference(USER).getInt("feed") == 1);
    }
}
