// Stand-in for the IM SDK (stubs/sdk): team requests through the IM stand-in; replies enter the team store through
// TeamSyncHelper, and queryTeamList/queryTeamBlock answer from that store.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.team.TeamCache;
import com.netease.nimlib.team.TeamInfo;
import com.netease.nimlib.team.TeamMemberImpl;
import com.netease.nimlib.team.TeamSyncHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeamServiceImpl implements TeamService {
    @Override
    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type,
                                                         String postscript, List<String> members) {
        JSONObject body = new JSONObject();
        body.put("name", fields.get(TeamFieldEnum.Name));
        body.put("type", type.getValue());
        Serializable mode = fields.get(TeamFieldEnum.InviteMode);
        body.put("inviteMode", mode == null ? 0 : ((TeamInviteModeEnum) mode).getValue());
        // The postscript is not sent, and no field beyond the name and invite mode is sent either,
        // though the SDK also accepts others such as the announcement and introduction.
        body.put("members", members);
        return Future.call("team.create", body, d -> new CreateTeamResult(LocalCopy.saveTeam(d.getJSONObject("team")),
                d.getJSONArray("failed").toJavaList(String.class)));
    }

    @Override
    public InvocationFuture<Team> searchTeam(String teamId) {
        return Future.call("team.search", tid(teamId), d -> TeamSyncHelper.parseTeamInfo(d.getJSONObject("team").toJSONString()));
    }

    @Override
    public InvocationFuture<Team> applyJoinTeam(String teamId, String postscript) {
        // The postscript is not sent, unlike in the SDK.
        return Future.call("team.join", tid(teamId), d -> LocalCopy.saveTeam(d.getJSONObject("team")));
    }

    @Override
    public InvocationFuture<List<Team>> queryTeamList() {
        return Future.of(TeamCache.getMyTeams());
    }

    @Override
    public List<Team> queryTeamListBlock() {
        return TeamCache.getMyTeams();
    }

    @Override
    public Team queryTeamBlock(String teamId) {
        return TeamCache.getTeam(teamId);
    }

    @Override
    public InvocationFuture<Void> dismissTeam(String teamId) {
        return Future.call("team.dismiss", tid(teamId), d -> {
            TeamSyncHelper.clearTeamMembers(teamId, false, true);
            return null;
        });
    }

    @Override
    public InvocationFuture<Void> quitTeam(String teamId) {
        return Future.call("team.quit", tid(teamId), d -> {
            TeamSyncHelper.clearTeamMembers(teamId, false, true);
            return null;
        });
    }

    @Override
    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        return Future.call("team.members", tid(teamId), d -> {
            TeamInfo team = TeamSyncHelper.parseTeamInfoJson(new org.json.JSONObject(d.getJSONObject("tinfo").toJSONString()));
            TeamSyncHelper.saveTeamInfo(team);
            ArrayList<TeamMemberImpl> members = LocalCopy.parseMembers(d.getJSONArray("members"));
            TeamSyncHelper.saveTeamMembers(members);
            return new ArrayList<TeamMember>(members);
        });
    }

    @Override
    public InvocationFuture<Void> updateMyTeamNick(String teamId, String nick) {
        JSONObject body = tid(teamId);
        body.put("nick", nick);
        return Future.call("team.nick", body, null);
    }

    @Override
    public InvocationFuture<Void> updateName(String teamId, String name) {
        JSONObject body = tid(teamId);
        body.put("name", name);
        return Future.call("team.rename", body, null);
    }

    private static JSONObject tid(String teamId) {
        JSONObject b = new JSONObject();
        b.put("tid", teamId);
        return b;
    }
}
