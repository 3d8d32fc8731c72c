/*
 * Covers the login screen with no stored token, a valid one, a stale one, and a failing create
 * answer. setUp only starts the server. Each test first runs toLogin, then logs in and checks the
 * app, the server's online state and the stored preferences. toLogin and logIn are public so other
 * tests reach a logged-in Home the same way.
 */
package com.misavel.mobile_meeting.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Logging in with a stored, a stale or no token. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();
    /**
     * The stored account and token written here before toLogin are what the login screen shows and
     * uses; the assertions read the results back through it.
     */
    private final PreferencesUtil prefs = PreferencesUtil.getInstance();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A later launch of the app up to the login screen. */
    public static void toLogin(Launcher phone) {
        // Marking this as a later launch skips the guide, so only the permission prompt stands
        // before the login screen.
        PreferencesUtil.getInstance().putSharedPreference("isFistLauncher", false);
        phone.start();
        phone.run("allow");
        // Within 2 s of allowing, the splash must hand over to Login.
        assertTrue(phone.run("wait 2").contains("opened LoginActivity"));
    }

    /** Logs account in from the login screen; what the app did. */
    public static String logIn(Launcher phone, String account) {
        phone.run("type et_login_input " + account);
        phone.run("click btn_login");
        // Returns the output of the wait, which holds the activities opened during login.
        return phone.run("wait 3");
    }

    @Test
    public void newAccountIsCreatedAndLogsIn() {
        toLogin(phone);
        phone.run("click btn_login");
        // An empty account is refused with a toast.
        assertTrue(phone.run("screen").contains("toastTextView_login  ToastTextView  shown  \"账号不能为空\""));
        assertTrue(logIn(phone, "alice").contains("opened HomeActivity"));
        // The new account is online on the server, and both the user name and team_nick are saved
        // as the account.
        assertTrue(server.im.isOnline("alice"));
        assertEquals("alice", prefs.getUserName());
        assertEquals("alice", prefs.getSharedPreference("team_nick", ""));
    }

    @Test
    public void otherCreateAnswerIsTold() throws Exception {
        // Restarts the server with the nim rewrite property set. It also starts a local HTTP
        // server that answers every path with a JSON body carrying code 403.
        server.stop();
        Properties p = TestServers.properties();
        p.setProperty("rewrite.nim.to", "http://127.0.0.1:18499");
        server = StandInServer.start(p);
        HttpServer nim = HttpServer.create(new InetSocketAddress("127.0.0.1", 18481), 0);
        nim.createContext("/", ex -> {
            byte[] body = "{\"code\":403,\"desc\":\"forbidden\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        nim.start();
        try {
            toLogin(phone);
            phone.run("type et_login_input erin");
            phone.run("click btn_login");
            String s = phone.look("wait 0.5");
            assertTrue(s, s.contains("toastTextView_login  ToastTextView  shown  \"登陆失败\""));
        } finally {
            // Stopping the extra server in finally frees its port even when the assertion fails.
            nim.stop(0);
        }
    }

    @Test
    public void goodStoredTokenIsUsed() throws Exception {
        // Creates carol on the server and stores her account and real token, as an earlier login
        // would have.
        String token = new Wire(TestServers.properties()).create("carol");
        prefs.saveUserAccount("carol");
        prefs.saveUserToken(token);
        toLogin(phone);
        // The login field is filled in from the stored account.
        assertTrue(phone.run("screen").contains("et_login_input  EditText  shown  \"carol\""));
        phone.run("click btn_login");
        assertTrue(phone.run("wait 3").contains("opened HomeActivity"));
        // The stored token is kept, not replaced.
        assertEquals(token, prefs.getUserToken());
    }

    @Test
    public void staleTokenIsRefreshedAndNameSaved() throws Exception {
        Wire wire = new Wire(TestServers.properties());
        // dave is given a display name on the server while the phone holds only the token "stale".
        String session = wire.login("dave", wire.create("dave"));
        wire.im("user.update", session, "{\"name\":\"大卫\"}");
        prefs.saveUserAccount("dave");
        prefs.saveUserToken("stale");
        toLogin(phone);
        phone.run("click btn_login");
        assertTrue(phone.run("wait 3").contains("opened HomeActivity"));
        // Login succeeds by replacing the stale token, and the server's name is saved as both the
        // user name and team_nick.
        assertNotEquals("stale", prefs.getUserToken());
        assertEquals("大卫", prefs.getUserName());
        assertEquals("大卫", prefs.getSharedPreference("team_nick", ""));
    }
}
