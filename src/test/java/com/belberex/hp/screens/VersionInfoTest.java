/*
 * Checks the version screen from sync to install. A device owned by the remembered user is saved,
 * and the sync service's refresh_account_info action runs against the HTTP backend until one
 * unread app version and one unread device version are counted. The main activity is then opened
 * on the version screen. The test checks the shown texts, that the unread count drops to 0 with a
 * refresh_unread_num broadcast, and that tapping the app state starts UpdateAppService, whose
 * download ends in a view intent for a file equal to the APK in sample.json.
 */
package com.belberex.hp.screens;

import com.belberex.hp.sync.Host;

import com.belberex.hp.Wait;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.core.service.UpdateAppService;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import hosts.HttpBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    private HttpBackend backend;
    private Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend returned here is the one stopHost later hands to Host.stop, and the account
        // is remembered only after the host is up.
        backend = Host.start();
        Host.remember(Screens.USER, "PHONE", "Amy");
    }

    @After
    public void stopHost() {
        Host.stop(backend);
        // Resets the configured user so the next test does not start with this one's account.
        Configuration.setO2obUser(null);
    }

    @Test
    public void versionScreenShowsTheVersionsClearsTheBadgesAndUpdatesTheApp() throws Exception {
        Device mimi = new Device();
        mimi.setDeviceId("c7006051df02");
        mimi.setDeviceName("Mimi");
        mimi.setDeviceUser(Screens.USER);
        mimi.setDeviceFirmwareVersion("2.0.5");
        mimi.setDeviceVersionCode("205");
        mimi.setDeviceFirmwareStatus("1");
        mimi.setAdminUserStyle("1");
        DeviceService.getInstance().saveDevice(mimi);
        // the sync stores the server's app version and download address, and counts the badges
        Robolectric.buildService(SyncUserDataService.class, new Intent(app, SyncUserDataService.class)
                .setAction("com.belberex.action.refresh_account_info")).create().startCommand(0, 1);
        // Both counts must be exactly 1 before the screen opens; otherwise the badge-clearing
        // check below could pass without the sync having stored anything.
        Wait.waitFor(() -> O2obCacheManager.getUnreadPuVersionInfo(Screens.USER) == 1
                && O2obCacheManager.getUnreadCuVersionInfo(Screens.USER) == 1);

        HappyPetMainActivity activity = Screens.openMain("versionInfo");
        TextView appState = (TextView) activity.findViewById(R.id.txt_version_app_state);
        assertEquals(activity.getString(R.string.screens_version_app_update, "1.1"), appState.getText().toString());
        // Only the first row is checked. With a single saved device it is Mimi's row, built from
        // the name, firmware version, version code and the update label.
        TextView row = (TextView) ((LinearLayout) activity.findViewById(R.id.ll_version_devices)).getChildAt(0);
        assertEquals(activity.getString(R.string.frag_version_device, "Mimi", "2.0.5", "205",
                activity.getString(R.string.frag_version_device_update)), row.getText().toString());
        assertEquals(0, O2obCacheManager.getUnReadVersionInfoRemount(Screens.USER));
        assertTrue(Host.sent("com.belberex.action.refresh_unread_num"));

        appState.performClick();
        // Robolectric only records started services, so the recorded intent is used to build and
        // start UpdateAppService by hand before waiting for the download flag.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateAppService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(UpdateAppService.class, update).create().startCommand(0, 1);
        Wait.waitFor(() -> Configuration.isDownloadNewVersionApp);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The MIME decoder accepts line breaks in the base64 text, and the file at the install
        // intent's data path must match the decoded bytes exactly.
        String served = new JSONObject(new String(Files.readAllBytes(Screens.SAMPLE.toPath()), "UTF-8"))
                .getJSONObject("files").getString("HappyPet_1.1.apk");
        assertArrayEquals(Base64.getMimeDecoder().decode(served),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
