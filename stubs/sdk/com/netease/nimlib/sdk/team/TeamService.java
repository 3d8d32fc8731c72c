// Stand-in for the IM SDK (stubs/sdk): teams: requests to the server, and queryTeamList/queryTeamBlock from the local store.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The SDK's public TeamService declares many more calls, such as addMembers and removeMembers;
 * this stub declares only the ones listed here.
 */
public interface TeamService {
    InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type,
                                                  String postscript, List<String> members);

    InvocationFuture<Team> searchTeam(String teamId);

    InvocationFuture<Team> applyJoinTeam(String teamId, String postscript);

    InvocationFuture<List<Team>> queryTeamList();

    List<Team> queryTeamListBlock();

    Team queryTeamBlock(String teamId);

    InvocationFuture<Void> dismissTeam(String teamId);

    InvocationFuture<Void> quitTeam(String teamId);

    InvocationFuture<List<TeamMember>> queryMemberList(String teamId);

    InvocationFuture<Void> updateMyTeamNick(String teamId, String nick);

    InvocationFuture<Void> updateName(String teamId, String name);
}
