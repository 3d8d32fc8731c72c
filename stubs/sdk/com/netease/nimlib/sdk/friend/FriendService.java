// Stand-in for the IM SDK (stubs/sdk): friends and blacklist; the lists answer from the local copy.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;

import java.util.List;

public interface FriendService {
    List<Friend> getFriends();

    InvocationFuture<Void> addFriend(AddFriendData data);

    InvocationFuture<Void> deleteFriend(String account);

    InvocationFuture<Void> addToBlackList(String account);

    InvocationFuture<Void> removeFromBlackList(String account);

    boolean isMyFriend(String account);

    boolean isInBlackList(String account);
}
