package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.O2obUserService;
import com.belberex.hp.SQLiteManager.greendao.model.O2obUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class O2obUserServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private O2obUserService service;

    @Before
    public void setUp() {
        service = O2obUserService.getInstance();
    }

    @Test
    public void userIsSavedAndFoundByUsernameWithAllColumns() {
        O2obUser saved = new O2obUser(null, "13800000000", "pw", "Rex", "rex.png", "PHONE", "SMS",
                "13800000000", "likes walks", "{\"qq\":\"\"}");
        saved.setLoginedFirst(true);
        saved.setUserPass("server-pass");
        saved.setDeviceToken("token-1");
        long key = service.saveO2obUser(saved);
        FreshServices.forgetLoadedEntities();

        O2obUser user = service.getO2obUser("13800000000");
        assertEquals(Long.valueOf(key), user.getId());
        assertEquals("pw", user.getPassword());
        assertEquals("Rex", user.getNickname());
        assertEquals("rex.png", user.getUsericon());
        assertEquals("PHONE", user.getUsertype());
        assertEquals("SMS", user.getAuthUsertype());
        assertEquals("13800000000", user.getTelephone());
        assertEquals("likes walks", user.getUserDescription());
        assertEquals("{\"qq\":\"\"}", user.getUserBindInfo());
        assertTrue(user.getLoginedFirst());
        assertEquals("server-pass", user.getUserPass());
        assertEquals("token-1", user.getDeviceToken());

        user.setLoginedFirst(false);
        service.updateO2obUser(user);
        FreshServices.forgetLoadedEntities();
        assertFalse(service.loadO2obUser(key).getLoginedFirst());
        assertNull(service.getO2obUser("nobody"));
    }

    @Test
    public void deleteByUsernameRemovesOnlyThatUser() {
        O2obUser alice = new O2obUser();
        alice.setUsername("alice");
        O2obUser bob = new O2obUser();
        bob.setUsername("bob");
        service.saveO2obUser(alice);
        long bobKey = service.saveO2obUser(bob);

        service.deleteO2obUser("alice");
        assertNull(service.getO2obUser("alice"));
        assertNotNull(service.getO2obUser("bob"));

        service.deleteO2obUser(bobKey);
        assertNull(service.getO2obUser("bob"));
    }
}
