package com.bratalix.mobile.db;

import static org.junit.Assert.assertEquals;

import com.bratalix.mobile.AppTestBase;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The local store every job stands on, opened as the app opens it (DBAdapter over DBHelper). */
public class DBAdapterTest extends AppTestBase {

    private static SNSP.SNSPMessage received(long id, long roomId, int type, String text) {
        return SNSP.SNSPMessage.newBuilder().setMessageId(id).setRoomId(roomId).setMemoryId(12)
                .setMaterialType(SNSP.SNSPMaterialType.kMessage).setContent(ByteString.copyFromUtf8(text))
                .setMessageType(SNSP.SNSPMessageType.forNumber(type)).setCreateTime(1000 + id).build();
    }

    @Test
    public void savesLoginUserAndCountsUnreadReceivedMessages() {
        DBAdapter db = DBAdapter.instance(app);

        SNSP.SNSPMemory me = SNSP.SNSPMemory.newBuilder().setMemoryId(11).setName("王老师")
                .setSubChannel("chan11").build();
        db.insertLoginUser(Utils.convertToLoginUser(me));
        db.updateLoginUser(11, "wang", "secret");
        PreManager.instance(app).setCurrentMemoryId(11);

        ArrayList<Message> rows = new ArrayList<Message>();
        rows.add(Utils.convertToMessage(app, received(1, 5, 1, "hello")));
        rows.add(Utils.convertToMessage(app, received(2, 5, 1, "again")));
        rows.add(Utils.convertToMessage(app, received(3, 6, 1, "other room")));
        rows.add(Utils.convertToMessage(app, received(4, 7, 2, "a notice")));
        db.insertMessage(rows);

        LoginUser user = db.getLoginUser(11);
        assertEquals("王老师", user.name);
        assertEquals("wang", user.loginName);
        assertEquals("secret", user.pwd);
        assertEquals("chan11", user.subChannel);

        assertEquals(2, db.getNewMessageCount(app, 5));
        // the messages tab counts chat rows only, not the notice
        assertEquals(3, db.getNewMessageAllCount(app));
        assertEquals(1, db.getNoticeUnReadList(app, 0).size());
        List<Message> room5 = db.getMessageList(app, 5, 1, -1);
        assertEquals("hello", room5.get(0).content);
        assertEquals("again", room5.get(1).content);

        db.updateNewMessageReaded(app, 5);
        assertEquals(0, db.getNewMessageCount(app, 5));
        assertEquals(1, db.getNewMessageAllCount(app));
    }
}
