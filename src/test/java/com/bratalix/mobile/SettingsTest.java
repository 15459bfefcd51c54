/*
 * Drives the teacher's settings screens end to end under Robolectric against the server that
 * AppTestBase provides. Each test logs in, switches to the settings tab with settings(), and
 * follows rows with open(), which checks the target screen before starting it. It then checks both
 * what the user sees (toasts, dialogs, notifications, tab badges, drawables) and what changed on
 * the server or in the local DBAdapter. Profile checks read account 1001 back from the server with
 * me(). The reminder and clearing tests start ChatService themselves and wait on its log lines and
 * its static messagePulling flag through synced(). settings() must run before badge(), because it
 * sets the tabs field that badge() reads.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChangeBagActivity;
import com.bratalix.mobile.ui.ChangeBgActivity;
import com.bratalix.mobile.ui.ChangePwdActivity;
import com.bratalix.mobile.ui.ChangeSkinActivity;
import com.bratalix.mobile.ui.ChangeSkinSelectActivity;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.DefaultHeadActivity;
import com.bratalix.mobile.ui.MsgRemindActivity;
import com.bratalix.mobile.ui.MyInfoActivity;
import com.bratalix.mobile.ui.SettingActivity;
import com.bratalix.mobile.ui.SignatureActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.CTabWidget;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J24 to J27 and J29: my info, password, reminders, clearing, skins and chat backgrounds. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by settings() and read by badge(); it stays null in a test that never calls settings().
     */
    private MainActivity tabs;

    /** The settings tab of the teacher's main screen. */
    private SettingActivity settings() throws Exception {
        tabs = start(MainActivity.class, login("wanglaoshi", "123456"));
        // Tab widget child 3 is the settings tab; clicking it makes the tab host create the
        // activity registered as "tab_setting", so the lookup below finds it.
        tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
        return (SettingActivity) tabs.getLocalActivityManager().getActivity("tab_setting");
    }

    /** Clicks the row and opens the screen it starts. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) throws Exception {
        click(from, row);
        Intent it = nextStarted(from);
        // Checking the component first makes a row wired to the wrong screen fail with a clear
        // message instead of a ClassCastException in the caller.
        assertEquals(type.getName(), it.getComponent().getClassName());
        return start(type, it);
    }

    /** What a tap on the head picture of the own profile opens. */
    private Intent headOfProfile() throws Exception {
        // Opens the profile as if from the contact list, with the server's current record of the
        // own account as the "memory" extra.
        UserInfoActivity user = start(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)
                .putExtra("come_from", UserInfoActivity.CONTACT_LIST_ACTIVITY).putExtra("memory", me()));
        // Waiting until the user name text is filled in means the profile has loaded before the
        // head is tapped.
        waitFor("the profile", () -> ((TextView) user.findViewById(R.id.tvUser)).length() > 0);
        click(user, R.id.ivHead);
        return nextStarted(user);
    }

    private SNSP.SNSPMemory me() {
        // Fetches account 1001 through the "memory" call with the stored auth key; the default
        // SNSPMemory instance tells serverCall which message type to parse the answer into.
        return (SNSP.SNSPMemory) serverCall(PreManager.instance(app).getAuthKey(), "memory",
                SNSP.SNSPMemory.newBuilder().setMemoryId(1001).build(), SNSP.SNSPMemory.getDefaultInstance());
    }

    @Test
    public void aNewSignatureAndHeadPictureComeBackInMemory() throws Exception {
        MyInfoActivity info = open(settings(), R.id.rlUserInfo, MyInfoActivity.class);
        SignatureActivity signature = open(info, R.id.rlInfoSignature, SignatureActivity.class);
        type(signature, R.id.etSignatrue, "每天进步一点");
        click(signature, R.id.btnTitleRight);
        // The signature screen finishes only after the save, so the toast and the server read
        // below come after the round trip.
        waitFor("the signature saved", signature::isFinishing);
        assertEquals(app.getString(R.string.user_signature_sccess), ShadowToast.getTextOfLatestToast());
        assertEquals("每天进步一点", me().getSignature());

        // without a head picture the own profile shows the default head large
        Intent head = headOfProfile();
        assertEquals(DefaultHeadActivity.class.getName(), head.getComponent().getClassName());
        DefaultHeadActivity big = start(DefaultHeadActivity.class, head);
        // The large default head must be the resource Utils picks for the account's sex number,
        // compared by the resource id the drawable was created from.
        assertEquals(Utils.getDefaultHead(app, me().getSex().getNumber()),
                shadowOf(((ImageView) big.findViewById(R.id.wivPhoto)).getDrawable()).getCreatedFromResId());

        // a new one from the album
        File picture = pickHead(info, "head.jpg");
        SNSP.SNSPMemory me = me();
        // The file key stored locally after the upload must equal the avatar key the server now
        // reports for the account.
        assertEquals(DBAdapter.instance(app).getMemory(1001).fileKey, me.getAvatarFileKey());
        // The crop step returned no new data, so the mini avatar served from the URL must be
        // byte-for-byte the album JPEG that pickHead wrote.
        try (InputStream in = new URL(me.getMiniAvatarUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        // With a head picture set, the profile's head tap no longer goes to DefaultHeadActivity;
        // it passes the avatar file key as the "key" extra.
        assertEquals(me.getAvatarFileKey(), headOfProfile().getStringExtra("key"));
    }

    /** Picks that album file as the head picture (the crop program writes back into the copy the screen made); waits for it. */
    private File pickHead(MyInfoActivity info, String name) throws Exception {
        // The head row opens a choice dialog; its second button starts the picker checked below.
        click(info, R.id.rlInfoHead);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog2).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        // The picture goes under DCIM on external storage so that the Uri handed back is a plain
        // file Uri the screen can read.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64x64 bitmap compressed as JPEG at quality 90 gives a small real image whose
            // bytes the upload checks compare.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answering the pick makes the screen start the crop step, which is taken from the same
        // shadow queue next.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop answer carries no data, so the screen has to use the copy it made itself.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor("the new head picture", () -> !"".equals("" + DBAdapter.instance(app).getMemory(1001).fileKey));
        return picture;
    }

    @Test
    public void anAlbumPictureWithoutAnExtensionBecomesTheHeadPicture() throws Exception {
        // The album file is named without an extension; the upload must still serve back exactly
        // its bytes.
        File picture = pickHead(open(settings(), R.id.rlUserInfo, MyInfoActivity.class), "head");
        try (InputStream in = new URL(me().getMiniAvatarUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    private SNSP.ResponseStatus loginStatus(String name, String password) {
        // Sends a bare login request with an empty header and the serialized SNSPUser as content,
        // and returns only the response status, so a test can try passwords without changing the
        // app's session.
        return server.call(SNSP.Request.newBuilder().setUri("login").setHeader(SNSP.Header.newBuilder())
                .setContent(SNSP.SNSPUser.newBuilder().setLoginName(name).setPassword(password).build().toByteString())
                .build()).getStatus();
    }

    private void changePassword(ChangePwdActivity screen, String old, String now, String confirm) {
        // Each call overwrites all three fields before pressing the title-bar button, so calls in
        // a row do not depend on each other.
        type(screen, R.id.etOldPwd, old);
        type(screen, R.id.etNewPwd, now);
        type(screen, R.id.etComPwd, confirm);
        click(screen, R.id.btnTitleRight);
    }

    private static void waitForToast(String text) throws Exception {
        // The toast text appears only after a server answer, so the test polls for it instead of
        // reading it at once.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void afterAPasswordChangeTheOldPasswordFailsAndTheNewOneLogsIn() throws Exception {
        ChangePwdActivity screen = open(settings(), R.id.rlChangePwd, ChangePwdActivity.class);
        changePassword(screen, "123456", "654321", "654321");
        waitFor("the password changed", screen::isFinishing);
        assertEquals(app.getString(R.string.user_password_success), ShadowToast.getTextOfLatestToast());
        // The locally stored login record must hold the new password, besides the server accepting
        // it below.
        assertEquals("654321", DBAdapter.instance(app).getLoginUser(1001).pwd);
        assertEquals(SNSP.ResponseStatus.EXCEPTION, loginStatus("wanglaoshi", "123456"));
        assertEquals(SNSP.ResponseStatus.OK, loginStatus("wanglaoshi", "654321"));
    }

    @Test
    public void emptyFieldsAMismatchAWrongPasswordAndAnEndedSessionShowTheirMessages() throws Exception {
        ChangePwdActivity screen = open(settings(), R.id.rlChangePwd, ChangePwdActivity.class);
        changePassword(screen, "", "654321", "654321");
        // The local checks answer at once with the field's label joined to the empty-field
        // message, so these toasts are read right after the click without waiting.
        assertEquals(app.getString(R.string.old_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "", "654321");
        assertEquals(app.getString(R.string.new_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "654321", "");
        assertEquals(app.getString(R.string.com_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "654321", "654322");
        assertEquals(app.getString(R.string.no_equal_pwd), ShadowToast.getTextOfLatestToast());

        changePassword(screen, "111111", "654321", "654321");
        // A wrong old password is rejected only by the server, hence the wait for the toast.
        waitForToast(app.getString(R.string.current_pwd_error));
        // a login on another phone ended this session: the server answers KICKOFF
        otherSession("wanglaoshi", "123456", 1);
        changePassword(screen, "123456", "654321", "654321");
        waitForToast(app.getString(R.string.user_password_faild));
        // The refused change left the server password as it was, so the old one still logs in.
        assertEquals(SNSP.ResponseStatus.OK, loginStatus("wanglaoshi", "123456"));
    }

    /** Runs the ChatService MainActivity asked for, until it has subscribed (a trigger sent before is lost). */
    private void runChatService() throws Exception {
        // Builds the ChatService from the intent MainActivity queued, then creates and starts it
        // with flags 0 and start id 1.
        Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wait ends at the first ChatService log message starting with "4*".
        waitFor("the subscription", () -> ShadowLog.getLogsForTag("ChatService").stream().anyMatch(l -> l.msg.startsWith("4*")));
    }

    /** True once ChatService has finished that many syncs (stored, notified, acknowledged) and awaits triggers again. */
    private static boolean synced(int times) throws Exception {
        // messagePulling is a private static flag, read through reflection; getBoolean(null) works
        // because it is static.
        Field pulling = ChatService.class.getDeclaredField("messagePulling");
        pulling.setAccessible(true);
        // The finish count must equal times exactly. Log lines add up over the whole test, so
        // synced(2) needs one more finished sync than synced(1), and an extra sync makes the check
        // false.
        return !pulling.getBoolean(null) && ShadowLog.getLogsForTag("ChatService").stream()
                .filter(l -> l.msg.startsWith("MessageSyncChunkResponseListener-----finish")).count() == times;
    }

    @Test
    public void remindersSetHereAreWhatTheChatServiceFollows() throws Exception {
        MsgRemindActivity remind = open(settings(), R.id.rlMsgRemind, MsgRemindActivity.class);
        runChatService();
        String parent = otherSession("xiaoming", "123456", 2);
        sendText(parent, 1001, "一");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is checked only after the sync has finished, so it reflects the
        // reminder settings in force for that message.
        waitFor("the first notification", () -> synced(1) && shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID) != null);
        int both = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // With the default reminder settings the notification carries both the default sound and
        // the default vibration.
        assertEquals(both, shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID).defaults & both);
        // Cancelling here makes the null check after the second message prove that no new
        // notification was posted.
        ChatService.cancelNewMessageNotification(app);

        remind.findViewById(R.id.rbAll).performClick();
        remind.findViewById(R.id.rlVoice).findViewById(R.id.cb).performClick();
        sendText(parent, 1001, "二");
        waitFor("the second message", () -> synced(2));
        // After selecting rbAll and toggling the voice checkbox, a fully synced message leaves no
        // notification at all.
        assertNull(shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID));

        remind.findViewById(R.id.rbClose).performClick();
        sendText(parent, 1001, "三");
        waitFor("the notification", () -> shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID) != null);
        Notification n = shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID);
        // With rbClose selected, the notification keeps the vibration default but not the sound
        // default.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & both);
    }

    /** Whether the tab shows its count of unread messages or notices. */
    private boolean badge(int tab) {
        // Running the main looper first applies any badge updates that were posted but not yet
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getTabHost().getTabWidget().getChildAt(tab).findViewById(R.id.tvHintNum).getVisibility() == View.VISIBLE;
    }

    @Test
    public void clearingNoticesKeepsTheChatsAndClearingChatsEmptiesTheFiles() throws Exception {
        SettingActivity settings = settings();
        runChatService();
        DBAdapter db = DBAdapter.instance(app);
        sendText(otherSession("xiaoming", "123456", 2), 1001, "老师好");
        // The tab badge is driven by the unread count, so the test waits until exactly one unread
        // chat message is stored.
        waitFor("the chat", () -> synced(1) && db.getNewMessageAllCount(app) == 1);
        // A second teacher session sends account 1001 a message-type notice; the returned
        // SNSPNotice is reused below.
        SNSP.SNSPNotice notice = (SNSP.SNSPNotice) serverCall(otherSession("lilaoshi", "123456", 1), "notice-add",
                SNSP.SNSPNotice.newBuilder().addMemoryIds(1001).setMaterialType(SNSP.SNSPMaterialType.kMessage)
                        .setContent(ByteString.copyFromUtf8("明天开会")).build(), SNSP.SNSPNotice.getDefaultInstance());
        waitFor("the notice", () -> synced(2) && db.getReceiveNoticeList(app, Notice.INBOX).size() == 1);
        // stored as the notices list stores what "notices2" brings
        db.insertNotices(new ArrayList<>(Arrays.asList(Utils.convertToNotice(app, notice))));
        assertEquals(1, db.getNoticeCount(app, Notice.INBOX));
        // An empty file in FILE_DIR_ROOT stands for cached media; clearing notices must keep it,
        // and clearing chats must delete it.
        File cached = new File(SysConstants.FILE_DIR_ROOT, "f1_min");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Tab 0 shows the unread chat and tab 2 the notice before anything is cleared.
        assertTrue(badge(0) && badge(2));

        click(settings, R.id.rl_clear_notice);
        // The first dialog button confirms the clearing, and the toast is read right after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).performClick();
        assertEquals(app.getString(R.string.clear_notice_msg_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getNoticeCount(app, Notice.INBOX));
        assertEquals(0, db.getReceiveNoticeList(app, Notice.INBOX).size());
        assertEquals(1, db.getNewMessageAllCount(app));
        assertTrue(cached.exists());
        assertTrue(badge(0) && !badge(2));

        click(settings, R.id.rl_clear_msg);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).performClick();
        assertEquals(app.getString(R.string.clear_chat_msg_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getNewMessageAllCount(app));
        // The whole directory must be empty afterwards, not just the one file made above.
        assertEquals(0, new File(SysConstants.FILE_DIR_ROOT).list().length);
        assertFalse(badge(0));
    }

    private static int resId(Drawable d) {
        // Compares drawables by the resource id they were inflated from, so tests can check which
        // skin resource is in use.
        return shadowOf(d).getCreatedFromResId();
    }

    private static int colour(Activity a, int id) {
        // Casts the background to ColorDrawable, so a view whose background is not a plain colour
        // fails the test with a ClassCastException.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void aChosenSkinAndChatBackgroundAreWhatTheTabsAndTheChatScreenShow() throws Exception {
        ChangeSkinActivity skins = open(settings(), R.id.change_skin, ChangeSkinActivity.class);
        ChangeSkinSelectActivity select = open(skins, R.id.change_skin, ChangeSkinSelectActivity.class);
        GridView grid = (GridView) select.findViewById(R.id.grid_view);
        // Position 2 is the third skin, and the checks below expect resources ending in 3:
        // skin_text3, tab_bg3 and tab_msg_selector_bg3.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        int skin = app.getColor(R.color.skin_text3);
        assertEquals(skin, colour(select, R.id.rlTitle));
        ChangeBagActivity backgrounds = open(skins, R.id.change_bg, ChangeBagActivity.class);
        grid = (GridView) backgrounds.findViewById(R.id.grid_view);
        // Position 3 is the fourth background, and the chat screen is expected to show
        // ic_talk_bg4.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        // The selection mark is updated by posted work, so the looper is run before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.ivSelect).getVisibility());

        // A newly built MainActivity has to take the skin from the saved choice, not from the
        // screens still open.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        CTabWidget bar = main.getTabHost().getTabWidget();
        assertEquals(R.drawable.tab_bg3, resId(bar.getBackground()));
        assertEquals(R.drawable.tab_msg_selector_bg3, resId(((ImageView) bar.getChildAt(0).findViewById(R.id.icon)).getDrawable()));
        assertEquals(skin, ((TextView) bar.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());

        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        // Registers the created service's binder, so that when ChatActivity binds to ChatService
        // it gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(null));
        ChatActivity.invoke(main, SNSP.SNSPMemory.newBuilder().setMemoryId(3001).setName("小明").build());
        ChatActivity chat = start(ChatActivity.class, nextStarted(main));
        assertEquals(skin, colour(chat, R.id.rlTitle));
        assertEquals(R.drawable.ic_talk_bg4, resId(chat.findViewById(R.id.all_view).getBackground()));
        // The chat's bottom bar uses the same skin drawable as the tab bar.
        assertEquals(R.drawable.tab_bg3, resId(chat.findViewById(R.id.rlBottom).getBackground()));
    }

    @Test
    public void theBackgroundScreenRunByItsIntentAnswersWithTheAlbumPicture() throws Exception {
        // Started by a plain intent, without the settings screens in front of it.
        ChangeBgActivity screen = start(ChangeBgActivity.class, new Intent(app, ChangeBgActivity.class));
        click(screen, R.id.rlAlbum);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file is never written; only its path travels through the Uri and back in the result.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/bg.jpg");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(screen.isFinishing());
        // The screen finishes with result code 107 and puts the picked file's path in the "photo"
        // extra.
        assertEquals(107, shadowOf(screen).getResultCode());
        assertEquals(picture.getPath(), shadowOf(screen).getResultIntent().getStringExtra("photo"));
    }
}
