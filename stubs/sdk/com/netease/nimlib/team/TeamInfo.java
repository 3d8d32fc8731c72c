// Stand-in for the IM SDK (stubs/sdk): a team as the local store keeps it. Field ids of {"tinfo":{...}}: those
// TeamSyncHelper.applyTeamInfo reads, plus 1 team id and 4 creator.
package com.netease.nimlib.team;

import com.netease.nimlib.protocol.packet.property.PropertyMap;
import com.netease.nimlib.sdk.team.model.Team;

public class TeamInfo implements Team {
    public static final int ID = 1, NAME = 3, CREATOR = 4, SELF = 12, TYPE = 14, ALLOW_INVITE = 15, EXTENSION = 18,
            LEVEL = 16, UPDATE_MEMBER = 19, UPDATE_TEAM = 20, STATUS = 21, COUNT = 22, INVITE_MODE = 23,
            BE_INVITE_MODE = 24, UPDATE_TIME = 101;

    private String id;
    private String name;
    private String creator;
    private String teamType;
    private String allowInvite;
    private String allowUpdateMember;
    private String allowUpdateTeam;
    private String extension;
    private long level;
    private long updateTime;
    private long memberCount;
    private long status;
    private int selfTeamMember;
    private long inviteMode;
    private long beInviteMode;
    private int selfState;
    private boolean valid = true;

    public static TeamInfo fromProperty(PropertyMap p) {
        TeamInfo t = new TeamInfo();
        t.id = p.getString(ID);
        t.name = p.getString(NAME);
        t.creator = p.getString(CREATOR);
        t.teamType = p.getString(TYPE);
        t.allowInvite = p.getString(ALLOW_INVITE);
        t.allowUpdateMember = p.getString(UPDATE_MEMBER);
        t.allowUpdateTeam = p.getString(UPDATE_TEAM);
        t.extension = p.getString(EXTENSION);
        t.level = p.getLong(LEVEL);
        t.updateTime = p.getLong(UPDATE_TIME);
        t.memberCount = p.getLong(COUNT);
        t.status = p.getLong(STATUS);
        t.selfTeamMember = p.getInteger(SELF);
        t.inviteMode = p.getLong(INVITE_MODE);
        t.beInviteMode = p.getLong(BE_INVITE_MODE);
        return t;
    }

    public static void setSelfState(TeamInfo team, int state) {
        team.selfState = state;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCreator() {
        return creator;
    }

    @Override
    public int getMemberCount() {
        return (int) memberCount;
    }

    @Override
    public boolean isMyTeam() {
        return valid && selfState == 1;
    }

    public String getTeamType() {
        return teamType;
    }

    public long getLevel() {
        return level;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getStatus() {
        return status;
    }

    public long getInviteMode() {
        return inviteMode;
    }

    void setId(String id) {
        this.id = id;
    }

    void setCreator(String creator) {
        this.creator = creator;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTeamType(String teamType) {
        this.teamType = teamType;
    }

    public void setAllowInvite(String allowInvite) {
        this.allowInvite = allowInvite;
    }

    public void setAllowUpdateMember(String allowUpdateMember) {
        this.allowUpdateMember = allowUpdateMember;
    }

    public void setAllowUpdateTeam(String allowUpdateTeam) {
        this.allowUpdateTeam = allowUpdateTeam;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setMemberCount(long memberCount) {
        this.memberCount = memberCount;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public void setSelfTeamMember(int selfTeamMember) {
        this.selfTeamMember = selfTeamMember;
    }

    public void setInviteMode(long inviteMode) {
        this.inviteMode = inviteMode;
    }

    public void setBeInviteMode(long beInviteMode) {
        this.beInviteMode = beInviteMode;
    }
}
