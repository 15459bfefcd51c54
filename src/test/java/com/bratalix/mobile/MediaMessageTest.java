/*
 * Exercises picture, voice and card-swipe messages through the real chat and card screens, with
 * other sessions on the test server acting as the other phone or the card reader. Each test logs
 * in with the service running and opens a chat or the card list. It then drives the UI with
 * clicks, synthetic touches or fed-back activity results, and waits on the shown rows or the local
 * database, because uploads, downloads and deliveries finish on other threads. The helpers find
 * the on-screen row of a list item past headers and scrolling, or make the adapter reuse a view
 * the way a scrolling list does, so tests can check that a recycled row shows and acts for its new
 * item only.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.CardActivity;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.NewPicActivity;
import com.bratalix.mobile.ui.SelectPicsActivity;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.view.MyViewPager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs J11, J12 and J15: voice and picture messages, card-swipe records. */
public class MediaMessageTest extends AppTestBase {
    /**
     * A picture from the app's own resources, copied in as the gallery pick, the camera shot and
     * the card photo.
     */
    private static final File PICTURE = new File("src/main/res/drawable/default_img.png");

    /**
     * Reads a URL's whole body, so uploads held by the server can be compared byte for byte.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The shown row of that list's item, past its header. */
    private static View shown(ListView list, int position) {
        // getChildAt counts only laid-out children from the first visible one, so the header count
        // is added and the first visible position subtracted: item 0 with one header and no
        // scrolling is child 1. The result is null when the row is off screen.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** The shown chat row of that item, in the given half (llChatLeft or llChatRight). */
    private static View shownRow(ChatActivity chat, int position, int half) {
        View row = shown((ListView) chat.findViewById(R.id.lvChat), position);
        // The half's id tells a received row from a sent one; the result is null when the row
        // isn't shown or lacks that half.
        return row == null ? null : row.findViewById(half);
    }

    /** The view the list's adapter made for item `from`, given to it again for item `to`, as a scrolled list does. */
    private static View reused(ListView list, int from, int to) {
        int h = list.getHeaderViewsCount();
        // The inner call builds a fresh view for item from; the outer call hands it to getView as
        // the convertView for item to, as ListView recycling would.
        return list.getAdapter().getView(to + h, list.getAdapter().getView(from + h, null, list), list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The other phone sends that attachment back into the room. */
    private void sendBack(String authKey, SNSP.SNSPMessage got) {
        // Reuses the received message's room, type and first attachment key, so the same file
        // comes back the other way without a new upload; the reply is parsed as a default
        // SNSPMessage.
        serverCall(authKey, "message-add", SNSP.SNSPMessage.newBuilder().setRoomId(got.getRoomId())
                .setMaterialType(got.getMaterialType()).addAttachmentFileKeyOrUrls(got.getAttachmentFileKeyOrUrls(0)).build(),
                SNSP.SNSPMessage.getDefaultInstance());
    }

    /** A card reader's record of xiaoming at that second, with the key of its photo. */
    private static String card(int second, String photo) {
        // Only the seconds vary, padded to two digits, so records differ by swipe time within one
        // minute; the photo key goes in the last field.
        return String.format("{\"时间\":\"2024-05-06 07:55:%02d\",\"姓名\":\"小明\",\"卡号\":\"0012345\","
                + "\"身份\":\"学生\",\"班级\":\"大一班\",\"附件\":\"%s\"}", second, photo);
    }

    /** The swipe time of the card record at that place of the list. */
    private static String time(ListView cards, int position) throws Exception {
        // Reads the adapter item rather than a shown view, so rows off screen work too; the item's
        // content is the record's JSON, from which the time is read back.
        return new JSONObject(((Message) cards.getItemAtPosition(cards.getHeaderViewsCount() + position)).content).getString("时间");
    }

    /**
     * Holds the talk button for that long, the finger ending that far up; the host's recorder writes
     * nothing, so the clip's bytes are put where the app records.
     */
    private static void talk(ChatActivity chat, long ms, float up, byte[] clip) throws Exception {
        View button = chat.findViewById(R.id.btnInputVoice);
        // Down, move and up share down time t, with move and up stamped t + ms, and the sleep lets
        // that much real time pass as well, so the hold length agrees whichever clock the app
        // reads.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        // audioPath is private, and it is read after the down event so that the path the recording
        // started with is the one written.
        Field recording = ChatActivity.class.getDeclaredField("audioPath");
        recording.setAccessible(true);
        Files.write(new File((String) recording.get(chat)).toPath(), clip);
        Thread.sleep(ms);
        // Move and up land up pixels above the down point at y 500; a long enough rise cancels the
        // clip, as the next test shows with 100.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, 50, 500 - up, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 50, 500 - up, 0));
    }

    /** Picks a picture in the app's picker from the chat's "+" popup. */
    private void pickFromGallery(ChatActivity chat) throws Exception {
        click(chat, R.id.btnAdd);
        // performClick returns true only if the view had a click listener, so the assert also
        // proves the popup's image item is wired.
        assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ivImage).performClick());
        // The picker never runs; its result is fed back as a list of file paths under
        // file_next_uris.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(SelectPicsActivity.class.getName(), pick.getComponent().getClassName());
        File picture = new File(app.getCacheDir(), "p.png");
        // REPLACE_EXISTING lets the copy succeed even when an earlier pick left p.png in the cache
        // dir.
        Files.copy(PICTURE.toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("file_next_uris", new ArrayList<String>(Arrays.asList(picture.getPath()))));
    }

    /** Whether the first sent row shows that state. */
    private static boolean sendState(ChatActivity chat, int state) {
        // Row 0 is the chat's first message; only a sent row has a right half, and its tvState
        // shows the send state text.
        View row = shownRow(chat, 0, R.id.llChatRight);
        return row != null && chat.getString(state).equals(text(row, R.id.tvState));
    }

    @Test
    public void aPictureFromTheGalleryReachesTheFatherAndOneFromHimOpensFullSize() throws Exception {
        // withService yields the tab host with the chat service running, so messages flow both
        // ways.
        MainActivity tabs = withService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        final ChatActivity chat = chatWith(tabs, 3001, "小明");

        pickFromGallery(chat);
        waitFor("the picture sent", () -> sendState(chat, R.string.send_success));

        // the father's phone gets it; its thumbnail address serves the reduced copy the app uploaded
        SNSP.SNSPMessage got = sync(father).getMessages(0);
        assertEquals(SNSP.SNSPMaterialType.kImageMessage, got.getMaterialType());
        long room = got.getRoomId();
        // The room's first message row; nextFilePath holds the local file that was picked.
        Message row = DBAdapter.instance(app).getMessageListForChatList(app, room, 1, -1).get(0);
        // The reduced copy sits under FILE_DIR_ROOT as net_ plus the picked file's name, and the
        // thumbnail URL must serve exactly that copy.
        byte[] uploaded = Files.readAllBytes(new File(SysConstants.FILE_DIR_ROOT + "net_" + new File(row.nextFilePath).getName()).toPath());
        assertArrayEquals(uploaded, download(got.getMiniAttachmentFileUrls(0)));

        // a picture from him shows its thumbnail in the open chat and opens full size
        sendBack(father, got);
        // A RoundedDrawable in the left half means the image loader finished the thumbnail rather
        // than showing a placeholder.
        waitFor("his thumbnail", () -> {
            View half = shownRow(chat, 1, R.id.llChatLeft);
            Drawable d = half == null ? null : ((ImageView) half.findViewById(R.id.wivChatcontentl)).getDrawable();
            return d instanceof RoundedBitmapDisplayer.RoundedDrawable;
        });
        shownRow(chat, 1, R.id.llChatLeft).findViewById(R.id.wivChatcontentl).performClick();
        Intent open = nextStarted(chat);
        assertEquals(NewPicActivity.class.getName(), open.getComponent().getClassName());
        MyViewPager pager = (MyViewPager) start(NewPicActivity.class, open).findViewById(R.id.pager);
        // Pages are tagged with their index, so the current page is found by getCurrentItem.
        final View page = pager.findViewWithTag(pager.getCurrentItem());
        // tvProgress going GONE marks the full-size download as done.
        waitFor("the full picture", () -> page.findViewById(R.id.tvProgress).getVisibility() == View.GONE);
        assertTrue(((ImageView) page.findViewById(R.id.wivPhoto)).getDrawable() != null);
        // The full picture is saved under FILE_DIR_ROOT by its attachment key and equals the file
        // that was uploaded.
        assertArrayEquals(uploaded, Files.readAllBytes(new File(SysConstants.FILE_DIR_ROOT + got.getAttachmentFileKeyOrUrls(0)).toPath()));
    }

    @Test
    public void aPictureWhoseUploadFailsShowsFailedAndATapOnThatResendsIt() throws Exception {
        MainActivity tabs = withService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        final ChatActivity chat = chatWith(tabs, 3001, "小明");
        // Kept so the real upload host can be restored before the resend.
        String host = System.getProperty("qiniu.up.host");
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so the upload connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Uploads take their target from this system property, so the picture fails to upload.
        System.setProperty("qiniu.up.host", "http://127.0.0.1:" + closed.getLocalPort());
        pickFromGallery(chat);
        waitFor("the failed state", () -> sendState(chat, R.string.send_failed));

        System.setProperty("qiniu.up.host", host);
        // A tap on the failed state text resends the picture.
        shownRow(chat, 0, R.id.llChatRight).findViewById(R.id.tvState).performClick();
        waitFor("the sent state", () -> sendState(chat, R.string.send_success));
        // The father's first synced message is the picture, so the resend reached the server.
        assertEquals(SNSP.SNSPMaterialType.kImageMessage, sync(father).getMessages(0).getMaterialType());
    }

    @Test
    public void aCameraPictureIsSentWithAReducedCopyForItsRow() throws Exception {
        MainActivity tabs = withService(login("wanglaoshi", "123456"));
        final ChatActivity chat = chatWith(tabs, 3001, "小明");

        click(chat, R.id.btnAdd);
        assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ivPhoto).performClick());
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is meant to write to the file named by EXTRA_OUTPUT; no camera app runs, so
        // the test puts the picture there and returns RESULT_OK with no data.
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(PICTURE.toPath(), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor("the picture sent", () -> sendState(chat, R.string.send_success));
        // the row keeps the taken picture and shows a reduced copy of it
        Message row = DBAdapter.instance(app).getMessageListForChatList(app, DBAdapter.instance(app).getRoomId(app, 3001), 1, -1).get(0);
        // filePath points at a small_ copy in FILE_DIR_ROOT, which must really exist on disk.
        assertEquals(taken.getPath(), row.nextFilePath);
        assertEquals(SysConstants.FILE_DIR_ROOT + "small_" + taken.getName(), row.filePath);
        assertTrue(new File(row.filePath).isFile());
    }

    @Test
    public void aHeldVoiceClipIsUploadedAndOneFromTheFatherIsDownloadedForThePlayer() throws Exception {
        MainActivity tabs = withService(login("wanglaoshi", "123456"));
        String father = otherSession("xiaoming", "123456", 2);
        final ChatActivity chat = chatWith(tabs, 3001, "小明");

        // Switches the input to voice mode so the talk button is available.
        click(chat, R.id.btnNewpositionmessageVoice);
        // The bytes are never decoded, only compared after upload and download, so any content
        // will do.
        byte[] clip = "#!AMR\n voice".getBytes("UTF-8");
        // A 1300 ms hold passes the one-second minimum and a 20 pixel rise stays short of
        // cancelling, so the clip is sent.
        talk(chat, 1300, 20, clip);
        waitFor("the clip sent", () -> sendState(chat, R.string.send_success));
        SNSP.SNSPMessage got = sync(father).getMessages(0);
        assertEquals(SNSP.SNSPMaterialType.kAudio, got.getMaterialType());
        // For audio the attachment is a full URL to fetch, unlike a picture's key joined to
        // FILE_DIR_ROOT.
        assertArrayEquals(clip, download(got.getAttachmentFileKeyOrUrls(0)));

        // his clip comes in once its file is downloaded; a tap plays that file and marks it heard
        sendBack(father, got);
        waitFor("his clip", () -> shownRow(chat, 1, R.id.llChatLeft) != null);
        // The local copy lives under FILE_DIR_ROOT followed by the URL's path part.
        String heard = SysConstants.FILE_DIR_ROOT + new URL(got.getAttachmentFileKeyOrUrls(0)).getPath();
        assertArrayEquals(clip, Files.readAllBytes(new File(heard).toPath()));
        // ShadowMediaPlayer must have media info registered for a data source before it can play
        // it; here the duration is 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(heard), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View half = shownRow(chat, 1, R.id.llChatLeft);
        // ivReadState is the unheard marker, shown until the clip's first play.
        assertEquals(View.VISIBLE, half.findViewById(R.id.ivReadState).getVisibility());
        half.findViewById(R.id.llChatcontent).performClick();
        assertTrue(((AnimationDrawable) ((ImageView) half.findViewById(R.id.pavAudio)).getDrawable()).isRunning());
        assertEquals(View.GONE, half.findViewById(R.id.ivReadState).getVisibility());
        long room = got.getRoomId();
        // Item 1 is his clip, after the teacher's own at item 0; audioRead 1 marks it as heard.
        assertEquals(1, DBAdapter.instance(app).getMessageListForChatList(app, room, 1, -1).get(1).audioRead);

        // his clip's view, reused for his next clip (its file since gone), acts for that one only
        sendBack(father, got);
        waitFor("his second clip", () -> shownRow(chat, 2, R.id.llChatLeft) != null);
        ListView list = (ListView) chat.findViewById(R.id.lvChat);
        // A view made for his first clip, then given to getView for item 2, whose own file is the
        // one deleted next.
        View first = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertTrue(new File(heard).delete());
        list.getAdapter().getView(list.getHeaderViewsCount() + 2, first, list);
        // A tap on the reused view must mark item 2 as heard, so its listener was rebound to the
        // new item and not left on the first clip.
        first.findViewById(R.id.llChatLeft).findViewById(R.id.llChatcontent).performClick();
        assertEquals(1, DBAdapter.instance(app).getMessageListForChatList(app, room, 1, -1).get(2).audioRead);
    }

    @Test
    public void aClipUnderASecondOrSlidUpIsNotSent() throws Exception {
        MainActivity tabs = withService(login("wanglaoshi", "123456"));
        ChatActivity chat = chatWith(tabs, 3001, "小明");
        click(chat, R.id.btnNewpositionmessageVoice);
        // 300 ms is under the minimum, so the time_short toast appears and nothing is sent.
        talk(chat, 300, 0, new byte[] {1});
        // idle runs the main-looper work the up event posted, so the toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.time_short), ShadowToast.getTextOfLatestToast());
        // A 100 pixel rise cancels the clip even after a long enough hold.
        talk(chat, 1300, 100, new byte[] {1});
        shadowOf(Looper.getMainLooper()).idle();
        // moved up short of the line and let go past it: the recording view shown goes, no clip
        View button = chat.findViewById(R.id.btnInputVoice);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        // The move rises 70 pixels and the release 90, so the cancel must follow where the finger
        // lets go, not only the last move.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 430, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 410, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 has no right half, so no sent clip row was added.
        assertEquals(null, shown((ListView) chat.findViewById(R.id.lvChat), 0).findViewById(R.id.llChatRight));
        // The room's stored messages are empty, covering all three tries.
        assertEquals(0, DBAdapter.instance(app).getMessageListForChatList(app, DBAdapter.instance(app).getRoomId(app, 3001), 1, -1).size());
    }

    @Test
    public void aCardRecordShowsOnTheCardRowAndInTheCardListWithItsPhoto() throws Exception {
        // Logged in as the child's relative, the account that receives card records.
        MainActivity tabs = withService(loginAsRelative("xiaoming", "123456", 0));

        // the school's card reader uploads the photo it took and the server delivers the record
        String key = upload(otherSession("wanglaoshi", "123456", 1), PICTURE);
        server.deliverCardRecord(3001, card(10, key));

        final ListView rows = (ListView) tabs.getLocalActivityManager().getActivity("tab_msg").findViewById(R.id.lvMsg);
        // The list summary fills card_msg_one with name, role and time of day, all taken from the
        // record.
        final String summary = String.format(app.getString(R.string.card_msg_one), "小明学生07:55:10");
        waitFor("the card row", () -> shown(rows, 0) != null && summary.equals(text(shown(rows, 0), R.id.tvContentMsgItem)));
        // a later record whose photo is at hand
        new File(SysConstants.FILE_DIR_ROOT).mkdirs();
        // The app looks for a thumbnail named key plus _min under FILE_DIR_ROOT, so b_min placed
        // there means photo b needs no download.
        Files.copy(PICTURE.toPath(), new File(SysConstants.FILE_DIR_ROOT + "b_min").toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.deliverCardRecord(3001, card(11, "b"));
        // Both records must be stored before the card list opens.
        waitFor("2 records", () -> DBAdapter.instance(app).getCardCount(app, 3) == 2);
        // A touch at half the row width on the first item past the headers opens the card list.
        touchRow(rows, rows.getHeaderViewsCount(), rows.getWidth() / 2f, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
        final ListView cards = (ListView) start(CardActivity.class, open).findViewById(R.id.card);
        // Row 0 is the first record, whose photo must be downloaded before it shows.
        waitFor("the photo", () -> ((ImageView) shown(cards, 0).findViewById(R.id.card_head)).getDrawable() != null);
        View row = shown(cards, 0);
        // Date, weekday and time sit in three views and are joined here with spaces.
        assertEquals("2024年05月06日 星期一 07:55:10", text(row, R.id.year_month_day_view) + " " + text(row, R.id.week_view)
                + " " + text(row, R.id.time_view));
        assertEquals("小明 0012345 学生 大一班", text(row, R.id.card_name_view) + " " + text(row, R.id.card_number_view)
                + " " + text(row, R.id.card_rule_view) + " " + text(row, R.id.card_class_view));
        // The downloaded thumbnail is saved as key plus _min and holds the uploaded picture's
        // bytes.
        File thumb = new File(SysConstants.FILE_DIR_ROOT + key + "_min");
        assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), Files.readAllBytes(thumb.toPath()));

        // the later record's view, reused for the first (its thumbnail fetched again) and back
        assertTrue(thumb.delete());
        ListAdapter adapter = cards.getAdapter();
        View view = adapter.getView(cards.getHeaderViewsCount() + 1, null, cards);
        ImageView head = (ImageView) view.findViewById(R.id.card_head);
        adapter.getView(cards.getHeaderViewsCount(), view, cards);
        // Rebinding to item 0 clears the old photo at once instead of leaving item 1's drawable
        // showing.
        assertEquals(null, head.getDrawable());
        // Rebound to item 1 before that fetch ends; its photo is local, so the drawable is set at
        // once.
        adapter.getView(cards.getHeaderViewsCount() + 1, view, cards);
        Drawable other = head.getDrawable();
        waitFor("the first photo fetched", () -> thumb.exists());
        // The sleep and idle let the loader deliver the late photo for item 0, which must not
        // replace item 1's drawable on the reused view.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(head.getDrawable() == other);
    }

    @Test
    public void aCardRecordWithoutATimeOfDayShowsTheGenericText() throws Exception {
        MainActivity tabs = withService(loginAsRelative("xiaoming", "123456", 0));
        // Dropping the space and the time of day leaves only the date in the time field.
        server.deliverCardRecord(3001, card(10, "k").replace(" 07:55:10", ""));
        final ListView rows = (ListView) tabs.getLocalActivityManager().getActivity("tab_msg").findViewById(R.id.lvMsg);
        // Without a time of day the summary falls back to the card_content text.
        final String summary = String.format(app.getString(R.string.card_msg_one), app.getString(R.string.card_content));
        waitFor("the card row", () -> shown(rows, 0) != null && summary.equals(text(shown(rows, 0), R.id.tvContentMsgItem)));
        ListView cards = (ListView) start(CardActivity.class, new Intent()).findViewById(R.id.card);
        // The card row still shows the date part alone.
        assertEquals("2024年05月06日", text(shown(cards, 0), R.id.year_month_day_view));
    }

    @Test
    public void theCardListOpensOnTheNewestRecordsAndPullingBringsOlderOnesAbove() throws Exception {
        withService(loginAsRelative("xiaoming", "123456", 0));
        // Seconds 1 to 21 give each record its own time, and the short sleep spaces the deliveries
        // apart so they arrive in turn.
        for (int i = 1; i <= 21; i++) {
            server.deliverCardRecord(3001, card(i, "k"));
            Thread.sleep(2);
        }
        waitFor("21 records", () -> DBAdapter.instance(app).getCardCount(app, 3) == 21);
        ListView cards = (ListView) start(CardActivity.class, new Intent()).findViewById(R.id.card);
        // Only 20 of the 21 records load at first, counted without the header and footer views.
        assertEquals(20, cards.getAdapter().getCount() - cards.getHeaderViewsCount() - cards.getFooterViewsCount());
        // The last loaded position, 19, holds second 21, so the list runs oldest to newest and the
        // first page holds the newest 20.
        assertEquals("2024-05-06 07:55:21", time(cards, 19));
        // A view recycled from item 0 must hide head_view when it shows item 1.
        assertEquals(View.GONE, reused(cards, 0, 1).findViewById(R.id.head_view).getVisibility());
        // Pulling down loads the older page above the current rows.
        pullDown(cards);
        assertEquals(21, cards.getAdapter().getCount() - cards.getHeaderViewsCount() - cards.getFooterViewsCount());
        // The one older record, second 1, is now first, and second 2 follows it.
        assertEquals("2024-05-06 07:55:01", time(cards, 0));
        assertEquals("2024-05-06 07:55:02", time(cards, 1));
    }
}
