// Stand-in for the IM SDK (stubs/sdk): the local team store: teams and members in the account's SQLite database,
// with the saved teams also held in memory.
package com.netease.nimlib.team;

import android.database.Cursor;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.database.Database;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.team.model.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TeamCache {
    private static final Map<String, TeamInfo> teams = new HashMap<>();

    private TeamCache() {
    }

    private static Database db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    public static synchronized void clear() {
        teams.clear();
    }

    public static synchronized void saveTeam(TeamInfo t) {
        t.setValid(true);
        db().exec("INSERT OR REPLACE INTO team (id, name, creator, type, level, member_count, update_time, status,"
                        + " invite_mode, valid_flag) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '1')",
                new Object[]{t.getId(), t.getName(), t.getCreator(), t.getTeamType(), t.getLevel(), t.getMemberCount(),
                        t.getUpdateTime(), t.getStatus(), t.getInviteMode()});
        teams.put(t.getId(), t);
    }

    /** Drops the team from memory and marks its row invalid. */
    public static synchronized void removeTeam(String tid) {
        teams.remove(tid);
        db().exec("UPDATE team SET valid_flag = '0' WHERE id = ?", new Object[]{tid});
    }

    /** The team from memory, else from the database (valid or not); null when unknown. */
    public static synchronized TeamInfo getTeam(String tid) {
        TeamInfo t = teams.get(tid);
        if (t != null || tid == null || db() == null) {
            return t;
        }
        try (Cursor c = db().query("SELECT id, name, creator, type, level, member_count, update_time, status,"
                + " invite_mode, valid_flag FROM team WHERE id = ?", new String[]{tid})) {
            if (!c.moveToFirst()) {
                return null;
            }
            t = new TeamInfo();
            t.setId(c.getString(0));
            t.setName(c.getString(1));
            t.setCreator(c.getString(2));
            t.setTeamType(c.getString(3));
            t.setLevel(c.getLong(4));
            t.setMemberCount(c.getLong(5));
            t.setUpdateTime(c.getLong(6));
            t.setStatus(c.getLong(7));
            t.setInviteMode(c.getLong(8));
            t.setValid("1".equals(c.getString(9)));
            TeamInfo.setSelfState(t, getSelfState(tid));
            return t;
        }
    }

    /** The saved teams the logged-in account is in. */
    public static synchronized List<Team> getMyTeams() {
        List<Team> list = new ArrayList<>();
        for (TeamInfo t : teams.values()) {
            if (t.isMyTeam()) {
                list.add(t);
            }
        }
        return list;
    }

    /** 1 when the logged-in account is a valid member of the team, else 0. */
    public static synchronized int getSelfState(String tid) {
        TeamMemberImpl me = getMember(tid, SdkState.getAccount());
        return me == null ? 0 : me.getState();
    }

    public static synchronized void saveMembers(List<TeamMemberImpl> members) {
        for (TeamMemberImpl m : members) {
            db().exec("INSERT OR REPLACE INTO tuser (tid, account, nick, type, mute, valid, join_time)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{m.getTid(), m.getAccount(), m.getTeamNick(), m.getMemberType(),
                            String.valueOf(m.getMute()), m.isValid() ? "1" : "0", m.getJoinTime()});
        }
    }

    /** The member row (valid or not); null when unknown. */
    public static synchronized TeamMemberImpl getMember(String tid, String account) {
        if (tid == null || account == null || db() == null) {
            return null;
        }
        try (Cursor c = db().query("SELECT nick, type, mute, valid, join_time FROM tuser WHERE tid = ? AND account = ?",
                new String[]{tid, account})) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new TeamMemberImpl(tid, account, c.getString(0), c.getString(1), Integer.parseInt(c.getString(2)),
                    "1".equals(c.getString(3)), c.getLong(4));
        }
    }

    /** Marks the member row invalid; the team of a removed self is no longer one of mine. */
    public static synchronized void removeMember(String tid, String account) {
        db().exec("UPDATE tuser SET valid = '0' WHERE tid = ? AND account = ?", new Object[]{tid, account});
        TeamInfo t = teams.get(tid);
        if (t != null && account.equals(SdkState.getAccount())) {
            TeamInfo.setSelfState(t, 0);
        }
    }
}
