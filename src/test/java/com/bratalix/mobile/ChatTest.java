/*
 * Drives the logged-in app through Robolectric while other accounts, whose session keys
 * `otherSession` returns, send messages, read their queues with `sync` and check receipts on the
 * server. A test usually starts with `loginWithService`, then opens `ChatActivity` or the message
 * tab from `tabs`. It then polls with `waitFor` until the asynchronous send, receive and database
 * work shows in the views, in `DBAdapter` or on the server. Row helpers ask the list adapter for
 * views by message position, shifted past header views, so they work without a layout pass.
 * `idleFor` advances the main looper's clock where delayed work or animations must run first.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.MessageActivity;
import com.bratalix.mobile.ui.SettingActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.PreManager;
import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J7 to J10, J13, J14 and J28: a chat between this app's account and another phone's. */
public class ChatTest extends AppTestBase {

    /**
     * The `MainActivity` that `loginWithService` starts; `chatWith`, the tab lookups and the badge
     * checks read it, so each test that uses it logs in first.
     */
    private MainActivity tabs;

    /** Logs in to the tabs and runs the ChatService MainActivity asks for, bindable by the chat screen. */
    private void loginWithService(Intent main) throws Exception {
        tabs = withService(main);
    }

    /**
     * The chat screen's message list, which every row helper reads.
     */
    private static ListView chatList(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.lvChat);
    }

    private static int rows(ListView list) {
        // Counts message rows only: an adapter with 22 items, one header and one footer gives 20.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The view with that id in the received (llChatLeft) or sent (llChatRight) half of a chat row. */
    private static View rowView(ChatActivity chat, int position, int half, int id) {
        // Builds the row straight from the adapter with no view to reuse, so it works for rows off
        // screen. Position 0 is the first message because the header views are skipped. The half
        // id picks the received or sent side before the inner view is looked up.
        ListView list = chatList(chat);
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list).findViewById(half).findViewById(id);
    }

    private static String rowText(ChatActivity chat, int position, int half, int id) {
        return ((TextView) rowView(chat, position, half, id)).getText().toString();
    }

    private static String text(View parent, int id) {
        // Reads the text of a `TextView` inside an already built row or screen.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(ChatActivity chat, String text) {
        // Inserts at the cursor rather than replacing the field, so text typed before a face is
        // picked keeps its place ahead of the face's text.
        EditText et = (EditText) chat.findViewById(R.id.etSendmessage);
        et.getText().insert(et.getSelectionStart(), text);
    }

    /** Long-presses a row's content and presses the dialog button with that label. */
    private static void rowAction(ChatActivity chat, int position, int half, int label) {
        // The long-press opens a dialog whose buttons differ by row, so the wanted one is found by
        // its label, not by its position.
        rowView(chat, position, half, R.id.tvChatcontent).performLongClick();
        // Any button of the latest dialog leads to its root view, in which all three buttons are
        // then looked up.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).getRootView();
        for (int id : new int[] {R.id.btn_dialog1, R.id.btn_dialog2, R.id.btn_dialog3}) {
            Button b = (Button) dialog.findViewById(id);
            if (b.getText().toString().equals(chat.getString(label))) {
                b.performClick();
                return;
            }
        }
        // Reached only when no button carries the label; the test then fails, naming it.
        assertTrue("no button " + chat.getString(label), false);
    }

    /** Whether drawing that row once more, as the list does, makes the adapter ask to redraw all rows. */
    private static boolean redrawAsked(ListView list, int position) {
        // A one-element array lets the anonymous observer set a flag that this method can return.
        final boolean[] asked = new boolean[1];
        DataSetObserver o = new DataSetObserver() {
            public void onChanged() {
                asked[0] = true;
            }
        };
        // The observer is attached only around this one `getView`, so a change notice caused by
        // drawing the row is the only one counted. It is detached again so later draws are not
        // watched.
        list.getAdapter().registerDataSetObserver(o);
        list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        list.getAdapter().unregisterDataSetObserver(o);
        return asked[0];
    }

    private static void idleFor(long ms) {
        // Runs the main looper's tasks due within that many milliseconds of the shadow clock, so
        // posted and delayed work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void teacherSendsTextWithAnEmoticonAndTheFatherAnswers() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        // The chat with member 3001, opened from the logged-in teacher's tabs.
        final ChatActivity chat = chatWith(tabs, 3001, "小明");

        type(chat, "你好");
        click(chat, R.id.btnNewpositionmessageFace);
        // Gives the face panel time to open before its pages are read.
        idleFor(200);
        // The pager's first page is a grid of faces.
        GridView faces = (GridView) ((ViewPager) chat.findViewById(R.id.viewpager)).getChildAt(0);
        faces.performItemClick(null, 0, 0); // the first face, [微笑]
        click(chat, R.id.btnSend);

        final String sent = app.getString(R.string.send_success);
        // Polls until the sent row's state shows the send-success string, that is, the server
        // accepted it.
        waitFor("the sent state", () -> sent.equals(rowText(chat, 0, R.id.llChatRight, R.id.tvState)));
        Spanned shown = (Spanned) ((TextView) rowView(chat, 0, R.id.llChatRight, R.id.tvChatcontent)).getText();
        assertEquals("你好[微笑]", shown.toString());
        // The face text stays in the message while exactly one image span draws it as a picture.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // The father's queue on the server holds the same text, face code included.
        assertEquals("你好[微笑]", sync(father).getMessages(0).getContent().toStringUtf8());
        // a chat with a person is no class chat
        assertEquals(0, DBAdapter.instance(app).getMessageListForChatList(app, DBAdapter.instance(app).getRoomId(app, 3001), 1, -1).get(0).isClass);

        // the father answers: the open chat shows it at once, read
        sendText(father, 1001, "在的");
        // The answer is the second row, after the sent one, and sits in the received half.
        waitFor("the answer in the chat", () -> rows(chatList(chat)) == 2);
        assertEquals("在的", rowText(chat, 1, R.id.llChatLeft, R.id.tvChatcontent));
        // No unread message is left, since the open chat marks what it shows as read.
        assertEquals(0, DBAdapter.instance(app).getNewMessageAllCount(app));
    }

    @Test
    public void aParentsMessageArrivesInTheListWithBadgesAndOpensInTheChat() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        // The father's session sends to the teacher, account 1001.
        sendText(otherSession("xiaoming", "123456", 2), 1001, "hello");

        // The message tab runs inside the tab host's local activity manager under `tab_msg`.
        MessageActivity messages = (MessageActivity) tabs.getLocalActivityManager().getActivity("tab_msg");
        final ListView list = (ListView) messages.findViewById(R.id.lvMsg);
        // Waits until the first child is a conversation row, the one carrying the `rl` view.
        waitFor("the conversation row", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.rl) != null);
        View row = list.getChildAt(0);
        assertEquals("小明", text(row, R.id.tvUserMsgItem));
        assertEquals("hello", text(row, R.id.tvContentMsgItem));
        // The conversation row counts one unread message.
        assertEquals("1", text(row, R.id.tvNewMsgCount));
        final TextView badge = (TextView) tabs.getTabHost().getTabWidget().getChildAt(0).findViewById(R.id.tvHintNum);
        // The badge on the first tab shows the same count once the tab host has updated.
        waitFor("the tab badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID);
        // The notice text is filled with the sender's name and the count 1.
        assertEquals(String.format(app.getString(R.string.notice_msg_one), "小明", 1), shadowOf(n).getContentText().toString());
        // his avatar (none: the default head) drawn again does not redraw every row, here or in the chat
        waitFor("his memory", () -> DBAdapter.instance(app).getMemory(3001) != null);
        assertFalse(redrawAsked(list, 0));

        // A touch with no sideways movement is a tap, which opens the chat.
        touchRow(list, 0, row.getWidth() / 2f, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Runs the captured intent so the chat shows the conversation it names.
        ChatActivity chat = start(ChatActivity.class, open);
        assertEquals("hello", rowText(chat, 0, R.id.llChatLeft, R.id.tvChatcontent));
        assertFalse(redrawAsked(chatList(chat), 0));
        // Opening the chat leaves no unread message.
        assertEquals(0, DBAdapter.instance(app).getNewMessageAllCount(app));
        // the app took the message off the server's queue
        assertEquals(0, sync(PreManager.instance(app).getAuthKey()).getMessagesCount());
    }

    @Test
    public void swipingAConversationAwayDeletesThatOne() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        // `sendText` returns the room the message landed in; here the father's.
        long fathers = sendText(otherSession("xiaoming", "123456", 2), 1001, "a");
        final ListView list = (ListView) tabs.getLocalActivityManager().getActivity("tab_msg").findViewById(R.id.lvMsg);
        waitFor("the first row", () -> rows(list) == 1);
        // A second teacher writes too, so the list holds two conversations.
        sendText(otherSession("lilaoshi", "123456", 1), 1001, "b");
        waitFor("the second row", () -> rows(list) == 2 && list.getChildAt(1).findViewById(R.id.rl) != null);

        // the newer conversation is on top: the father's is the second row
        assertEquals("小明", text(list.getChildAt(1), R.id.tvUserMsgItem));
        // Moves the father's row left by the list's full width, which slides its delete button
        // into view.
        touchRow(list, 1, list.getWidth() / 2f, -list.getWidth());
        // Lets the slide finish before the button is touched.
        idleFor(300);
        // The middle of the delete button at the right edge: a 480-wide list with a 120-wide
        // button gives 480 − 60 = 420.
        float onDelete = list.getWidth() - app.getResources().getDimension(R.dimen.msg_delete_item_width) / 2;
        touchRow(list, 1, onDelete, 0);
        idleFor(100);

        assertEquals(1, rows(list));
        assertEquals("李老师", text(list.getChildAt(0), R.id.tvUserMsgItem));
        // Deleting the conversation also clears the father's unread count.
        assertEquals(0, DBAdapter.instance(app).getNewMessageCount(app, fathers));
        TextView badge = (TextView) tabs.getTabHost().getTabWidget().getChildAt(0).findViewById(R.id.tvHintNum);
        // The badge still counts the other teacher's unread message.
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void rowsCanBeCopiedAndDeletedOlderOnesPulledInAndTheAvatarOpensTheProfile() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        long room = 0;
        // Sends 21 messages; every call returns the same room, and the last is kept.
        for (int i = 1; i <= 21; i++) {
            room = sendText(father, 1001, "m" + i);
        }
        // A final copy so the lambda below can read the room.
        final long theRoom = room;
        waitFor("21 messages", () -> DBAdapter.instance(app).getNewMessageCount(app, theRoom) == 21);
        ChatActivity.invoke(tabs, room, 3001);
        final ChatActivity chat = start(ChatActivity.class, nextStarted(tabs));
        ListView list = chatList(chat);
        // The chat loads only the newest 20, so `m2` leads and `m1` is still unloaded.
        assertEquals(20, rows(list));
        assertEquals("m2", rowText(chat, 0, R.id.llChatLeft, R.id.tvChatcontent));

        // pulling the list down at its top brings the older one
        pullDown(list);
        assertEquals(21, rows(list));
        assertEquals("m1", rowText(chat, 0, R.id.llChatLeft, R.id.tvChatcontent));

        // After the pull, position 20 is the newest message, `m21`.
        rowAction(chat, 20, R.id.llChatLeft, R.string.btn_dialog_copy);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m21", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_msg), ShadowToast.getTextOfLatestToast());
        // Deleting it leaves 20 rows, with `m20` last both on screen and in the store.
        rowAction(chat, 20, R.id.llChatLeft, R.string.btn_dialog_delete);
        assertEquals(20, rows(list));
        assertEquals("m20", rowText(chat, 19, R.id.llChatLeft, R.id.tvChatcontent));
        assertEquals("m20", DBAdapter.instance(app).getMessageListForChatList(app, room, 1, -1).get(19).content);

        // Tapping a received row's head opens that sender's profile by his member id.
        rowView(chat, 0, R.id.llChatLeft, R.id.ivUserhead).performClick();
        Intent profile = nextStarted(chat);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3001, profile.getIntExtra("memory_id", 0));
    }

    @Test
    public void aSendWhileTheServerIsUnreachableFailsAndResendDeliversIt() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        final ChatActivity chat = chatWith(tabs, 3001, "小明");

        // These preferences hold the server port the app connects to; the real one is kept for
        // restoring.
        android.content.SharedPreferences host = app.getSharedPreferences("weijiayuan_host", 0);
        int port = host.getInt("server_port", -1);
        // Binding port 0 takes a free port, and closing it leaves a port nothing listens on, so
        // the send must fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // `commit` writes at once, so the send below already reads the closed port.
        host.edit().putInt("server_port", closed.getLocalPort()).commit();
        type(chat, "hello");
        click(chat, R.id.btnSend);
        final String failed = app.getString(R.string.send_failed);
        waitFor("the failed state", () -> failed.equals(rowText(chat, 0, R.id.llChatRight, R.id.tvState)));

        // The real port is back before the resend, which therefore reaches the server.
        host.edit().putInt("server_port", port).commit();
        rowAction(chat, 0, R.id.llChatRight, R.string.btn_dialog_resend);
        final String sent = app.getString(R.string.send_success);
        waitFor("the sent state", () -> sent.equals(rowText(chat, 0, R.id.llChatRight, R.id.tvState)));
        assertEquals("hello", sync(father).getMessages(0).getContent().toStringUtf8());
    }

    @Test
    public void aNoticeShownInTheOpenChatIsReceipted() throws Exception {
        // Logs in as the relative of member 3001 this time.
        loginWithService(loginAsRelative("xiaoming", "123456", 0));
        // The chat with the teacher stays open while the notice comes.
        chatWith(tabs, 1001, "王老师");

        final String teacher = otherSession("wanglaoshi", "123456", 1);
        // The teacher posts a notice to member 3001 through the server.
        serverCall(teacher, "notice-add", SNSP.SNSPNotice.newBuilder().addMemoryIds(3001)
                .setMaterialType(SNSP.SNSPMaterialType.kMessage).setContent(ByteString.copyFromUtf8("明天春游")).build(),
                SNSP.SNSPNotice.getDefaultInstance());
        // Polls the teacher's notices until the first one lists 3001 among its readers, which the
        // open chat's receipt adds.
        waitFor("the receipt", () -> ((SNSP.SNSPNotices) serverCall(teacher, "notices2", SNSP.SNSPNotices.getDefaultInstance(),
                SNSP.SNSPNotices.getDefaultInstance())).getNotices(0).getReadMemoryIdsList().contains(3001));
        // a conversation row's view, reused by the list for the card row (no records yet), shows no time there
        sendText(otherSession("lilaoshi", "123456", 1), 3001, "好");
        final ListView list = (ListView) tabs.getLocalActivityManager().getActivity("tab_msg").findViewById(R.id.lvMsg);
        waitFor("李老师's row", () -> rows(list) >= 2);
        int h = list.getHeaderViewsCount();
        // The view built for the row after the first is handed back as the view to reuse for the
        // first row. Its time field must come out empty.
        assertEquals("", text(list.getAdapter().getView(h, list.getAdapter().getView(h + 1, null, list), list), R.id.tvTimeMsgItem));
    }

    @Test
    public void helpAndFeedbackChatsWithTheServiceAccount() throws Exception {
        loginWithService(login("wanglaoshi", "123456"));
        // The fourth tab holds the settings screen.
        tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
        SettingActivity settings = (SettingActivity) tabs.getLocalActivityManager().getActivity("tab_setting");
        click(settings, R.id.rl_help_feedback);
        ChatActivity chat = start(ChatActivity.class, nextStarted(settings));
        // The help chat's title names the service account.
        assertEquals("微家园服务", ((TextView) chat.findViewById(R.id.tvTitleLeft)).getText().toString());
        // The chat creates a local room for account 2010.
        waitFor("the room", () -> DBAdapter.instance(app).getRoomId(app, 2010) > 0);

        type(chat, "怎么改密码");
        click(chat, R.id.btnSend);
        // A session of the service account reads its queue until the question arrives.
        String kefu = otherSession("kefu", "123456", 1);
        waitFor("the question at the service", () -> sync(kefu).getMessagesCount() == 1);
    }

    @Test
    public void theMinuteTickStartsChatServiceAndAnEndedServiceAsksToBeRestarted() throws Exception {
        // Starts the tabs without binding the chat service, so only the tick below starts it.
        start(MainActivity.class, login("wanglaoshi", "123456"));
        // Forgets services started so far, so the next one read is the tick's.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Runs the broadcast's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());

        // Creates the started service and delivers its start command, flags 0 and start id 1.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
        // Destroying the service schedules an alarm whose pending intent starts `ChatService`
        // again.
        service.destroy();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ChatService.class.getName(), restart.getComponent().getClassName());
    }
}
