/*
 * Drives the singleton TeamAction against the server started from TestServers.properties(), with
 * the app's NIMClient logged in as amy while Wire acts as bob and carol, then checks what those
 * other accounts see. Each TeamAction call takes a Result, which records the first outcome so the
 * test can block on Result.await before asserting. The team test must run in order: amy's login,
 * then the saved user name, then team creation, because later checks look for that name and team
 * id on the server side. A separate test checks Msg.isCMD on plain strings and needs no server.
 */
package com.misavel.mobile_meeting.nim.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.nim.Msg.Msg;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.team.TeamInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** TeamAction's calls that no screen makes, and Msg.isCMD. */
@RunWith(RobolectricTestRunner.class)
public class TeamActionTest {
    private StandInServer server;

    @After
    public void tearDown() {
        // Only a test that started a server needs the logout and stop; the amy login is ended
        // before the server goes away.
        if (server != null) {
            NIMClient.getService(AuthService.class).logout();
            server.stop();
        }
    }

    /** Collects one callback's outcome: the value, or "failed CODE" / the exception. */
    private static final class Result<T> implements Callback<T> {
        /**
         * Stays null while the call is pending, so await can tell "no answer yet" apart from any
         * real outcome.
         */
        Object got;

        @Override
        public void onSuccess(T t) {
            // A Void success delivers null, which would look like "still pending" to await, so it
            // is stored as "ok" instead.
            got = t == null ? "ok" : t;
        }

        @Override
        public void onFailed(int code) {
            // A failure code of 804, for example, is stored as "failed 804", the exact text the
            // repeated quit asserts.
            got = "failed " + code;
        }

        @Override
        public void onException(Throwable e) {
            got = e;
        }

        Object await() throws InterruptedException {
            // Hands Wire.await the condition that one of the three callbacks has set got.
            Wire.await(() -> got != null);
            return got;
        }
    }

    @Test
    public void createRenameQuitAndIsMyTeam() throws Exception {
        server = StandInServer.start(TestServers.properties());
        Wire wire = new Wire(TestServers.properties());
        String bob = wire.login("bob", wire.create("bob"));
        String carol = wire.login("carol", wire.create("carol"));
        String token = wire.create("amy");
        // An array lets the anonymous callback write the login code; 0 means no result yet, so the
        // wait ends on any reply code.
        int[] code = {0};
        NIMClient.getService(AuthService.class).login(new LoginInfo("amy", token)).setCallback(new RequestCallbackWrapper<LoginInfo>() {
            @Override
            public void onResult(int c, LoginInfo result, Throwable exception) {
                code[0] = c;
            }
        });
        Wire.await(() -> code[0] != 0);
        // This saved name is what the later member-list check looks for from bob's side.
        PreferencesUtil.getInstance().saveUserName("艾米");
        TeamAction teams = TeamAction.getInstance();

        Result<CreateTeamResult> created = new Result<>();
        // "nobody" was never created, so only bob gets in and "nobody" comes back as a failed
        // invite.
        teams.createTeam("amyroom", List.of("bob", "nobody"), created);
        TeamInfo team = (TeamInfo) ((CreateTeamResult) created.await()).getTeam();
        // getTeamType returns a string here, so the enum's numeric value is compared as its string
        // form.
        assertEquals(String.valueOf(TeamTypeEnum.Advanced.getValue()), team.getTeamType());
        assertEquals(TeamInviteModeEnum.All.getValue(), team.getInviteMode());
        assertEquals(List.of("nobody"), ((CreateTeamResult) created.got).getFailedInviteAccounts());
        String tid = team.getId();
        // Polls bob's view of the members until amy's saved name shows up; the checked exception
        // from wire.im is rethrown unchecked because the condition lambda cannot throw it.
        Wire.await(() -> {
            try {
                return wire.im("team.members", bob, "{\"tid\":\"" + tid + "\"}").toJSONString().contains("艾米");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Carol joins through Wire with code 200; amy's isMyTeam must still report the team
        // afterwards.
        assertEquals(200, wire.im("team.join", carol, "{\"tid\":\"" + tid + "\"}").getIntValue("code"));
        assertTrue(teams.isMyTeam(tid));

        Result<Void> renamed = new Result<>();
        teams.updateName(tid, "新名字", renamed);
        assertEquals("ok", renamed.await());
        // Searching as bob, not amy, shows the rename reached the server and not only amy's local
        // state.
        JSONObject found = wire.im("team.search", bob, "{\"tid\":\"" + tid + "\"}");
        assertEquals("新名字", found.getJSONObject("data").getJSONObject("team").getJSONObject("tinfo").getString("3"));

        // Bob creates a second team with amy as a member, so amy learns of it only from the server
        // and the test must wait for isMyTeam to turn true.
        String other = wire.room(bob, "b", "\"amy\"");
        Wire.await(() -> teams.isMyTeam(other));
        Result<Void> quit = new Result<>();
        teams.quitTeam2(other, quit);
        assertEquals("ok", quit.await());
        assertFalse(teams.isMyTeam(other));
        Result<Void> again = new Result<>();
        // Quitting a team amy has already left is reported through onFailed with code 804.
        teams.quitTeam2(other, again);
        assertEquals("failed 804", again.await());
    }

    @Test
    public void isCmdTellsCommandsFromOtherText() {
        // A JSON text with a cmd_msg key counts as a command; JSON without it, plain text and null
        // all do not.
        Msg msg = Msg.getInstance();
        assertTrue(msg.isCMD("{\"cmd_msg\":\"msg_hang_up\"}"));
        assertFalse(msg.isCMD("{\"id\":3}"));
        assertFalse(msg.isCMD("hello"));
        assertFalse(msg.isCMD(null));
    }
}
