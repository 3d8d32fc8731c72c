// Stand-in for the IM SDK (stubs/sdk): kind of team notification message.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    InviteMember,
    KickMember,
    LeaveTeam,
    PassTeamApply,
    AcceptInvite
}
