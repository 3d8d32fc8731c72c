// Stand-in for the IM SDK (stubs/sdk): tells the TeamServiceObserver observers about changes of the local team store.
package com.netease.nimlib.observer;

import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.team.TeamInfo;
import com.netease.nimlib.team.TeamMemberImpl;

import java.util.ArrayList;
import java.util.List;

public final class TeamNotifier {
    private static final String KEY = TeamServiceObserver.class.getSimpleName() + "/";

    private TeamNotifier() {
    }

    public static void notifyTeamUpdate(TeamInfo team) {
        List<Team> teams = new ArrayList<>(1);
        teams.add(team);
        ObserverDispatcher.dispatch(KEY + "observeTeamUpdate", teams);
    }

    public static void notifyTeamRemove(TeamInfo team) {
        if (team != null) {
            ObserverDispatcher.dispatch(KEY + "observeTeamRemove", team);
        }
    }

    public static void notifyMemberUpdate(TeamMemberImpl member) {
        if (member != null) {
            List<TeamMemberImpl> members = new ArrayList<>(1);
            members.add(member);
            notifyMembersUpdate(members);
        }
    }

    public static void notifyMembersUpdate(List<TeamMemberImpl> members) {
        ObserverDispatcher.dispatch(KEY + "observeMemberUpdate", new ArrayList<TeamMember>(members));
    }
}
