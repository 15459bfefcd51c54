package com.bratalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.MessageActivity;
import com.bratalix.mobile.util.PreManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs J7 to J10, J13, J14 and J28: chat between two accounts, one in this app, one another phone. */
public class ChatTest extends AppTestBase {

    private MainActivity tabs;

    /** Logs in, opens the tabs and runs ChatService as MainActivity asks, bindable by the chat screen. */
    private void loginWithService(String name) throws Exception {
        Intent main = login(name, "123456");
        System.err.println("T loginscreen " + System.currentTimeMillis());
        tabs = start(MainActivity.class, main);
        ChatService service = Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(null));
    }

    private ChatActivity chatWith(int memoryId, String name) throws Exception {
        ChatActivity.invoke(tabs, SNSP.SNSPMemory.newBuilder().setMemoryId(memoryId).setName(name).build());
        return start(ChatActivity.class, nextStarted(tabs));
    }

    /** The text shown by the given view of the chat row at this adapter position. */
    private static String rowText(ChatActivity chat, int position, int half, int id) {
        System.err.println("T sent " + System.currentTimeMillis());
        ListView list = (ListView) chat.findViewById(R.id.lvChat);
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(half).findViewById(id)).getText().toString();
    }

    @Test
    public void teacherSendsTextWithAnEmoticonToAChild() throws Exception {
        System.err.println("T start " + System.currentTimeMillis());
        loginWithService("wanglaoshi");
        System.err.println("T login " + System.currentTimeMillis());
        String father = otherSession("xiaoming", "123456", 2);
        final ChatActivity chat = chatWith(3001, "小明");
        waitFor("the room", () -> DBAdapter.instance(app).getRoomId(app, 3001) > 0);

        type(chat, R.id.etSendmessage, "你好");
        ((android.widget.EditText) chat.findViewById(R.id.etSendmessage)).setSelection(2);
        System.err.println("T room " + System.currentTimeMillis());
        click(chat, R.id.btnNewpositionmessageFace);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView page = (GridView) ((android.support.v4.view.ViewPager) chat.findViewById(R.id.viewpager)).getChildAt(0);
        page.performItemClick(null, 0, 0); // the first face, [微笑]
        click(chat, R.id.btnSend);

        final String sent = app.getString(R.string.send_success);
        waitFor("the sent state", () -> sent.equals(rowText(chat, 0, R.id.llChatRight, R.id.tvState)));
        System.err.println("T sent " + System.currentTimeMillis());
        ListView list = (ListView) chat.findViewById(R.id.lvChat);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.llChatRight).findViewById(R.id.tvChatcontent)).getText();
        assertEquals("你好[微笑]", shown.toString());
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

        SNSP.SNSPMessages got = (SNSP.SNSPMessages) serverCall(father, "sync-messages-by-conversation-ids",
                SNSP.SNSPString.newBuilder().setValue("1").build(), SNSP.SNSPMessages.getDefaultInstance());
        assertEquals("你好[微笑]", got.getMessages(0).getContent().toStringUtf8());

        // the father answers: the open chat shows it at once, read
        sendText(father, 1001, "在的");
        waitFor("the answer in the chat", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        assertEquals("在的", rowText(chat, 1, R.id.llChatLeft, R.id.tvChatcontent));
        assertEquals(0, DBAdapter.instance(app).getNewMessageAllCount(app));
    }


    /** A finger down and up (dx = 0) or swiping left by dx on the list row at this list position. */
    private static void touchRow(ListView list, int position, float dx) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() * 0.5f, y = row.getTop() + row.getHeight() * 0.5f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aParentsMessageArrivesInTheListWithBadgesAndOpensInTheChat() throws Exception {
        loginWithService("wanglaoshi");
        String father = otherSession("xiaoming", "123456", 2);
        sendText(father, 1001, "hello");

        MessageActivity messages = (MessageActivity) tabs.getLocalActivityManager().getActivity("tab_msg");
        final ListView list = (ListView) messages.findViewById(R.id.lvMsg);
        final int first = list.getHeaderViewsCount();
        waitFor("the conversation row", () -> list.getChildCount() > first && list.getChildAt(first).findViewById(R.id.rl) != null);
        View row = list.getChildAt(first);
        assertEquals("小明", text(row, R.id.tvUserMsgItem));
        assertEquals("hello", text(row, R.id.tvContentMsgItem));
        assertEquals("1", text(row, R.id.tvNewMsgCount));
        final TextView badge = (TextView) tabs.getTabHost().getTabWidget().getChildAt(0).findViewById(R.id.tvHintNum);
        waitFor("the tab badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        touchRow(list, first, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = start(ChatActivity.class, open);
        assertEquals("hello", rowText(chat, 0, R.id.llChatLeft, R.id.tvChatcontent));
        assertEquals(0, DBAdapter.instance(app).getNewMessageAllCount(app));
        // the app took the message off the server's queue
        SNSP.SNSPMessages left = (SNSP.SNSPMessages) serverCall(PreManager.instance(app).getAuthKey(),
                "sync-messages-by-conversation-ids", SNSP.SNSPString.newBuilder().setValue("1").build(),
                SNSP.SNSPMessages.getDefaultInstance());
        assertEquals(0, left.getMessagesCount());
    }
}
