// Stand-in for the IM SDK (stubs/sdk): how joining a team is verified.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    /** Anyone joins at once. */
    Free
}
