// Stand-in for the IM SDK (stubs/sdk): kind of conversation.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P,
    Team
}
