package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChangePwdActivity;
import com.bratalix.mobile.ui.DefaultHeadActivity;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.ui.MsgRemindActivity;
import com.bratalix.mobile.ui.MyInfoActivity;
import com.bratalix.mobile.ui.SettingActivity;
import com.bratalix.mobile.ui.SignatureActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J24 to J27 and J29: my info, password, reminders, clearing, skins and chat backgrounds. */
public class SettingsTest extends AppTestBase {

    private MainActivity tabs;

    /** The settings tab of the teacher's main screen. */
    private SettingActivity settings() throws Exception {
        tabs = start(MainActivity.class, login("wanglaoshi", "123456"));
        tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
        return (SettingActivity) tabs.getLocalActivityManager().getActivity("tab_setting");
    }

    /** Clicks the row and opens the screen it starts. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) throws Exception {
        click(from, row);
        Intent it = nextStarted(from);
        assertEquals(type.getName(), it.getComponent().getClassName());
        return start(type, it);
    }

    /** What a tap on the head picture of the own profile opens. */
    private Intent headOfProfile() throws Exception {
        UserInfoActivity user = start(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)
                .putExtra("come_from", UserInfoActivity.CONTACT_LIST_ACTIVITY).putExtra("memory", me()));
        waitFor("the profile", () -> ((TextView) user.findViewById(R.id.tvUser)).length() > 0);
        click(user, R.id.ivHead);
        return nextStarted(user);
    }

    private SNSP.SNSPMemory me() {
        return (SNSP.SNSPMemory) serverCall(PreManager.instance(app).getAuthKey(), "memory",
                SNSP.SNSPMemory.newBuilder().setMemoryId(1001).build(), SNSP.SNSPMemory.getDefaultInstance());
    }

    @Test
    public void aNewSignatureAndHeadPictureComeBackInMemory() throws Exception {
        MyInfoActivity info = open(settings(), R.id.rlUserInfo, MyInfoActivity.class);
        SignatureActivity signature = open(info, R.id.rlInfoSignature, SignatureActivity.class);
        type(signature, R.id.etSignatrue, "每天进步一点");
        click(signature, R.id.btnTitleRight);
        waitFor("the signature saved", signature::isFinishing);
        assertEquals(app.getString(R.string.user_signature_sccess), ShadowToast.getTextOfLatestToast());
        assertEquals("每天进步一点", me().getSignature());

        // without a head picture the own profile shows the default head large
        Intent head = headOfProfile();
        assertEquals(DefaultHeadActivity.class.getName(), head.getComponent().getClassName());
        DefaultHeadActivity big = start(DefaultHeadActivity.class, head);
        assertEquals(Utils.getDefaultHead(app, me().getSex().getNumber()),
                shadowOf(((ImageView) big.findViewById(R.id.wivPhoto)).getDrawable()).getCreatedFromResId());

        // a new one from the album: the crop program writes back into the copy the screen made
        click(info, R.id.rlInfoHead);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog2).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/head.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitFor("the new head picture", () -> !"".equals("" + DBAdapter.instance(app).getMemory(1001).fileKey));
        SNSP.SNSPMemory me = me();
        assertEquals(DBAdapter.instance(app).getMemory(1001).fileKey, me.getAvatarFileKey());
        try (InputStream in = new URL(me.getMiniAvatarUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        assertEquals(me.getAvatarFileKey(), headOfProfile().getStringExtra("key"));
    }

    private SNSP.ResponseStatus loginStatus(String name, String password) {
        return server.call(SNSP.Request.newBuilder().setUri("login").setHeader(SNSP.Header.newBuilder())
                .setContent(SNSP.SNSPUser.newBuilder().setLoginName(name).setPassword(password).build().toByteString())
                .build()).getStatus();
    }

    private void changePassword(ChangePwdActivity screen, String old, String now, String confirm) {
        type(screen, R.id.etOldPwd, old);
        type(screen, R.id.etNewPwd, now);
        type(screen, R.id.etComPwd, confirm);
        click(screen, R.id.btnTitleRight);
    }

    private static void waitForToast(String text) throws Exception {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void afterAPasswordChangeTheOldPasswordFailsAndTheNewOneLogsIn() throws Exception {
        ChangePwdActivity screen = open(settings(), R.id.rlChangePwd, ChangePwdActivity.class);
        changePassword(screen, "123456", "654321", "654321");
        waitFor("the password changed", screen::isFinishing);
        assertEquals(app.getString(R.string.user_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals("654321", DBAdapter.instance(app).getLoginUser(1001).pwd);
        assertEquals(SNSP.ResponseStatus.EXCEPTION, loginStatus("wanglaoshi", "123456"));
        assertEquals(SNSP.ResponseStatus.OK, loginStatus("wanglaoshi", "654321"));
    }

    @Test
    public void emptyFieldsAMismatchAWrongPasswordAndAnEndedSessionShowTheirMessages() throws Exception {
        ChangePwdActivity screen = open(settings(), R.id.rlChangePwd, ChangePwdActivity.class);
        changePassword(screen, "", "654321", "654321");
        assertEquals(app.getString(R.string.old_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "", "654321");
        assertEquals(app.getString(R.string.new_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "654321", "");
        assertEquals(app.getString(R.string.com_pwd) + app.getString(R.string.null_pwd), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "123456", "654321", "654322");
        assertEquals(app.getString(R.string.no_equal_pwd), ShadowToast.getTextOfLatestToast());

        changePassword(screen, "111111", "654321", "654321");
        waitForToast(app.getString(R.string.current_pwd_error));
        // a login on another phone ended this session: the server answers KICKOFF
        otherSession("wanglaoshi", "123456", 1);
        changePassword(screen, "123456", "654321", "654321");
        waitForToast(app.getString(R.string.user_password_faild));
        assertEquals(SNSP.ResponseStatus.OK, loginStatus("wanglaoshi", "123456"));
    }

    /** True once the server holds nothing more for this phone: its last sync was handled and acknowledged. */
    private boolean synced() {
        return ((SNSP.SNSPMessages) serverCall(PreManager.instance(app).getAuthKey(), "sync-messages-by-conversation-ids",
                SNSP.SNSPString.getDefaultInstance(), SNSP.SNSPMessages.getDefaultInstance())).getMessagesCount() == 0;
    }

    @Test
    public void remindersSetHereAreWhatTheChatServiceFollows() throws Exception {
        MsgRemindActivity remind = open(settings(), R.id.rlMsgRemind, MsgRemindActivity.class);
        Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String parent = otherSession("xiaoming", "123456", 2);
        long room = sendText(parent, 1001, "一");
        waitFor("the first message and its room", () -> synced() && DBAdapter.instance(app).checkRoom(room));

        remind.findViewById(R.id.rbAll).performClick();
        remind.findViewById(R.id.rlVoice).findViewById(R.id.cb).performClick();
        sendText(parent, 1001, "二");
        waitFor("the second message", this::synced);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID));

        remind.findViewById(R.id.rbClose).performClick();
        sendText(parent, 1001, "三");
        waitFor("the notification", () -> shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID) != null);
        Notification n = shadowOf(nm).getNotification(ChatService.NEW_MESSAGE_NOTICE_ID);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
    }
}
