// Stand-in for the IM SDK (stubs/sdk): a friend request.
package com.netease.nimlib.sdk.friend.model;

import com.netease.nimlib.sdk.friend.constant.VerifyType;

public class AddFriendData {
    private final String account;

    /** The stand-in cloud knows direct adds only, so verifyType is DIRECT_ADD. */
    public AddFriendData(String account, VerifyType verifyType) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
