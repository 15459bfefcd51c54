/*
 * Drives the app's login flows end to end under Robolectric against the test server held by the
 * base class. Each test logs in through the login screen, then starts every next activity by hand
 * from the Intent the previous one recorded, using start and nextStarted, because nothing launches
 * on its own here. The tests check the stored session through PreManager and DBAdapter. Second
 * sessions opened with otherSession stand for other phones of the same or a related account, while
 * server.close or a newer login change what the server answers.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.GridView;

import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.ui.NoticeMsgTabActivity;
import com.bratalix.mobile.ui.NoticeParentMsgActivity;
import com.bratalix.mobile.ui.SelectStatusActivity;
import com.bratalix.mobile.ui.SettingActivity;
import com.bratalix.mobile.util.PreManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J1 to J6: launch, login, relative login, auto-login, logout, kick-off. */
public class LoginTest extends AppTestBase {

    /**
     * Asserts that the login led to the tab host rather than the relative's status picker, then
     * starts the tab host from that same Intent so its extras carry over; tests that expect the
     * picker call login directly.
     */
    private MainActivity loginToTabs(String name, String password) throws Exception {
        Intent main = login(name, password);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return start(MainActivity.class, main);
    }

    /**
     * Takes the service Intent the login queued with the application shadow and runs create and
     * onStartCommand by hand with flags 0 and start id 1, since Robolectric starts no service on
     * its own.
     */
    private void startChatService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void teacherLogsInToTheFourTabs() throws Exception {
        MainActivity tabs = loginToTabs("wanglaoshi", "123456");
        // The teacher account is stored under memory id 1001, the same id the parent's message is
        // addressed to below.
        assertEquals(1001, PreManager.instance(app).getCurrentMemoryId());
        assertEquals(4, tabs.getTabHost().getTabWidget().getChildCount());
        // Child 2 is the third tab; for a teacher, its activity under tag tab_child_marking is the
        // notice tab list, which the relative test contrasts with the parent variant.
        tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
        assertTrue(tabs.getLocalActivityManager().getActivity("tab_child_marking") instanceof NoticeMsgTabActivity);

        // ChatService subscribes with the login reply's MQTT settings: a message sent to the teacher arrives
        startChatService();
        // A second session for the parent account, opened outside the app, whose text to id 1001
        // must travel through the server to the subscribed service.
        String parent = otherSession("xiaoming", "123456", 2);
        sendText(parent, 1001, "老师好");
        // Delivery is asynchronous, so the test polls until the unread count in the local database
        // rises above zero.
        waitFor("the parent's message", () -> DBAdapter.instance(app).getNewMessageAllCount(app) > 0);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirMessages() throws Exception {
        // A null Intent stands for a plain launch of the login screen with nothing passed in.
        LoginActivity login = start(LoginActivity.class, null);
        // With both fields empty, the name is checked first, so the toast names the missing name
        // and not the password.
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.name_null), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etLoginUserID, "wanglaoshi");
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.pwd_null), ShadowToast.getTextOfLatestToast());

        type(login, R.id.etLoginPasswd, "wrong");
        click(login, R.id.btnLogin);
        final String expected = app.getString(R.string.login_failed_no_name_or_pwd);
        // The failure answer arrives off the main thread, so the toast is polled for rather than
        // read at once.
        waitFor("the wrong-password toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A failed login stays on the form: no activity may have been started.
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void storedSessionResumesThroughSplashOrFallsBackToLogin() throws Exception {
        // The first login stores the session that the next launch resumes.
        loginToTabs("wanglaoshi", "123456");
        LoginActivity launcher = start(LoginActivity.class, null);
        // With a stored session, the launcher forwards to the splash screen instead of showing the
        // form.
        Intent splash = nextStarted(launcher);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                nextStarted(start(SplashActivity.class, splash)).getComponent().getClassName());

        // the server can't be reached: the session ends and the login form comes back filled in
        server.close();
        // The same splash Intent is replayed with no server reachable, so the session check fails
        // and the splash sends the user back to login.
        Intent back = nextStarted(start(SplashActivity.class, splash));
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The failed check clears the login flag, so a later launch shows the form rather than the
        // splash.
        assertFalse(PreManager.instance(app).isLogin());
        LoginActivity form = start(LoginActivity.class, back);
        // The form opened from the splash's Intent keeps the user ID, so only the password must be
        // typed again.
        assertEquals("wanglaoshi", ((EditText) form.findViewById(R.id.etLoginUserID)).getText().toString());
    }

    @Test
    public void relativeLogsInToTheChildAccount() throws Exception {
        // A parent account is sent to the status picker first instead of the tabs.
        Intent select = login("xiaoming", "123456");
        assertEquals(SelectStatusActivity.class.getName(), select.getComponent().getClassName());
        SelectStatusActivity status = start(SelectStatusActivity.class, select);
        // Finishing before any relation is picked is refused with a toast.
        click(status, R.id.btnFinish);
        assertEquals(app.getString(R.string.select_relationship), ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) status.findViewById(R.id.gvStatus);
        grid.performItemClick(grid.getChildAt(1), 1, 1); // 妈妈, relative type 3
        click(status, R.id.btnFinish);
        Intent main = nextStarted(status);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The picked relation decides the current memory id the session stores, expected to be
        // 3003 here.
        assertEquals(3003, PreManager.instance(app).getCurrentMemoryId());
        MainActivity tabs = start(MainActivity.class, main);
        tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
        // The same third tab now holds the parent notice activity, the counterpart of the
        // teacher's list.
        assertTrue(tabs.getLocalActivityManager().getActivity("tab_child_marking") instanceof NoticeParentMsgActivity);
    }

    @Test
    public void autoLoginAfterAnUpdateThatLostTheMqttSettings() throws Exception {
        loginToTabs("wanglaoshi", "123456");
        // The auth key of the first login, compared below to show that a fresh login took place.
        String before = PreManager.instance(app).getAuthKey();
        LoginUser user = DBAdapter.instance(app).getLoginUser(1001);
        // Clearing subChannel and saving the row again stands for a stored user that lacks its
        // MQTT subscription channel.
        user.subChannel = null;
        DBAdapter.instance(app).insertLoginUser(user);

        // The launcher goes straight to the tabs instead of the splash, and gets there by logging
        // in again, which the changed auth key proves.
        Intent main = nextStarted(start(LoginActivity.class, null));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotEquals(before, PreManager.instance(app).getAuthKey());
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() throws Exception {
        MainActivity tabs = loginToTabs("wanglaoshi", "123456");
        String session = PreManager.instance(app).getAuthKey();
        // Child 3 is the settings tab, whose activity is fetched by tag tab_setting from the local
        // activity manager.
        tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
        SettingActivity settings = (SettingActivity) tabs.getLocalActivityManager().getActivity("tab_setting");
        click(settings, R.id.btnExit);
        // btn_dialog1 of the latest dialog confirms the exit.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).performClick();

        Intent login = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The tab host finishes along with the jump to the login screen.
        assertTrue(tabs.isFinishing());
        assertFalse(PreManager.instance(app).isLogin());
        // the server ended that session
        assertEquals(com.bratalix.mobile.snsp.protocol.SNSP.ResponseStatus.KICKOFF, server.call(
                com.bratalix.mobile.snsp.protocol.SNSP.Request.newBuilder().setUri("keep-alive").setHeader(
                        com.bratalix.mobile.snsp.protocol.SNSP.Header.newBuilder().setAuthKey(session)).build()).getStatus());
    }

    /** The app's process starts anew: its preference files are opened again. */
    private static void newProcess() throws Exception {
        // Clearing ContextImpl's static sSharedPrefsCache by reflection drops every cached
        // SharedPreferences, so the next lookup reads the files from disk.
        setStatic(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
    }

    @Test
    public void onACurrentTargetTheLoginTheSplashAndTheLogoutRun() throws Exception {
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // refuses world-writable preferences
        // With target N the framework throws SecurityException for world-readable or
        // world-writable preference modes, so the login, splash and logout below must each open
        // their preferences in a mode that target accepts.
        loginToTabs("wanglaoshi", "123456");
        // The launcher and splash below now reread from disk the preferences the login wrote.
        newProcess();
        Intent splash = nextStarted(start(LoginActivity.class, null));
        MainActivity tabs = start(MainActivity.class, nextStarted(start(SplashActivity.class, splash)));
        newProcess(); // the system brings the tabs back in a new process
        tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
        SettingActivity settings = (SettingActivity) tabs.getLocalActivityManager().getActivity("tab_setting");
        click(settings, R.id.btnExit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).performClick();
        // Reaching the login screen shows that logout worked with the preferences reloaded in the
        // middle of the session.
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void aNewerLoginElsewhereKicksThisOneOff() throws Exception {
        MainActivity tabs = loginToTabs("wanglaoshi", "123456");
        // A second login of the same account makes the server treat this one as replaced.
        otherSession("wanglaoshi", "123456", 1);
        startChatService(); // its keep-alive now answers KICKOFF

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2001 is the id under which the app posts its logout notice; the service posts it after
        // its keep-alive is refused, so the test polls for it.
        waitFor("the logout notification", () -> shadowOf(nm).getNotification(2001) != null);
        assertFalse(PreManager.instance(app).isLogin());
        waitFor("the tabs to close", tabs::isFinishing);

        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals(app.getString(R.string.logout_title), shadowOf(n).getContentTitle().toString());
        // The notification's PendingIntent is never sent; its saved Intent starts the login screen
        // directly.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        LoginActivity login = start(LoginActivity.class, open);
        // Opened from that Intent, the login screen toasts the logout message and starts nothing
        // further.
        assertEquals(app.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    /** A build without config.conf dials the default server instead of failing to load its settings. */
    @Test
    public void withoutTheConfigFileTheServerSettingsAreTheDefaults() throws Exception {
        // Points at the compiled main classes on disk, so BratalixConfig can be loaded again,
        // separate from the test's own copy.
        URL classes = new File("target/classes/").toURI().toURL();
        // Parenting on the platform loader keeps the test class path out, so BratalixConfig and
        // its static setup come only from this loader, which hides config.conf and nothing else.
        ClassLoader noConfig = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL getResource(String name) {
                return name.equals("config.conf") ? null : super.getResource(name);
            }
        };
        // Passing true for initialize runs the static initializer now, under the loader that lacks
        // config.conf.
        Class<?> config = Class.forName(BratalixConfig.class.getName(), true, noConfig);
        // getPort is static, so it is invoked with a null receiver; the default it must fall back
        // to is 8080.
        assertEquals(8080, config.getMethod("getPort").invoke(null));
    }
}
