// Stand-in for the IM SDK (stubs/sdk): friends and blacklist; lists answer from the local copy.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendServiceImpl implements FriendService {
    @Override
    public List<Friend> getFriends() {
        List<Friend> list = new ArrayList<>();
        for (String a : LocalCopy.friends) {
            list.add(new Friend(a));
        }
        return list;
    }

    @Override
    public InvocationFuture<Void> addFriend(AddFriendData data) {
        // The verify type of data is never read, so every request adds the friend at once on a 200
        // reply, whereas the SDK can send a verification request instead.
        return Future.call("friend.add", body(data.getAccount()), d -> {
            LocalCopy.friends.add(data.getAccount());
            return null;
        });
    }

    @Override
    public InvocationFuture<Void> deleteFriend(String account) {
        return Future.call("friend.delete", body(account), d -> {
            LocalCopy.friends.remove(account);
            return null;
        });
    }

    @Override
    public InvocationFuture<Void> addToBlackList(String account) {
        return Future.call("black.add", body(account), d -> {
            LocalCopy.blacklist.add(account);
            return null;
        });
    }

    @Override
    public InvocationFuture<Void> removeFromBlackList(String account) {
        return Future.call("black.remove", body(account), d -> {
            LocalCopy.blacklist.remove(account);
            return null;
        });
    }

    @Override
    public boolean isMyFriend(String account) {
        return LocalCopy.friends.contains(account);
    }

    @Override
    public boolean isInBlackList(String account) {
        return LocalCopy.blacklist.contains(account);
    }

    private static JSONObject body(String account) {
        JSONObject b = new JSONObject();
        b.put("account", account);
        return b;
    }
}
