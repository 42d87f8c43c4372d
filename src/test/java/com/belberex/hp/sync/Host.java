package com.belberex.hp.sync;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.Wait;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.service.SyncUserDataService;
import com.belberex.hp.util.O2obCacheManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import hosts.HttpBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP stand-in with the run's data (stubs/data/sample.json) as the app's server, the account
 * the app remembers, and the wait for replies, for the tests of issue 4's jobs.
 */
public final class Host {

    static final File SAMPLE = new File("stubs/data/sample.json");

    private Host() {
    }

    /** Starts the stand-in (it sets hp.http.port). The XMPP issue fills the signing key; a test one here. */
    public static HttpBackend start() throws IOException {
        Configuration.AUTH_KEY = "k";
        Configuration.AUTH_SECRET = "s";
        return HttpBackend.start(SAMPLE);
    }

    public static void stop(HttpBackend backend) {
        backend.stop();
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
        Configuration.setO2obUser(null);
    }

    /**
     * As the app remembers an account: CONFIG's active user (a phone account) or third-party user
     * (QQ, SinaWeibo, WEIXIN) and its O2OB_USER row, loaded at start.
     */
    public static O2obUser remember(String username, String usertype, String nickname) {
        if ("PHONE".equals(usertype)) {
            O2obCacheManager.cacheUserInfo(username, "secret", usertype);
        } else {
            O2obCacheManager.cacheThridPartUserInfo(username, "secret", usertype);
        }
        O2obUser user = new O2obUser();
        user.setUsername(username);
        user.setUsertype(usertype);
        user.setNickname(nickname);
        O2obUserService.getInstance().saveO2obUser(user);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        return Configuration.getO2OBUser();
    }


    /** The account sync a pull on the home screen starts, run as the system would, to its end. */
    public static void syncAccount() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(SyncUserDataService.class, new Intent(app, SyncUserDataService.class)
                .setAction("com.belberex.action.sync_account_data")).create().startCommand(0, 1);
        Wait.waitFor(() -> sent("com.belberex.action.handle_account_data"));
    }

    public static boolean sent(String action) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
