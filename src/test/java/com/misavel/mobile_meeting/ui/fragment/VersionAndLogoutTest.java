/*
 * Checks the Mine tab's version row and logging off. setUp starts the server, logs erin in through
 * LoginTest's helpers and opens Mine. The version test changes the installed package's versionName
 * through Robolectric's package manager shadow while the screen is running.
 */
package com.misavel.mobile_meeting.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.ui.login.LoginTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.TestServers;

/** On the Mine tab, the version row and logging out. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndLogoutTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        LoginTest.toLogin(phone);
        LoginTest.logIn(phone, "erin");
        phone.run("click rb_mine");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionRowTellsUpToDateElseOffersUpdate() {
        // The row shows the package's versionName.
        assertTrue(phone.run("screen").contains("tv_version  TextView  shown  \"1.0\""));
        phone.run("click mine_version_right_frame");
        // With nothing newer, tapping the row shows the up-to-date toast.
        assertTrue(phone.run("screen").contains("toastTextView_version_check  ToastTextView  shown  \"已是最新版本\""));

        // the package is updated underneath the running screen
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        phone.run("click mine_version_right_frame");
        // After the change, the same tap shows the update dialog instead.
        assertTrue(phone.run("screen").contains("发现新版本，是否更新？"));
        phone.run("click dialog_my_positive");
        // Confirming refreshes the row with the new versionName.
        assertTrue(phone.run("screen").contains("tv_version  TextView  shown  \"1.1\""));
    }

    @Test
    public void logOffClosesTheSession() {
        // Logging off ends the session on the server as well as leaving Home for Login.
        assertTrue(server.im.isOnline("erin"));
        String s = phone.run("click log_off");
        assertTrue(s, s.contains("opened LoginActivity") && s.contains("closed HomeActivity"));
        assertFalse(server.im.isOnline("erin"));
    }
}
