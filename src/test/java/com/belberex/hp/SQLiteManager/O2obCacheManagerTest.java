/*
 * Tests how O2obCacheManager caches the active account in the CONFIG row, feed information under a
 * device id, and unread counts per user. The account calls run one after another on the same
 * config, and each one changes which user getConfigUser reports. Feed info is saved under an
 * upper-case id and read back in lower case, and saving it is expected to send a refresh
 * broadcast.
 */
package com.belberex.hp.SQLiteManager;

import android.content.Intent;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.model.Config;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.O2obCommonValues;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class O2obCacheManagerTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private O2obApplication app;

    @Before
    public void setUp() {
        app = FreshServices.app();
    }

    @Test
    public void configUserFollowsTheActiveAccountType() {
        O2obCacheManager.cacheUserInfo("13800000000", "phonePw", "PHONE");
        Config config = O2obCacheManager.getConfigUser();
        assertEquals("13800000000", config.getShowUser());
        assertEquals("13800000000", config.getActiveUser());
        assertEquals("phonePw", config.getActiveUserPsd());

        // A third-party login replaces the phone account as both the shown and the active user and
        // records QQ as the third-party type.
        O2obCacheManager.cacheThridPartUserInfo("qq-openid", "qqPw", "QQ");
        config = O2obCacheManager.getConfigUser();
        assertEquals("qq-openid", config.getShowUser());
        assertEquals("qq-openid", config.getActiveUser());
        assertEquals("qqPw", config.getActiveUserPsd());
        assertEquals("QQ", config.getThirdPartyUsertype());

        O2obCacheManager.cacheMainUserInfo("main@example.org", "mainPw", "MAIN_ACCOUNT");
        config = O2obCacheManager.getConfigUser();
        assertEquals("main@example.org", config.getShowUser());
        assertEquals("main@example.org", config.getActiveUser());
        assertEquals("mainPw", config.getActiveUserPsd());

        // Switching the type back to QQ makes qq-openid active again even after the main account
        // was cached, so the QQ user stored earlier was kept alongside it.
        O2obCacheManager.updateCacheUserTypt("QQ");
        assertEquals("qq-openid", O2obCacheManager.getConfigUser().getActiveUser());
        // Everything above went into the one CONFIG row.
        FreshServices.forgetLoadedEntities();
        assertEquals("QQ", ConfigService.getInstance().getConfig().getActiveUsertype());
        assertEquals(1, O2obApplication.getDaoSession(app).getConfigDao().count());
    }

    @Test
    public void feedInfoFromTheFeederIsReadUnderTheDeviceId() throws Exception {
        // The feeder reports times and amounts as strings in JSON. The next feed's date of "0" is
        // the case checked below.
        JSONObject last = new JSONObject().put("feedDate", "1588291200").put("feedAmount", "2");
        JSONObject next = new JSONObject().put("feedDate", "0").put("feedAmount", "3");
        O2obCacheManager.saveFeedInfo("AB12CD", last, next, "4");

        assertEquals("4", O2obCacheManager.getTodayFeedTimes("ab12cd"));
        assertEquals("2", O2obCacheManager.getLastFeedAmount("ab12cd"));
        assertEquals("3", O2obCacheManager.getNextFeedAmount("ab12cd"));
        // "0" means no next feed.
        assertNull(O2obCacheManager.getNextFeedTime("ab12cd"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast in the list is the one saveFeedInfo sent.
        assertEquals(O2obCommonValues.ACTION_REFRESH_FEED_INFO, broadcasts.get(broadcasts.size() - 1).getAction());

        // Empty times with new amounts still update both amounts, and the next feed time stays
        // null.
        O2obCacheManager.saveLastFeedRecords("ab12cd", "", "5", "", "6");
        assertEquals("5", O2obCacheManager.getLastFeedAmount("ab12cd"));
        assertEquals("6", O2obCacheManager.getNextFeedAmount("ab12cd"));
        assertNull(O2obCacheManager.getNextFeedTime("ab12cd"));
        // A device with nothing saved gives null rather than a default.
        assertNull(O2obCacheManager.getTodayFeedTimes("cd34"));
    }

    @Test
    public void unreadCountsAreKeptPerUser() {
        O2obCacheManager.cacheUnreadMessageInfo("alice", 3);
        O2obCacheManager.cacheUnreadCuVersionInfo("alice", 1);
        O2obCacheManager.cacheUnreadPuVersionInfo("alice", 2);

        assertEquals(3, O2obCacheManager.getUnreadMessageAmount("alice"));
        // The version count adds the CU and PU unread counts, 1+2=3. A user with nothing cached
        // gets 0 for both counts.
        assertEquals(3, O2obCacheManager.getUnReadVersionInfoRemount("alice"));
        assertEquals(0, O2obCacheManager.getUnreadMessageAmount("bob"));
        assertEquals(0, O2obCacheManager.getUnReadVersionInfoRemount("bob"));
    }
}
