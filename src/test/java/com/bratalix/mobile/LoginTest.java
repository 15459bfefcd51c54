package com.bratalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.ui.NoticeMsgTabActivity;
import com.bratalix.mobile.util.PreManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs J1 to J6: launch, login, relative login, auto-login, logout, kick-off. */
public class LoginTest extends AppTestBase {

    @Test
    public void teacherLogsInToTheFourTabs() throws Exception {
        Intent main = login("wanglaoshi", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1001, PreManager.instance(app).getCurrentMemoryId());

        MainActivity tabs = start(MainActivity.class, main);
        assertEquals(4, tabs.getTabHost().getTabWidget().getChildCount());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirMessages() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.name_null), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etLoginUserID, "wanglaoshi");
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.pwd_null), ShadowToast.getTextOfLatestToast());

        type(login, R.id.etLoginPasswd, "wrong");
        click(login, R.id.btnLogin);
        final String expected = app.getString(R.string.login_failed_no_name_or_pwd);
        waitFor("the wrong-password toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }
}
