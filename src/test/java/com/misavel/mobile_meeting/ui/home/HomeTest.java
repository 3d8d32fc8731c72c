/*
 * Covers the Home screen for bob after setUp logs him in through LoginTest's helpers. The tab
 * buttons and the pager must stay in step, two backs in quick succession must close the app, and a
 * second login of the same account from the server side must log the phone out.
 */
package com.misavel.mobile_meeting.ui.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.ui.login.LoginTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** The tabs, leaving by back, and being logged in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        LoginTest.toLogin(phone);
        assertTrue(LoginTest.logIn(phone, "bob").contains("opened HomeActivity"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabsFollowButtonsAndSwipesAndBackTwiceExits() {
        phone.run("click rb_mine");
        // rb_mine selects the fourth of four pages.
        assertTrue(phone.run("screen").contains("page 3 of 4"));
        phone.run("page home_view_page 1");
        assertTrue(phone.run("screen").contains("rb_recent_room  RadioButton  shown  checked"));

        phone.run("back");
        assertTrue(phone.run("screen").contains("toast: 再按一次退出程序"));
        // Waiting 2.1 s lets the first back expire. The next back therefore closes nothing, but
        // the one right after it closes the app.
        phone.run("wait 2.1");
        assertFalse(phone.run("back").contains("closed"));
        assertTrue(phone.run("back").contains("the app is closed"));
    }

    @Test
    public void loginElsewhereLogsOut() throws Exception {
        Wire wire = new Wire(TestServers.properties());
        // Fetches a fresh token for bob and logs a second session in with it.
        wire.login("bob", wire.nim("refreshToken.action", "bob").getJSONObject("info").getString("token"));
        String s = phone.run("wait 2") + phone.run("screen");
        // The app shows its other-login dialog, and confirming it returns to Login.
        assertTrue(s, s.contains("您的账号在其他地方登录"));
        assertTrue(phone.run("click dialog_my_positive").contains("opened LoginActivity"));
    }
}
