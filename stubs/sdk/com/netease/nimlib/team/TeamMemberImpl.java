// Stand-in for the IM SDK (stubs/sdk): a team member as the local store keeps it. Field ids of a member record:
// 1 team id, 3 account, 4 team nick, 5 agree mode, 7 mute, 9 valid, 10 join time, 12 member type, 13 inviter.
package com.netease.nimlib.team;

import com.netease.nimlib.protocol.packet.property.PropertyMap;
import com.netease.nimlib.sdk.team.model.TeamMember;

public class TeamMemberImpl implements TeamMember {
    public static final int TID = 1, ACCOUNT = 3, NICK = 4, MUTE = 7, VALID = 9, JOIN_TIME = 10, TYPE = 12;

    private String tid;
    private String account;
    private String nick;
    private String memberType;
    private String agreeMode;
    private long inviterId;
    private int mute;
    private boolean valid;
    private long joinTime;

    public static TeamMemberImpl fromProperty(PropertyMap p) {
        TeamMemberImpl m = new TeamMemberImpl();
        m.tid = p.getString(TID);
        m.account = p.getString(ACCOUNT);
        m.nick = p.getString(NICK);
        m.memberType = p.getString(TYPE);
        m.mute = p.getInteger(MUTE);
        m.valid = p.getInteger(VALID) == 1;
        m.joinTime = p.getLong(JOIN_TIME);
        return m;
    }

    TeamMemberImpl() {
    }

    TeamMemberImpl(String tid, String account, String nick, String memberType, int mute, boolean valid, long joinTime) {
        this.tid = tid;
        this.account = account;
        this.nick = nick;
        this.memberType = memberType;
        this.mute = mute;
        this.valid = valid;
        this.joinTime = joinTime;
    }

    @Override
    public String getTid() {
        return tid;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public String getTeamNick() {
        return nick;
    }

    public String getMemberType() {
        return memberType;
    }

    public int getMute() {
        return mute;
    }

    public boolean isValid() {
        return valid;
    }

    public long getJoinTime() {
        return joinTime;
    }

    /** 1 while the account is in the team, 0 once it left. */
    public int getState() {
        return valid ? 1 : 0;
    }

    public void setAgreeMode(String agreeMode) {
        this.agreeMode = agreeMode;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setInviterId(long inviterId) {
        this.inviterId = inviterId;
    }
}
