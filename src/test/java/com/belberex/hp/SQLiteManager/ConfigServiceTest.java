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
    public void configIsStoredAsOneRowAndReadBack() {
        Config empty = ConfigService.getInstance().getConfig();
        assertNull(empty.getId());
        assertEquals("PHONE", empty.getActiveUsertype());

        ConfigService.getInstance().updateConfig(new Config(null, "show", "Rex", "13800000000", "pw",
                "MAIN_ACCOUNT", "main@example.org", "mainPw", "qq-openid", "qqPw", "QQ"));
        FreshServices.forgetLoadedEntities();

        Config config = ConfigService.getInstance().getConfig();
        assertEquals(Long.valueOf(1), config.getId());
        assertEquals("show", config.getShowUser());
        assertEquals("Rex", config.getUserNickName());
        assertEquals("13800000000", config.getActiveUser());
        assertEquals("pw", config.getActiveUserPsd());
        assertEquals("MAIN_ACCOUNT", config.getActiveUsertype());
        assertEquals("main@example.org", config.getMainUser());
        assertEquals("mainPw", config.getMainUserPsd());
        assertEquals("qq-openid", config.getThirdPartyUser());
        assertEquals("qqPw", config.getThirdPartyUserPsd());
        assertEquals("QQ", config.getThirdPartyUsertype());

        // An update of the loaded config replaces its row instead of adding one.
        config.setActiveUserPsd("newPw");
        ConfigService.getInstance().updateConfig(config);
        FreshServices.forgetLoadedEntities();
        assertEquals("newPw", ConfigService.getInstance().getConfig().getActiveUserPsd());
        assertEquals(1, O2obApplication.getDaoSession(FreshServices.app()).getConfigDao().count());
    }
}
