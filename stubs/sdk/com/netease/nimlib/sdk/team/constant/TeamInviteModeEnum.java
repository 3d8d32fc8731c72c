// Stand-in for the IM SDK (stubs/sdk): who may invite members into a team (its value is the invite mode sent to the server).
package com.netease.nimlib.sdk.team.constant;

public enum TeamInviteModeEnum {
    All(1);

    private final int value;

    TeamInviteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
