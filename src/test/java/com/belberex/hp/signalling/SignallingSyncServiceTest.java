/*
 * Checks the signalling SyncUserDataService once it is created after login with a feeder that has
 * audio type 3 and its own icon. The service downloads the user's and the device's icons and the
 * feed sound from the HTTP backend. It also handles push broadcasts: it saves messages, raises
 * notifications and updates devices, and it ignores a broadcast sent from another package. With
 * the push status set to 0, it removes the feeder's alias from the push agent.
 */
package com.belberex.hp.signalling;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belberex.hp.O2obApplication;

import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.SQLiteManager.greendao.model.Message;
import com.belberex.hp.signalling.service.SyncUserDataService;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obCommonValues;
import com.belberex.hp.util.O2obUtil;

import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import hosts.HttpBackend;

import static com.belberex.hp.signalling.XmppFixture.DEVICE;
import static com.belberex.hp.signalling.XmppFixture.USER;
import static com.belberex.hp.signalling.XmppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, job 5: the signalling sync service's icon and feed-sound downloads and its push receiver. */
@RunWith(RobolectricTestRunner.class)
public class SignallingSyncServiceTest {

    /**
     * The bytes the backend serves as the feed sound; the downloaded file must match them in both
     * length and text.
     */
    private static final byte[] FEED_SOUND = "#!AMR\n feed sound".getBytes(Charset.forName("UTF-8"));

    public final XmppFixture xmpp = new XmppFixture();

    /** the stand-in and the app's connection end before the database services are dropped */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new FreshServices()).around(xmpp);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private HttpBackend http;
    private ServiceController<SyncUserDataService> service;

    /**
     * Only what the test set is cleaned up, since the push tests start no HTTP backend; the
     * service is destroyed before the backend stops.
     */
    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (http != null) {
            http.stop();
        }
    }

    /** The user's feeder with a custom feed sound (audio type 3) and an icon of its own. */
    private void loginWithFeeder() throws Exception {
        xmpp.rememberAccount();
        Device device = xmpp.ownFeeder(DEVICE);
        device.setDeviceAudioType(3);
        device.setDeviceIcon("deviceIcon_" + DEVICE + ".png");
        // The device is saved again after the audio type and icon change, so the database holds
        // them before login.
        DeviceService.getInstance().saveDevice(device);
        xmpp.login();
    }

    @Test
    public void downloadsTheUserAndDeviceIconsAndTheFeedSound() throws Exception {
        // sample.json is copied into a temporary file with an added audio entry, keyed by the
        // device id plus .amr and holding the base64 sound, and the backend serves that copy, so
        // sample.json itself stays unchanged.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/sample.json").toPath()), "UTF-8"));
        data.put("audio", new JSONObject().put(DEVICE + ".amr", Base64.getEncoder().encodeToString(FEED_SOUND)));
        File dataFile = folder.newFile("data.json");
        FileOutputStream out = new FileOutputStream(dataFile);
        out.write(data.toString().getBytes("UTF-8"));
        out.close();
        http = HttpBackend.start(dataFile);
        loginWithFeeder();

        service = Robolectric.buildService(SyncUserDataService.class).create();

        final Context context = RuntimeEnvironment.getApplication();
        final File sound = new File(O2obUtil.getFeedAudioDirPath(DEVICE), DEVICE + ".amr");
        await("icons and feed sound", new XmppFixture.Condition() {
            @Override
            public boolean met() {
                // All three files must be present: the user icon named from USER with _PHONE, the
                // device icon under the name set in loginWithFeeder, and the sound at its full
                // length, because a file that is merely non-empty could still be partly written.
                return new File(context.getFilesDir(), USER + "_PHONE.png").length() > 0
                        && new File(context.getFilesDir(), "deviceIcon_" + DEVICE + ".png").length() > 0
                        && sound.length() == FEED_SOUND.length;
            }
        });
        assertEquals(new String(FEED_SOUND, "UTF-8"), new String(Files.readAllBytes(sound.toPath()), "UTF-8"));
    }

    @Test
    public void pushMessageIsSavedAndNotified() throws Exception {
        loginWithFeeder();
        service = Robolectric.buildService(SyncUserDataService.class).create();

        JSONObject text = new JSONObject().put("type", "feedPet").put("content", new JSONObject()
                .put("feedTime", System.currentTimeMillis()).put("puid", DEVICE).put("feedNum", "3"));
        // The inner type and content are serialised to a string and placed as the outer text, so
        // the push is encoded twice, just as push() builds it.
        JSONObject push = new JSONObject().put("title", "fed").put("text", text.toString());
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(O2obCommonValues.ACTION_ACCPT_PUSH_MESSAGE).putExtra("text", push.toString()));
        // Idling the main looper delivers the broadcast to the service's receiver; before that,
        // nothing has been saved.
        shadowOf(Looper.getMainLooper()).idle();

        List<Message> saved = MessageService.getInstance().loadAllMessage();
        assertEquals(1, saved.size());
        assertEquals("Feeder " + DEVICE, saved.get(0).getMsg_name());
        assertEquals(USER, saved.get(0).getMsg_account());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }
    /**
     * Builds a push broadcast of the given type and content, nesting the serialised type and
     * content inside the outer title and text.
     */
    private static Intent push(String type, JSONObject content) throws Exception {
        JSONObject text = new JSONObject().put("type", type).put("content", content);
        return new Intent(O2obCommonValues.ACTION_ACCPT_PUSH_MESSAGE)
                .putExtra("text", new JSONObject().put("title", type).put("text", text.toString()).toString());
    }

    /** Issue 31: the push action comes from the app alone; another app's broadcast stores nothing. */
    @Test
    public void aPushBroadcastFromAnotherAppIsIgnored() throws Exception {
        loginWithFeeder();
        service = Robolectric.buildService(SyncUserDataService.class).create();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The package is installed in Robolectric's package manager so that a context for it can
        // be created; the broadcast sent from that context comes from the other package, and no
        // message may be stored.
        shadowOf(context.getPackageManager()).installPackage(other);
        context.createPackageContext(other.packageName, 0).sendBroadcast(push("feedPet", new JSONObject()
                .put("feedTime", System.currentTimeMillis()).put("puid", DEVICE).put("feedNum", "3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MessageService.getInstance().loadAllMessage().size());
    }

    /** Issue 31: a version update push stores the version, the feeder keeps its name. */
    @Test
    public void aVersionUpdatePushKeepsTheFeedersName() throws Exception {
        loginWithFeeder();
        service = Robolectric.buildService(SyncUserDataService.class).create();
        // The push carries the name the feeder already has. The checks show that the version name
        // 2.0.6 is stored and the device name is left unchanged.
        RuntimeEnvironment.getApplication().sendBroadcast(push("versionUpdate", new JSONObject()
                .put("deviceName", "Feeder " + DEVICE).put("versionCode", "206").put("versionName", "2.0.6").put("puid", DEVICE)));
        shadowOf(Looper.getMainLooper()).idle();
        Device device = DeviceService.getInstance().getDevice(DEVICE);
        assertEquals("Feeder " + DEVICE, device.getDeviceName());
        assertEquals("2.0.6", device.getDeviceVersionName());
    }

    /** Issue 31: with push switched off the service removes the aliases the feeders were added under. */
    @Test
    public void pushSwitchedOffRemovesTheFeedersAliases() throws Exception {
        loginWithFeeder();
        final PushAgent agent = O2obApplication.getmPushAgent();
        agent.addAlias(DEVICE, DEVICE);
        // The alias is added and the config user's push status is set to 0 before the service is
        // created. The checked entry joins the two arguments given to addAlias with a colon.
        O2obCacheManager.setAccepMessagePushStatus(O2obCacheManager.getConfigUser().getShowUser(), 0);
        service = Robolectric.buildService(SyncUserDataService.class).create();
        await("alias removed", () -> !agent.getAliases().contains(DEVICE + ":" + DEVICE));
    }
}
