/*
 * Tests PuPlanService: listing plans by device, optionally filtered by their open state, and
 * deleting by device without touching other devices' plans.
 */
package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PuPlanServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private PuPlanService service;

    @Before
    public void setUp() {
        service = PuPlanService.getInstance();
    }

    @Test
    public void plansAreListedByDeviceAndOpenStateAndDeletedByDevice() {
        // Three plans are saved in one batch call: two for ab12 and one for cd34.
        service.saveFeedPlanLists(Arrays.asList(
                new Puplan(null, "ab12", "p1", false, "08:00", 1, false, 2, 7),
                new Puplan(null, "ab12", "p2", false, "12:00", 0, false, 2, 7),
                new Puplan(null, "cd34", "p3", false, "08:00", 1, false, 2, 8)));

        assertEquals(2, service.loadAllPuplan("ab12").size());
        // With true only p1 comes back and with false only p2, so the flag splits ab12's two plans
        // between the two queries.
        List<Puplan> opened = service.loadAllPuplan("ab12", true);
        assertEquals(1, opened.size());
        assertEquals("p1", opened.get(0).getPlanId());
        assertEquals("p2", service.loadAllPuplan("ab12", false).get(0).getPlanId());

        // Only ab12's plans go; cd34's single plan remains.
        service.deleteAllPuplan("ab12");
        assertTrue(service.loadAllPuplan("ab12").isEmpty());
        assertEquals(1, service.loadAllPuplan("cd34").size());
    }
}
