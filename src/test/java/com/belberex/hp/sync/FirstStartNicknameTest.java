/*
 * Checks the first start of the home screen for a remembered third-party account: the app sends
 * the stored nickname to the HTTP backend and starts the user icon download. The backend is
 * started before each test and stopped after it, and FreshServices resets the database services.
 */
package com.belberex.hp.sync;

import com.belberex.hp.Wait;

import android.content.Intent;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartNicknameTest {

    private static final String QQ_USER = "qq_5F3A9C0D";

    @Rule
    public FreshServices freshServices = new FreshServices();

    private O2obApplication app;
    private HttpBackend backend;

    @Before
    public void startHost() throws Exception {
        app = (O2obApplication) RuntimeEnvironment.getApplication();
        backend = Host.start();
    }

    @After
    public void stopHost() {
        Host.stop(backend);
    }

    @Test
    public void aThirdPartyAccountsFirstStartSendsItsNicknameAndFetchesTheIcons() {
        Host.remember(QQ_USER, "QQ", "Tommy");
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("isInit", true)).setup();

        // Polls until the backend's record for the account holds the nickname stored by remember.
        Wait.waitFor(() -> "Tommy".equals(backend.account(QQ_USER).optString("nickname")));
        boolean iconSync = false;
        // Drains every recorded start, so the icon download counts wherever it falls among the
        // services started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            iconSync |= "com.belberex.action.download_user_icon".equals(started.getAction());
        }
        assertEquals(true, iconSync);
    }
}
