// Stand-in for the IM SDK (stubs/sdk): kind of team (its value is the team type sent to the server).
package com.netease.nimlib.sdk.team.constant;

public enum TeamTypeEnum {
    Advanced(1);

    private final int value;

    TeamTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
