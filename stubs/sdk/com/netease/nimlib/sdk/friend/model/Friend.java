// Stand-in for the IM SDK (stubs/sdk): a friend of the logged-in account.
package com.netease.nimlib.sdk.friend.model;

import java.io.Serializable;

public class Friend implements Serializable {
    private final String account;

    public Friend(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
