/*
 * Tests FeedHistoryService's rows, one per device and day. saveFeedInfo folds feeds for the same
 * device and date into one row, listing by device comes back in date order, and deleting by device
 * leaves other devices' rows. saveTodayFeedTime overwrites today's count instead of adding to it.
 */
package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.FeedHistoryService;
import com.belberex.hp.SQLiteManager.greendao.model.FeedHistory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedHistoryServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private FeedHistoryService service;

    @Before
    public void setUp() {
        service = FeedHistoryService.getInstance();
    }

    @Test
    public void feedsOfOneDeviceAndDayAddUpInOneRow() {
        // Two feeds for ab12 on the same date: values 30+20 make 50 and counts 2+1 make 3, all in
        // one row.
        service.saveFeedInfo(new FeedHistory(null, "ab12", "2020-05-02", 30, 2));
        service.saveFeedInfo(new FeedHistory(null, "ab12", "2020-05-02", 20, 1));
        FreshServices.forgetLoadedEntities();

        FeedHistory day = service.getFeedHistory("ab12", "2020-05-02");
        assertEquals("ab12", day.getDeviceId());
        assertEquals("2020-05-02", day.getDate());
        assertEquals(Integer.valueOf(50), day.getValue());
        assertEquals(Integer.valueOf(3), day.getCount());
        assertEquals(day.getId(), service.loadFeedHistory(day.getId()).getId());
        assertEquals(1, service.loadAllFeedHistory().size());
        // A day with no feeds returns null, not an empty row.
        assertNull(service.getFeedHistory("ab12", "2020-05-03"));
    }

    @Test
    public void historyIsListedByDeviceInDateOrderAndDeletedByDevice() {
        service.saveFeedInfo(new FeedHistory(null, "ab12", "2020-05-03", 10, 1));
        // The dates are saved out of order, 05-03 before 05-01, so 05-01 coming first shows the
        // listing sorts by date.
        service.saveFeedInfo(new FeedHistory(null, "ab12", "2020-05-01", 5, 1));
        service.saveFeedInfo(new FeedHistory(null, "cd34", "2020-05-02", 7, 1));

        List<FeedHistory> history = service.loadAllFeedHistory("ab12");
        assertEquals(2, history.size());
        assertEquals("2020-05-01", history.get(0).getDate());
        assertEquals("2020-05-03", history.get(1).getDate());
        // queryFeedHistory takes a raw where clause and binds the arguments to its placeholders in
        // order.
        assertEquals(1, service.queryFeedHistory("where DEVICE_ID=? and DATE=?", "cd34", "2020-05-02").size());

        service.deleteFeedHistory("ab12");
        assertTrue(service.loadAllFeedHistory("ab12").isEmpty());
        assertEquals(1, service.loadAllFeedHistory("cd34").size());
    }

    @Test
    public void todaysFeedTimesOverwriteTheCountOfToday() {
        service.saveTodayFeedTime("ab12", "4");
        // The second call replaces the count 4 with 6 instead of summing to 10, and today still
        // has one row.
        service.saveTodayFeedTime("ab12", "6");

        List<FeedHistory> history = service.loadAllFeedHistory("ab12");
        assertEquals(1, history.size());
        assertEquals(Integer.valueOf(6), history.get(0).getCount());
    }
}
