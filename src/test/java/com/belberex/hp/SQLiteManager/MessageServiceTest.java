package com.belberex.hp.SQLiteManager;

import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.model.Message;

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
public class MessageServiceTest {

    @Rule
    public final FreshServices freshServices = new FreshServices();

    private MessageService service;

    @Before
    public void setUp() {
        service = MessageService.getInstance();
    }

    private static Message message(String account, String msgId) {
        Message message = new Message(null, msgId, "name " + msgId, "05-01", "details " + msgId,
                "2020-05-01 08:00:00", "0", account);
        message.setMsg_type("sharingDevice");
        message.setMsg_from_user("ab12cd");
        message.setMsg_sharing_user("Rex");
        return message;
    }

    @Test
    public void messageIsSavedAndLoadedBackWithAllColumns() {
        long key = service.saveMessage(message("alice", "m1"));
        FreshServices.forgetLoadedEntities();

        Message message = service.loadMessage(key);
        assertEquals("m1", message.getMsg_id());
        assertEquals("name m1", message.getMsg_name());
        assertEquals("05-01", message.getMsg_date());
        assertEquals("details m1", message.getMsg_details());
        assertEquals("2020-05-01 08:00:00", message.getMsg_full_date());
        assertEquals("0", message.getMsg_read());
        assertEquals("alice", message.getMsg_account());
        assertEquals("sharingDevice", message.getMsg_type());
        assertEquals("ab12cd", message.getMsg_from_user());
        assertEquals("Rex", message.getMsg_sharing_user());

        message.setMsg_read("1");
        service.updateMessage(message);
        FreshServices.forgetLoadedEntities();
        assertEquals("1", service.loadMessage(key).getMsg_read());
        assertEquals(key, service.queryMessageKey(String.valueOf(key)));
    }

    @Test
    public void messagesAreListedByAccountAndDeleted() {
        service.saveMessageLists(Arrays.asList(message("alice", "m1"), message("alice", "m2"), message("bob", "m3")));

        List<Message> alices = service.loadAllMessage("alice");
        assertEquals(2, alices.size());
        assertEquals(1, service.queryMessage("where MSG_ACCOUNT=? and MSG_ID=?", "bob", "m3").size());

        service.deleteMessage(alices.get(0));
        service.deleteMessage(alices.get(1).getId());
        assertTrue(service.loadAllMessage("alice").isEmpty());
        assertEquals(1, service.loadAllMessage().size());

        service.deleteAllMessage();
        assertTrue(service.loadAllMessage().isEmpty());
    }
}
