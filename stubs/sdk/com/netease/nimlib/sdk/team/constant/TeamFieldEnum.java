// Stand-in for the IM SDK (stubs/sdk): team fields given when creating a team.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name,
    VerifyType,
    InviteMode
}
