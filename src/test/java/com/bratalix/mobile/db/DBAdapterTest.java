package com.bratalix.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.bratalix.mobile.AppTestBase;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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

        db.cleanChat(app);
        assertEquals(0, db.getMessageList(app, 6, 1, -1).size());
    }

    private static Notice notice(int memoryId, long noticeId) {
        Notice n = new Notice();
        n.myMemoryId = memoryId;
        n.noticeId = noticeId;
        return n;
    }

    private void storeNotice(DBAdapter db, int memoryId, long noticeId) {
        PreManager.instance(app).setCurrentMemoryId(memoryId);
        ArrayList<Notice> list = new ArrayList<Notice>();
        list.add(notice(memoryId, noticeId));
        db.insertNotices(list);
    }

    @Test
    public void keepsNoticesOfTwoMemoriesAndEndsAFailedBatch() throws Exception {
        final DBAdapter db = DBAdapter.instance(app);
        // memory 2 with notice 6 and memory 3 with notice 4 are two notices
        storeNotice(db, 2, 6);
        storeNotice(db, 3, 4);
        PreManager.instance(app).setCurrentMemoryId(2);
        assertEquals(1, db.getNoticeList(app, 0, 0).size());

        final Memory one = new Memory();
        one.memoryId = 21;
        one.name = "李明";
        try {
            db.insertMemory((ArrayList<Memory>) null);
            fail();
        } catch (NullPointerException expected) {
        }
        // the failed batch leaves the database free for the other threads
        assertEquals(21, (int) Executors.newSingleThreadExecutor().submit(() -> db.insertMemory(one))
                .get(10, TimeUnit.SECONDS));
        // loading older moments builds its query without throwing
        db.getMomentsPostData(2, 5, 2, true);
    }

    @Test
    public void upgradesVersion18And19Databases() {
        for (int version = 18; version <= 19; version++) {
            DBAdapter.instance(app).close();
            SQLiteDatabase old = app.openOrCreateDatabase("bratalix_chat.db", 0, null);
            for (String table : new String[] {"memory", "login_user"}) {
                for (String column : new String[] {"authKey", "nameString", "headMinUri", "subChannel", "subServerHost",
                        "subServerPort", "activated", "loggedOnRecently", "subUsername", "subPassword"}) {
                    old.execSQL("ALTER TABLE " + table + " DROP COLUMN " + column);
                }
            }
            if (version == 18) {
                old.execSQL("ALTER TABLE message DROP COLUMN sendRetryTimes");
            }
            // a notice stored under the old key, memory id times notice id
            old.execSQL("INSERT INTO notice (keyId, noticeId, myMemoryId, type) VALUES (?, ?, ?, ?)",
                    new Object[] {12 * version, 12, version, 0});
            old.setVersion(version);
            old.close();

            DBAdapter db = DBAdapter.instance(app);
            LoginUser user = new LoginUser();
            user.memoryId = 11;
            user.authKey = "key";
            user.headMinUri = "head";
            db.insertLoginUser(user);
            assertEquals("key", db.getLoginUser(11).authKey);
            assertEquals("head", db.getLoginUser(11).headMinUri);
            storeNotice(db, version, 12);
            assertEquals(1, db.getNoticeList(app, 0, 0).size());
        }
    }
}
