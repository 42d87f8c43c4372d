/*
 * Checks that CONFIG works as a single settings row. A fresh getConfig returns an unsaved object
 * with a null id and the PHONE account type. Two later updateConfig calls leave one row that holds
 * the latest password.
 */
package com.belberex.hp.SQLiteManager;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    @Test
    public void configIsOneRowThatUpdatesReplace() {
        Config config = ConfigService.getInstance().getConfig();
        assertNull(config.getId());
        assertEquals("PHONE", config.getActiveUsertype());

        config.setActiveUser("13800000000");
        ConfigService.getInstance().updateConfig(config);
        config = ConfigService.getInstance().getConfig();
        config.setActiveUserPsd("newPw");
        ConfigService.getInstance().updateConfig(config);
        // Clearing the session cache makes the next getConfig read the row back from the database,
        // so the check is on what was written and not on the object held in memory.
        FreshServices.forgetLoadedEntities();
        assertEquals("newPw", ConfigService.getInstance().getConfig().getActiveUserPsd());
        assertEquals(1, O2obApplication.getDaoSession(FreshServices.app()).getConfigDao().count());
    }
}
