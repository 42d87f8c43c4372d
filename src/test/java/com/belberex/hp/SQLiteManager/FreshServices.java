package com.belberex.hp.SQLiteManager;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.SQLiteManager.greendao.dbservice.ConfigService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.DeviceService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.FeedHistoryService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.dbservice.PuPlanService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The services are process-wide singletons that keep the DaoSession of the first Application they
 * saw, while Robolectric makes a new Application (and a new database) for every test. This rule
 * drops those singletons before and after each test, so the services open the test's own database
 * and leave no stale session to the tests that follow.
 */
public class FreshServices extends ExternalResource {

    @Override
    protected void before() {
        dropServices();
    }

    @Override
    protected void after() {
        dropServices();
    }

    private static void dropServices() {
        Class<?>[] services = {ConfigService.class, DeviceService.class, MessageService.class,
                O2obUserService.class, FeedHistoryService.class, PuPlanService.class};
        try {
            for (Class<?> service : services) {
                for (String name : new String[]{"instance", "appContext"}) {
                    Field field = service.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static O2obApplication app() {
        return (O2obApplication) RuntimeEnvironment.getApplication();
    }

    /** Forgets the cached entities, so the next load reads the rows back from the database. */
    static void forgetLoadedEntities() {
        O2obApplication.getDaoSession(app()).clear();
    }
}
