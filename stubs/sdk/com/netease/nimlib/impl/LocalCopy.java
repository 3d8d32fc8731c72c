// Stand-in for the IM SDK (stubs/sdk): the client's local copy of the account's friends and blacklist, and the
// way server team records ({"tinfo":{...},"members":[...]}) enter the team store through TeamSyncHelper.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.team.TeamInfo;
import com.netease.nimlib.team.TeamMemberImpl;
import com.netease.nimlib.team.TeamSyncHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

final class LocalCopy {
    static final Set<String> friends = new LinkedHashSet<>();
    static final Set<String> blacklist = new LinkedHashSet<>();

    private LocalCopy() {
    }

    static void clear() {
        friends.clear();
        blacklist.clear();
    }

    /** Stores a team record: its info, then its members. */
    static TeamInfo saveTeam(JSONObject record) throws Exception {
        TeamInfo team = TeamSyncHelper.parseTeamInfoJson(new org.json.JSONObject(record.getJSONObject("tinfo").toJSONString()));
        TeamSyncHelper.saveTeamInfo(team);
        ArrayList<TeamMemberImpl> members = parseMembers(record.getJSONArray("members"));
        if (!members.isEmpty()) {
            TeamSyncHelper.saveTeamMembers(members);
        }
        return team;
    }

    static ArrayList<TeamMemberImpl> parseMembers(JSONArray list) throws Exception {
        ArrayList<TeamMemberImpl> members = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            members.add(TeamMemberImpl.fromProperty(
                    TeamSyncHelper.parseFields(new org.json.JSONObject(list.getJSONObject(i).toJSONString()))));
        }
        return members;
    }
}
