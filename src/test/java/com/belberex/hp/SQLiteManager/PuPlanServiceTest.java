package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;
import com.belberex.hp.SQLiteManager.greendao.model.Puplan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void recommendedPlansAreStoredUnderTheirDevice() {
        List<Puplan> plans = PuPlanService.getPlanTjfa("ab12", 7, 1);
        service.saveFeedPlanLists(plans);

        List<Puplan> stored = service.loadAllPuplan("ab12", true);
        assertEquals(3, stored.size());
        for (Puplan plan : stored) {
            assertEquals(Integer.valueOf(7), plan.getDeviceIdentifer());
            assertEquals(Integer.valueOf(3), plan.getFeedAmount());
        }
        service.deleteAllPuplan("ab12");
        assertTrue(service.queryPuPlan("where DEVICE_IDENTIFER=?", "7").isEmpty());
    }
}
