// Stand-in for the IM SDK (stubs/sdk): how a friend request is verified.
package com.netease.nimlib.sdk.friend.constant;

public enum VerifyType {
    /** Both become friends at once. */
    DIRECT_ADD
}
