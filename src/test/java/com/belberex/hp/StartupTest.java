/*
 * Smoke-tests the app under Robolectric. The O2obApplication built from the manifest is the one
 * getInstance returns, and Fresco is initialised during its start-up. A cached phone account with
 * its saved O2obUser row is loaded into Configuration by AppInitializer.init. The main activity,
 * opened with the about action, shows the app version and finishes from its back button.
 */
package com.belberex.hp;

import android.content.Intent;
import android.widget.TextView;

import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.core.AppInitializer;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.util.O2obCacheManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void applicationStartsAndLoadsTheRememberedAccount() {
        O2obApplication app = (O2obApplication) RuntimeEnvironment.getApplication();
        assertSame(app, O2obApplication.getInstance());
        assertTrue(Fresco.hasBeenInitialized());

        // Both the CONFIG active user and the O2OB_USER row are written before init; the nickname
        // Rex is set only on the user row.
        O2obCacheManager.cacheUserInfo("13800000000", "secret", "PHONE");
        O2obUser user = new O2obUser();
        user.setUsername("13800000000");
        user.setNickname("Rex");
        user.setUsertype("PHONE");
        O2obUserService.getInstance().saveO2obUser(user);
        AppInitializer.init(app);

        assertEquals("13800000000", Configuration.getO2OBUser().getUsername());
        assertEquals("Rex", Configuration.getO2OBUser().getNickname());
    }

    @Test
    public void aboutScreenShowsTheAppNameAndVersion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetMainActivity.class)
                .putExtra("action", "aboutHappyPet");
        HappyPetMainActivity activity = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();

        TextView version = (TextView) activity.findViewById(R.id.txt_appVersion);
        // The two spaces between the name and the version are part of the expected text.
        assertEquals("HappyPet  1.0", version.getText().toString());

        // Clicking the title bar's left button must finish the activity.
        activity.findViewById(R.id.common_title_button_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
