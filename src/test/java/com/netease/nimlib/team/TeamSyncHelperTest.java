/*
 * Checks that team data reaches the SDK's local store and its observers by two paths. The first
 * test logs a member in to the server and drives the owner and a third account over the wire,
 * waiting on queryTeamBlock and the observer lists after creation, join, rename, quit and
 * dismissal. The second opens the member's database directly and calls TeamSyncHelper's apply and
 * save methods, reading TeamCache and the update observers. Observers are registered before each
 * change so their lists collect every notification.
 */
package com.netease.nimlib.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.protocol.packet.property.PropertyMap;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Server team changes and member mute reach the local store (queryTeamBlock) and the observers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TeamSyncHelperTest {
    /**
     * Only the first test starts a server, hence the null check in tearDown.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        NIMClient.getService(AuthService.class).logout();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void teamCreatedChangedAndRemovedOnTheServer() throws Exception {
        NIMClient.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start(TestServers.properties());
        Wire wire = new Wire(TestServers.properties());
        // The member's token is made on the wire, but the member logs in through the SDK; the
        // owner and third act only through wire sessions.
        String token = wire.create("member");
        String owner = wire.login("owner", wire.create("owner"));
        List<Team> removed = new ArrayList<>();
        List<TeamMember> left = new ArrayList<>();
        NIMClient.getService(TeamServiceObserver.class).observeTeamRemove((Observer<Team>) removed::add, true);
        NIMClient.getService(TeamServiceObserver.class).observeMemberRemove((Observer<List<TeamMember>>) left::addAll, true);
        // An array lets the callback write the result code, which Wire.await polls until it is
        // 200.
        int[] code = {0};
        NIMClient.getService(AuthService.class).login(new LoginInfo("member", token))
                .setCallback(new RequestCallbackWrapper<LoginInfo>() {
                    @Override
                    public void onResult(int c, LoginInfo result, Throwable exception) {
                        code[0] = c;
                    }
                });
        Wire.await(() -> code[0] == 200);
        TeamService teams = NIMClient.getService(TeamService.class);

        // The owner creates the team with member and third listed; the SDK must then store it with
        // its name and creator.
        String tid = wire.room(owner, "周会", "\"member\",\"third\"");
        Wire.await(() -> teams.queryTeamBlock(tid) != null);
        assertEquals("周会", teams.queryTeamBlock(tid).getName());
        assertEquals("owner", teams.queryTeamBlock(tid).getCreator());
        assertTrue(teams.queryTeamBlock(tid).isMyTeam());
        assertEquals("member", TeamCache.getMember(tid, "member").getAccount());

        String third = wire.login("third", wire.create("third"));
        wire.im("team.join", third, "{\"tid\":\"" + tid + "\"}");
        wire.im("team.rename", owner, "{\"tid\":\"" + tid + "\",\"name\":\"例会\"}");
        // The rename is sent after third joins, so once the new name shows, three members are
        // expected.
        Wire.await(() -> "例会".equals(teams.queryTeamBlock(tid).getName()));
        assertEquals(3, teams.queryTeamBlock(tid).getMemberCount());
        wire.im("team.quit", third, "{\"tid\":\"" + tid + "\"}");
        Wire.await(() -> !left.isEmpty());
        assertEquals("third", left.get(0).getAccount());
        // After third quits, the member-remove observer reports him and his stored state becomes
        // 0.
        assertEquals(0, TeamCache.getMember(tid, "third").getState());

        wire.im("team.dismiss", owner, "{\"tid\":\"" + tid + "\"}");
        Wire.await(() -> !removed.isEmpty());
        assertEquals(tid, removed.get(0).getId());
        // A dismissed team is still found by queryTeamBlock but no longer counts as the member's
        // own.
        assertFalse(teams.queryTeamBlock(tid).isMyTeam());
        assertEquals(0, TeamCache.getMyTeams().size());
    }

    @Test
    public void memberMuteAndTeamFieldsAreStoredAndTold() {
        Application app = RuntimeEnvironment.getApplication();
        NIMClient.init(app);
        // Setting the account and opening its database lets TeamCache store data without a login.
        SdkState.setAccount("member");
        DatabaseManager.getInstance().open(app, "member");
        List<Team> updated = new ArrayList<>();
        List<TeamMember> members = new ArrayList<>();
        NIMClient.getService(TeamServiceObserver.class).observeTeamUpdate((Observer<List<Team>>) updated::addAll, true);
        NIMClient.getService(TeamServiceObserver.class).observeMemberUpdate((Observer<List<TeamMember>>) members::addAll, true);
        TeamInfo team = new TeamInfo();
        team.setId("t1");
        TeamCache.saveTeam(team);
        TeamSyncHelper.saveTeamMember(new TeamMemberImpl("t1", "bob", "", "0", 0, true, 1L));

        PropertyMap mute = new PropertyMap();
        mute.put(TeamMemberImpl.TID, "t1");
        mute.put(TeamMemberImpl.ACCOUNT, "bob");
        mute.put(TeamMemberImpl.MUTE, 1);
        TeamSyncHelper.applyTeamMember(mute);
        assertEquals(1, TeamCache.getMember("t1", "bob").getMute());
        // One member update arrives before the mute, so the mute is read at index 1 and the unmute
        // at index 2.
        assertEquals(1, ((TeamMemberImpl) members.get(1)).getMute());
        TeamSyncHelper.setMemberMute("t1", "bob", false);
        assertEquals(0, TeamCache.getMember("t1", "bob").getMute());
        assertEquals(0, ((TeamMemberImpl) members.get(2)).getMute());

        PropertyMap fields = new PropertyMap();
        // Two numbered fields are applied; the asserts read them back as the team's name and
        // member count.
        fields.put(22, 5);
        fields.put(3, "例会");
        TeamSyncHelper.applyTeamInfo("t1", fields);
        assertEquals("例会", updated.get(0).getName());
        // After clearing the cache the same values must still be read, so they were stored and not
        // only cached.
        TeamCache.clear();
        assertEquals("例会", TeamCache.getTeam("t1").getName());
        assertEquals(5, TeamCache.getTeam("t1").getMemberCount());
    }
}
