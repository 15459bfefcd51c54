/*
 * Robolectric tests for class notices: composing from the notices tab and the child pickers, read
 * receipts in the outbox, the parent's inbox, its detail and paging, and a failed picture upload.
 * Server results are checked by syncing other sessions, and the tab screens are reached through
 * MainActivity's tab host, where tab 2 holds the notices. fathersInbox fills the shared fields
 * tabs and teacher, so only tests that call it first may read them. Started services are not run
 * automatically, so the tests take their intents from the shadow application and run them by hand.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.MuilteNoticeActivity;
import com.bratalix.mobile.ui.NoticeDetailActivity;
import com.bratalix.mobile.ui.NoticeParentMsgActivity;
import com.bratalix.mobile.ui.NoticeSelectChildActivity;
import com.bratalix.mobile.ui.NotifyDetailActivity;
import com.bratalix.mobile.ui.SelectChildListActivity;
import com.bratalix.mobile.ui.SelectPicsActivity;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Jobs J20 to J23 and J39: class notices, the outbox with read receipts, the inbox and the detail. */
public class NoticeTest extends AppTestBase {

    /**
     * Copied into the cache under a chosen name, since the app's reduced upload copy is named
     * after the file.
     */
    private static final File PICTURE = new File("src/main/res/drawable/default_img.png");

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window rather than only the content view, so title bar fields are
        // found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The notices tab of the main screen, after a click on it. */
    private static Activity noticesTab(MainActivity tabs) {
        // Child 2 of the tab widget is the notices tab; clicking it makes the host create that
        // tab's activity, which is then fetched by its id.
        tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
        return tabs.getLocalActivityManager().getActivity("tab_child_marking");
    }

    private SNSP.SNSPNotice notice(String authKey, SNSP.SNSPNotice.Builder to, String text) {
        // The caller's builder chooses the recipients (memory ids or class ids); this adds a plain
        // text type and the UTF-8 bytes of the text.
        return (SNSP.SNSPNotice) serverCall(authKey, "notice-add", to.setMaterialType(SNSP.SNSPMaterialType.kMessage)
                .setContent(ByteString.copyFromUtf8(text)).build(), SNSP.SNSPNotice.getDefaultInstance());
    }

    private SNSP.SNSPNotice sent(String authKey) {
        // Returns only the first of the notices the session sent, so callers use it after sending
        // exactly one.
        return ((SNSP.SNSPNotices) serverCall(authKey, "notices2", SNSP.SNSPNotices.getDefaultInstance(),
                SNSP.SNSPNotices.getDefaultInstance())).getNotices(0);
    }

    /** A picture chosen in the album the compose screen opens from its add menu. */
    private void pickPicture(MuilteNoticeActivity compose, String name) throws Exception {
        click(compose, R.id.btnAdd);
        // The image entry of the add menu's popup opens the album.
        assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ivImage).performClick());
        Intent album = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(SelectPicsActivity.class.getName(), album.getComponent().getClassName());
        File picture = new File(app.getCacheDir(), name);
        Files.copy(PICTURE.toPath(), picture.toPath());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // The picker hands back its choice as a string list under file_next_uris, which is what
        // the compose screen reads.
        shadowOf(compose).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("file_next_uris", picked));
    }

    /** A finger on the list at that height, pulled down by dy (a tap when dy is 0). */
    private static void drag(ListView list, float y, float dy) {
        // Every event shares the down time t, so the list reads them as one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // The pull is split into eight equal moves: for y 10 and dy 400 the finger passes 60, 110,
        // up to 410; with dy 0 the loop is skipped and the gesture is a tap.
        for (int i = 1; dy != 0 && i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y + dy * i / 8, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }

    private Intent nextService() throws Exception {
        // A one-element array lets the lambda hand back what it found; each call to
        // getNextStartedService consumes one intent, so starts come out in order.
        Intent[] found = new Intent[1];
        waitFor("a service start", () -> (found[0] = shadowOf(app).getNextStartedService()) != null);
        return found[0];
    }

    @Test
    public void aTeachersPictureNoticeToTheClassReachesItsFamiliesOnly() throws Exception {
        MainActivity tabs = start(MainActivity.class, login("wanglaoshi", "123456"));
        Activity notices = noticesTab(tabs);
        click(notices, R.id.btnTitleRight);
        NoticeSelectChildActivity pick = start(NoticeSelectChildActivity.class, nextStarted(notices));
        // the picker fetches the contacts, has the chat service pull the class members, then lists them
        Intent pull;
        // Skips the picker's other service starts until the one asking for the class members.
        do {
            pull = nextService();
        } while (pull.getIntExtra("cmd", 0) != ChatService.CMD_GET_CLAZZ_MEMORY);
        // The test runs the service itself with that intent, as startCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(ChatService.class, pull).create().startCommand(0, 1);
        // Member 3101 in the local database shows the pull has been stored; the 3 seconds of
        // idling then let the picker's delayed refresh run.
        waitFor("the class members", () -> DBAdapter.instance(app).getMemory(3101) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ExpandableListView classes = (ExpandableListView) pick.findViewById(R.id.elContacts);
        ExpandableListAdapter groups = classes.getExpandableListAdapter();
        assertEquals("大一班", ((Clazz) groups.getGroup(1)).name);
        // Assumes the second visible row is group 1's row while the groups are collapsed; checking
        // it selects the whole class, and the confirm label counts 2.
        assertTrue(classes.getChildAt(1).findViewById(R.id.checkBox).performClick());
        assertEquals(app.getString(R.string.btn_true, 2), text(pick, R.id.btnTrue));
        click(pick, R.id.btnTrue);

        MuilteNoticeActivity compose = start(MuilteNoticeActivity.class, nextStarted(pick));
        // Picking the class fills the members line with its name, and picking a picture alone
        // sends the notice and closes the screen.
        assertEquals("大一班", text(compose, R.id.tvMembers));
        pickPicture(compose, "trip.png");
        waitFor("the notice sent", compose::isFinishing);

        // The parent in class 大一班 receives a group push from memory 1001.
        SNSP.SNSPMessage got = sync(otherSession("xiaoming", "123456", 2)).getMessages(0);
        assertEquals(SNSP.SNSPMessageType.SNS_PUSH_GROUP, got.getMessageType());
        assertEquals(1001, got.getMemoryId());
        // the parent gets the reduced copy the app uploaded
        byte[] uploaded = Files.readAllBytes(new File(SysConstants.FILE_DIR_ROOT + "net_trip.png").toPath());
        try (InputStream in = new URL(got.getMiniAttachmentFileUrls(0)).openStream()) {
            assertArrayEquals(uploaded, in.readAllBytes());
        }
        // Another family of the class also gets it, while staff member lilaoshi gets nothing.
        assertEquals(1, sync(otherSession("xiaohong", "123456", 1)).getMessagesCount());
        assertEquals(0, sync(otherSession("lilaoshi", "123456", 1)).getMessagesCount());
    }

    @Test
    public void theOutboxMovesAParentFromUnreadToReadOnAPull() throws Exception {
        MainActivity tabs = start(MainActivity.class, login("wanglaoshi", "123456"));
        // a notice of this teacher's session, as the compose screen sends it
        notice(PreManager.instance(app).getAuthKey(), SNSP.SNSPNotice.newBuilder().addMemoryIds(3001), "明天春游");
        TabHost boxes = (TabHost) noticesTab(tabs).findViewById(R.id.tabhost);
        // Tab 1 of the inner tab host is the outbox.
        boxes.setCurrentTab(1);
        ListView outbox = (ListView) boxes.getCurrentView().findViewById(R.id.lvMsg);
        // Child 0 is the list's header, so the first notice is child 1, and a count above 2 means
        // the header, the row and the footer are all there.
        waitFor("the sent notice", () -> outbox.getCount() > 2 && outbox.getChildAt(1) != null);
        assertEquals("明天春游", text(outbox.getChildAt(1), R.id.tvContentMsgItem));
        // One recipient in total and one of them still unread.
        assertEquals("1", text(outbox.getChildAt(1), R.id.tvUnread));
        assertEquals("1", text(outbox.getChildAt(1), R.id.tvCount));

        // the father reads it on his phone; the teacher pulls the outbox down
        String father = otherSession("xiaoming", "123456", 2);
        // The father marks the message he synced as read, using its message id.
        serverCall(father, "message-read", SNSP.SNSPMessage.newBuilder().setMessageId(sync(father).getMessages(0).getMessageId())
                .build(), SNSP.SNSPString.getDefaultInstance());
        // Pulling down 400 from the top refreshes the outbox, and the unread count drops to 0.
        drag(outbox, 10, 400);
        waitFor("the receipt", () -> "0".equals(text(outbox.getChildAt(1), R.id.tvUnread)));

        View row = outbox.getChildAt(1);
        // A tap in the middle of the row; the detail is started through the main activity, which
        // hosts the tab screens.
        drag(outbox, row.getTop() + row.getHeight() / 2f, 0);
        NoticeDetailActivity detail = start(NoticeDetailActivity.class, nextStarted(tabs));
        // One reader, no one unread, and one face in the readers' grid.
        assertEquals(app.getString(R.string.tv_read, 1), text(detail, R.id.tvReadCount));
        assertEquals(app.getString(R.string.tv_unread, 0), text(detail, R.id.tvUnread));
        assertEquals(1, ((GridView) detail.findViewById(R.id.mgvNoticeRead)).getAdapter().getCount());
    }

    /**
     * Set by fathersInbox and read only after it has run.
     */
    private MainActivity tabs;
    /**
     * The teacher's session key, used afterwards to check read receipts on the server.
     */
    private String teacher;

    /**
     * The father's phone once the teacher's notice to the class has arrived, with those the teacher
     * sent before; its inbox on the notices tab.
     */
    private NoticeParentMsgActivity fathersInbox(int sentBefore) throws Exception {
        teacher = otherSession("wanglaoshi", "123456", 1);
        // Notices made before the father logs in, sent to memory 3001 only.
        for (int i = 1; i <= sentBefore; i++) {
            notice(teacher, SNSP.SNSPNotice.newBuilder().addMemoryIds(3001), "n" + i);
        }
        tabs = withService(loginAsRelative("xiaoming", "123456", 0));
        // The class notice is sent after the father's login, so it reaches him while his service
        // runs.
        notice(teacher, SNSP.SNSPNotice.newBuilder().addClazzIds(301), "明天春游");
        // The father's local unread list must hold all of them: for sentBefore 20 that is 21.
        waitFor("the notices", () -> DBAdapter.instance(app).getNoticeUnReadList(app, 0).size() == sentBefore + 1);
        NoticeParentMsgActivity inbox = (NoticeParentMsgActivity) noticesTab(tabs);
        // Child 0 is the header, so child 1 is the first notice row.
        waitFor("the inbox row", () -> ((ListView) inbox.findViewById(R.id.lvMsg)).getChildAt(1) != null);
        return inbox;
    }

    @Test
    public void aParentsNewNoticeShowsUnreadAndOpeningItSendsTheReceipt() throws Exception {
        ListView list = (ListView) fathersInbox(0).findViewById(R.id.lvMsg);
        // The badge on the notices tab counts unread notices.
        TextView badge = (TextView) tabs.getTabHost().getTabWidget().getChildAt(2).findViewById(R.id.tvHintNum);
        waitFor("the tab badge", () -> "1".equals(badge.getText().toString()));
        View row = list.getChildAt(1);
        assertEquals("明天春游", text(row, R.id.tvChatcontent));
        // A row shows its unread mark until it is opened.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvHintNum).getVisibility());

        row.findViewById(R.id.tvChatcontent).performClick();
        // The row's content text opens the notify detail.
        assertEquals(NotifyDetailActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
        // Opening the notice hides the row's mark and the tab badge at once, before the receipt
        // reaches the server.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvHintNum).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        // The teacher's sent notice lists 3001 among the readers, which is the father's memory id.
        waitFor("the receipt", () -> sent(teacher).getReadMemoryIdsList().contains(3001));
    }

    @Test
    public void theNoticeDetailShowsTheNoticeAndAnswersTheSenderByChat() throws Exception {
        ListView list = (ListView) fathersInbox(0).findViewById(R.id.lvMsg);
        list.getChildAt(1).findViewById(R.id.tvChatcontent).performClick();
        NotifyDetailActivity detail = start(NotifyDetailActivity.class, nextStarted(tabs));
        assertEquals("明天春游", text(detail, R.id.tvChatcontent));
        assertEquals("王老师", text(detail, R.id.tvTitleLeft));
        // The progress dialog closes once the sender is loaded; only then does the title button
        // have a sender to chat with.
        waitFor("the sender", () -> !detail.customProgressDialog.isShowing());
        click(detail, R.id.btnTitleRight);
        Intent chat = nextStarted(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat starts with the sender's memory, id 1001.
        assertEquals(1001, ((SNSP.SNSPMemory) chat.getSerializableExtra("memory")).getMemoryId());
    }

    @Test
    public void theInboxShowsTwentyNoticesAndOffersTheRest() throws Exception {
        // 20 earlier notices plus the class notice make 21, but the first page holds 20 rows.
        ListView list = (ListView) fathersInbox(20).findViewById(R.id.lvMsg);
        // Header and footer rows are added to the list count, so they are subtracted before
        // counting notices.
        int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
        assertEquals(20, list.getCount() - extra);
        // the footer at the end of the list loads the next page
        View more = list.findViewById(R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(more.performClick());
        // Idling for a second lets the next page load, which adds the 21st notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(21, list.getCount() - extra);
    }

    @Test
    public void theClassChildPickerSendsATextNoticeToThePickedChild() throws Exception {
        login("wanglaoshi", "123456");
        SelectChildListActivity pick = start(SelectChildListActivity.class, new Intent(app, SelectChildListActivity.class));
        GridView children = (GridView) pick.findViewById(R.id.gvContact);
        // The class grid shows two children; clicking index 1 picks the second one.
        waitFor("the children", () -> children.getChildCount() == 2);
        children.performItemClick(children.getChildAt(1), 1, 1);
        click(pick, R.id.btnTrue);
        MuilteNoticeActivity compose = start(MuilteNoticeActivity.class, nextStarted(pick));
        type(compose, R.id.etSendmessage, "明天春游");
        click(compose, R.id.btnSend);
        waitFor("the notice sent", compose::isFinishing);
        assertEquals("明天春游", sync(otherSession("xiaohong", "123456", 1)).getMessages(0).getContent().toStringUtf8());
        // Only the picked child's family receives the text; the other family gets nothing.
        assertEquals(0, sync(otherSession("xiaoming", "123456", 2)).getMessagesCount());
    }

    @Test
    public void aPictureWhoseUploadFailsSendsNothingAndTheTextTypedNextGoesAsText() throws Exception {
        login("wanglaoshi", "123456");
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(3001);
        ArrayList<String> names = new ArrayList<>();
        names.add("小明");
        MuilteNoticeActivity compose = start(MuilteNoticeActivity.class, new Intent(app, MuilteNoticeActivity.class)
                .putIntegerArrayListExtra("selectIds", ids).putStringArrayListExtra("selectNames", names));
        String up = System.getProperty("qiniu.up.host");
        // Opening and closing a server socket on port 0 yields a local port where nothing listens,
        // so the picture upload is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The saved host is put back below, once the failure has been checked.
        System.setProperty("qiniu.up.host", "http://127.0.0.1:" + closed.getLocalPort());
        pickPicture(compose, "trip.png");
        ListView rows = (ListView) compose.findViewById(R.id.lvChat);
        String failed = app.getString(R.string.send_failed);
        // Row 1 of the chat list is the picture, and its state shows the send as failed.
        waitFor("the failed state", () -> failed.equals(text(rows.getAdapter().getView(1, null, rows), R.id.tvState)));
        String father = otherSession("xiaoming", "123456", 2);
        // A failed upload sends no notice at all, and the screen stays open.
        assertEquals(0, sync(father).getMessagesCount());
        assertFalse(compose.isFinishing());

        // Restoring the upload host only affects later sends; the text below goes out alone.
        System.setProperty("qiniu.up.host", up);
        type(compose, R.id.etSendmessage, "明天春游");
        click(compose, R.id.btnSend);
        waitFor("the notice sent", compose::isFinishing);
        SNSP.SNSPMessage got = sync(father).getMessages(0);
        // Only the text arrives; the failed picture is not sent again with it.
        assertEquals(SNSP.SNSPMaterialType.kMessage, got.getMaterialType());
        assertEquals("明天春游", got.getContent().toStringUtf8());
    }

    @Test
    public void theComposeScreenOfTheRoomLauncherTakesAVoicePressAndSendsText() throws Exception {
        login("wanglaoshi", "123456");
        // Started from a room with room_id and accept_memroy_id instead of a list of picked
        // children.
        MuilteNoticeActivity compose = start(MuilteNoticeActivity.class,
                new Intent(app, MuilteNoticeActivity.class).putExtra("room_id", 1L).putExtra("accept_memroy_id", 3001));
        // moved up short of the line and let go past it
        View button = compose.findViewById(R.id.btnInputVoice);
        long t = SystemClock.uptimeMillis();
        // The press starts at y 500, moves up 70 to 430 and lets go 90 up at 410; the test only
        // requires that typing and sending still work afterwards.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 430, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 410, 0));
        type(compose, R.id.etSendmessage, "明天春游");
        click(compose, R.id.btnSend);
        waitFor("the notice sent", compose::isFinishing);
    }

    @Test
    public void theNoticesUpdateKeepsTheNewestNoticesInTheInbox() throws Exception {
        ListView list = (ListView) fathersInbox(0).findViewById(R.id.lvMsg);
        // After the update broadcast, the inbox still lists exactly the one notice.
        app.sendBroadcast(new Intent("action_notices_update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void selectAllAfterUncheckingTheOnlyCheckedChildEnablesConfirm() throws Exception {
        login("wanglaoshi", "123456");
        SelectChildListActivity pick = start(SelectChildListActivity.class, new Intent(app, SelectChildListActivity.class));
        GridView children = (GridView) pick.findViewById(R.id.gvContact);
        waitFor("the children", () -> children.getChildCount() == 2);
        children.performItemClick(children.getChildAt(1), 1, 1);
        // A second click on the same child clears it, so nothing is picked and confirm is
        // disabled.
        children.performItemClick(children.getChildAt(1), 1, 1);
        assertFalse(pick.findViewById(R.id.btnTrue).isEnabled());
        click(pick, R.id.btnAll);
        // Select all picks everyone again and enables confirm.
        assertTrue(pick.findViewById(R.id.btnTrue).isEnabled());
    }

    @Test
    public void theChildPickerOfStaffWithoutAClassAsksForContactsAgainOnlyOnce() throws Exception {
        login("lilaoshi", "123456");
        start(SelectChildListActivity.class, new Intent(app, SelectChildListActivity.class));
        // Waits for more than one contacts response in the log, then sleeps and idles to give any
        // third request time to appear.
        waitFor("the contacts", () -> requests("reponse uri = contacts") > 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two requests: the first one and one more attempt, none after that.
        assertEquals(2, requests("request uri = contacts"));
    }

    private static long requests(String what) {
        // Counts log lines of tag AsyncRequest that contain the text; the log strings are matched
        // as the app writes them.
        return ShadowLog.getLogsForTag("AsyncRequest").stream().filter(l -> l.msg.contains(what)).count();
    }
}
