/*
 * Keeps the team cache, the local database and the observers in step when team or member data
 * changes. Incoming property maps or JSON are applied to the cached TeamInfo or TeamMemberImpl
 * objects. Those objects are then saved through TeamCache and announced through TeamNotifier or
 * ObserverDispatcher. Before member saves go out, the code checks whether the signed-in account's
 * own state changed, so that the team record carries the new self state first. Clearing a team
 * marks its database rows invalid with direct SQL and resets the team's member timetag to zero.
 */
package com.netease.nimlib.team;

import android.text.TextUtils;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.log.SdkLog;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.team.TeamServiceObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class TeamSyncHelper {

    /**
     * The team is looked up before anything changes, so that the removal notice can pass it along.
     * With clearTeam true, the team row is marked invalid but stays in the cache. With clearTeam
     * false, the team is dropped from the cache and its row is left alone. In both cases every
     * member row of the team is marked invalid.
     */
    public static void clearTeamMembers(String teamId, boolean clearTeam, boolean notify) {
        TeamInfo team = TeamCache.getTeam(teamId);
        if (clearTeam) {
            //标记该群已经不合法
            String removeTeamSqlStr =
                    "UPDATE team set valid_flag='0' where id='"
                            + com.netease.nimlib.database.util.SqlUtil.escape(teamId) + "'";
            com.netease.nimlib.database.DatabaseManager.getInstance().getDatabase().exec(removeTeamSqlStr);
        } else {
            TeamCache.removeTeam(teamId);
        }

        // The team id is escaped before it is spliced into the quoted SQL literal, as in the team
        // update above.
        String clearMembersSqlStr =
                "update tuser set valid='0' where tid='"
                        + com.netease.nimlib.database.util.SqlUtil.escape(teamId) + "'";
        com.netease.nimlib.database.DatabaseManager.getInstance().getDatabase().exec(clearMembersSqlStr);

        SdkLog.info("QueryTeamListTag",
                "clearTeamMembers , tid = " + teamId);
        // The team's member timetag is set to 0 in the same call that invalidates its member rows.
        com.netease.nimlib.sync.SyncTimetags.saveTeamMemberTimetag(teamId, 0L);

        if (notify) {
            com.netease.nimlib.observer.TeamNotifier.notifyTeamRemove(team);
        }
    }

    /**
     * Does nothing when the team is not cached. Only keys matched by the switch change the team,
     * and any other key is skipped. The merged result is then saved and announced through
     * saveTeamInfo.
     */
    public static void applyTeamInfo(final String teamId, com.netease.nimlib.protocol.packet.property.PropertyMap fields) {
        TeamInfo teamInfo = TeamCache.getTeam(teamId);
        if (teamInfo == null) {
            return;
        }

        // 更新内部结构
        for (int i = 0; i < fields.keys.size(); i++) {
            int fieldId = fields.getKey(i);
            // string values are read by index, numeric values by field id
            switch (fieldId) {
                case TeamInfo.NAME:
                    teamInfo.setName(fields.getStringAt(i));
                    break;
                case TeamInfo.TYPE:
                    teamInfo.setTeamType(fields.getStringAt(i));
                    break;
                case TeamInfo.ALLOW_INVITE:
                    teamInfo.setAllowInvite(fields.getStringAt(i));
                    break;
                case TeamInfo.UPDATE_MEMBER:
                    teamInfo.setAllowUpdateMember(fields.getStringAt(i));
                    break;
                case TeamInfo.UPDATE_TEAM:
                    teamInfo.setAllowUpdateTeam(fields.getStringAt(i));
                    break;
                case TeamInfo.EXTENSION:
                    teamInfo.setExtension(fields.getStringAt(i));
                    break;
                case TeamInfo.LEVEL:
                    teamInfo.setLevel(fields.getLong(fieldId));
                    break;
                case TeamInfo.UPDATE_TIME:
                    teamInfo.setUpdateTime(fields.getLong(fieldId));
                    break;
                case TeamInfo.COUNT:
                    teamInfo.setMemberCount(fields.getLong(fieldId));
                    break;
                case TeamInfo.STATUS:
                    teamInfo.setStatus(fields.getLong(fieldId));
                    break;
                case TeamInfo.SELF:
                    // SELF is read as an integer, while the other numeric fields are read as
                    // longs.
                    teamInfo.setSelfTeamMember(fields.getInteger(fieldId));
                    break;
                case TeamInfo.INVITE_MODE:
                    teamInfo.setInviteMode(fields.getLong(fieldId));
                    break;
                case TeamInfo.BE_INVITE_MODE:
                    teamInfo.setBeInviteMode(fields.getLong(fieldId));
                    break;
                default:
                    break;
            }
        }

        saveTeamInfo(teamInfo);
    }

    public static void saveTeamInfo(TeamInfo teamInfo) {
        // The cached self state overwrites whatever the given object carried. This lets a TeamInfo
        // built from JSON or server fields keep the locally known self state when it replaces the
        // cached copy.
        TeamInfo.setSelfState(teamInfo, TeamCache.getSelfState(teamInfo.getId()));
        TeamCache.saveTeam(teamInfo);
        com.netease.nimlib.observer.TeamNotifier.notifyTeamUpdate(teamInfo);
    }


    /**
     * The member is found by the TID and ACCOUNT fields; if it is not cached, nothing is saved or
     * announced. Only fields present in the map are overwritten, and the rest keep their cached
     * values. Keys 5 and 13 are checked by their raw numbers.
     */
    public static void applyTeamMember(com.netease.nimlib.protocol.packet.property.PropertyMap fields) {
        TeamMemberImpl teamMember = TeamCache.getMember(fields.getString(TeamMemberImpl.TID),
                fields.getString(TeamMemberImpl.ACCOUNT));
        if (null != teamMember) {
            if (fields.has(5)) {
                teamMember.setAgreeMode(fields.getString(5));
            }
            if (fields.has(TeamMemberImpl.MUTE)) {
                teamMember.setMute(fields.getInteger(TeamMemberImpl.MUTE));
            }
            if (fields.has(TeamMemberImpl.TYPE)) {
                teamMember.setMemberType(fields.getString(TeamMemberImpl.TYPE));
            }
            if (fields.has(13)) {
                teamMember.setInviterId(fields.getLong(13));
            }
            saveTeamMember(teamMember);
        }
    }

    public static void saveTeamMember(TeamMemberImpl teamMember) {
        // Runs before the save, so any team update for a changed self state is sent before the
        // member update.
        updateSelfMember(teamMember);
        List<TeamMemberImpl> members = new ArrayList<>(1);
        members.add(teamMember);
        TeamCache.saveMembers(members);
        com.netease.nimlib.observer.TeamNotifier.notifyMemberUpdate(teamMember);
    }

    /**
     * Each member is checked for a self-state change, and the whole list is then saved and
     * announced as one batch. An empty list still reaches saveMembers and notifyMembersUpdate.
     */
    public static void saveTeamMembers(ArrayList<TeamMemberImpl> members) {
        for (TeamMemberImpl member : members) {
            updateSelfMember(member);
        }
        TeamCache.saveMembers(members);
        com.netease.nimlib.observer.TeamNotifier.notifyMembersUpdate(members);
    }

    public static void removeTeamMember(String tid, String account) {
        // The member is read before it is removed, so the removed object can be sent to observers.
        // When it is not cached, the removal is still attempted but no event is sent.
        TeamMemberImpl member = TeamCache.getMember(tid, account);
        TeamCache.removeMember(tid, account);
        if (member != null) {
            List<TeamMemberImpl> members = new ArrayList<>(1);
            members.add(member);
            ObserverDispatcher.dispatch(TeamServiceObserver.class.getSimpleName() + "/observeMemberRemove", members);
        }
    }

    public static void updateSelfMember(TeamMemberImpl teamMember) {
        // Acts only for the signed-in account, and only when its state differs from the cached
        // self state. For example, if the cache holds state A and the member arrives with state B,
        // the cached team gets B and a team update is sent. The member's account is expected to be
        // non-null.
        if (teamMember.getAccount().equals(SdkState.getAccount())
                && TeamCache.getSelfState(teamMember.getTid()) != teamMember.getState()) {
            TeamInfo teamInfo = TeamCache.getTeam(teamMember.getTid());
            if (teamInfo != null) {
                TeamInfo.setSelfState(teamInfo, teamMember.getState());
                com.netease.nimlib.observer.TeamNotifier.notifyTeamUpdate(teamInfo);
            }
        }
    }

    /**
     * Each account gets its own removal event with a one-element list, not a single combined
     * event.
     */
    public static void removeTeamMembers(String teamId, List<String> accounts) {
        for (String account : accounts) {
            removeTeamMember(teamId, account);
        }
    }

    public static void setMemberMute(String teamId, String account, boolean mute) {
        // Mute is written straight to the tuser row as '1' or '0', with both ids escaped.
        String stmt = "update tuser set mute='"
                + (mute ? 1 : 0) + "' where tid='" + com.netease.nimlib.database.util.SqlUtil.escape(teamId)
                + "' and account='" + com.netease.nimlib.database.util.SqlUtil.escape(account) + "'";
        com.netease.nimlib.database.DatabaseManager.getInstance().getDatabase().exec(stmt);
        // The member passed to the notifier is read from TeamCache after the database write.
        com.netease.nimlib.observer.TeamNotifier.notifyMemberUpdate(TeamCache.getMember(teamId, account));
    }

    /**
     * Expects the team fields nested under "tinfo". Empty input, a missing key or any parse error
     * all return null instead of throwing.
     */
    public static TeamInfo parseTeamInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject body = new JSONObject(json);
            JSONObject teamObj = body.getJSONObject("tinfo");
            return TeamInfo.fromProperty(parseFields(teamObj));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as parseTeamInfo, but for an object that already holds the numbered fields directly.
     */
    public static TeamInfo parseTeamInfoJson(JSONObject teamObj) {
        if (teamObj == null) {
            return null;
        }

        try {
            return TeamInfo.fromProperty(parseFields(teamObj));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every key must be a decimal field id. For example, {"3":"x"} puts "x" under id 3. A
     * non-numeric key throws NumberFormatException out of this method, which both parsers above
     * turn into null.
     */
    public static com.netease.nimlib.protocol.packet.property.PropertyMap parseFields(JSONObject teamObj) {
        com.netease.nimlib.protocol.packet.property.PropertyMap fields = new com.netease.nimlib.protocol.packet.property.PropertyMap();
        Iterator<String> it = teamObj.keys();
        while (it.hasNext()) {
            String key = it.next();
            int fieldId = Integer.parseInt(key);
            Object value = com.netease.nimlib.util.JsonUtil.getValue(teamObj, key);
            fields.put(fieldId, value);
        }
        return fields;
    }
}
