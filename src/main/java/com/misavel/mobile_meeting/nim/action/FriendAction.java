/*
 * Thin singleton facade over the NIM FriendService and UserService. The friend list, friendship
 * check and blacklist check are answered synchronously. Adding or deleting friends, blacklist
 * changes and user-info lookup are asynchronous; each logs the SDK result and forwards it to the
 * caller's Callback, which therefore must be non-null. modifySelfName reports nothing back. After
 * a successful update it stores the new name through PreferencesUtil and hands it to
 * TeamAction.saveTeamNick, so the local cache and team nickname follow the server.
 */
package com.misavel.mobile_meeting.nim.action;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 Misavel IM 好友关系相关操作
 */
public class FriendAction {
    public static FriendAction getInstance() {
        return FriendActionHolder.instance;
    }
    /**
     * Holder idiom: the instance is built on the first getInstance call, with thread safety from
     * class initialization.
     */
    static class FriendActionHolder {
        static final FriendAction instance = new FriendAction();
    }


    /**
     获取好友列表
     */
    public List<Friend> getFriends() {
        return NIMClient.getService(FriendService.class).getFriends();
    }

    /**
     添加好友(被加者自动同意)
     @param account 用户ID
     @param callback 结果回调
     */
    public void addFriend(final String account, final Callback<Void> callback) {
        // DIRECT_ADD adds the account without a verification request, so success means the
        // friendship already exists.
        AddFriendData data = new AddFriendData(account, VerifyType.DIRECT_ADD);
        NIMClient.getService(FriendService.class).addFriend(data).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                KLog.i("添加成功");
                callback.onSuccess(param);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("添加账号 " + account + " 失败, 错误码=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("exception=" + exception.getMessage());
                callback.onException(exception);
            }
        });
    }

    /**
     删除好友
     @param account 用户ID
     @param callback 结果回调
     */
    public void deleteFriend(final String account, final Callback<Void> callback) {
        // Each failure path logs the account with the error code before relaying it.
        NIMClient.getService(FriendService.class).deleteFriend(account).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                KLog.i("删除成功");
                callback.onSuccess(param);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("删除好友 " + account + " 失败, 错误码=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("exception=" + exception.getMessage());
                callback.onException(exception);
            }
        });
    }

    /**
     添加黑名单
     @param account 用户ID
     @param callback 结果回调
     */
    public void addToBlackList(final  String account, final Callback<Void> callback) {
        // Same relay pattern as addFriend: every SDK outcome reaches callback exactly once.
        NIMClient.getService(FriendService.class).addToBlackList(account).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                KLog.i("成功添加进黑名单");
                callback.onSuccess(param);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("添加账号“ " + account + "”进黑名单失败, 错误码=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("exception=" + exception.getMessage());
                callback.onException(exception);
            }
        });
    }
    /**
     移除黑名单
     @param account 用户ID
     @param callback 结果回调
     */
    public void removeFromBlackList(final String account, final Callback<Void> callback) {
        NIMClient.getService(FriendService.class).removeFromBlackList(account).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                KLog.i("成功移出黑名单");
                callback.onSuccess(param);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("账号“ " + account + "”移出黑名单失败, 错误码=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("exception=" + exception.getMessage());
                callback.onException(exception);
            }
        });
    }



    /**
     拉取其他用户信息
     @param account 用户ID
     @param callback 结果回调
     */
    public void getUserInfo(final String account, final Callback<NimUserInfo> callback) {

        // fetchUserInfo takes a list, so the single account is wrapped; only the first returned
        // entry is used.
        List<String> accounts = new ArrayList<>();
        accounts.add(account);
        NIMClient.getService(UserService.class).fetchUserInfo(accounts).setCallback(new RequestCallback<List<NimUserInfo>>() {
            @Override
            public void onSuccess(List<NimUserInfo> param) {
                // An empty result means the account is unknown; it is reported through onException
                // with a Throwable carrying that message, not through onFailed, so callers handle
                // it as an exception.
                if (param.isEmpty()) {
                    KLog.i("该用户账号不存在");
                    callback.onException(new Throwable("该用户账号不存在"));
                } else {
                    callback.onSuccess(param.get(0));
                }
            }

            @Override
            public void onFailed(int code) {
                KLog.e("获取用户资料失败, 错误码=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("exception=" + exception.getMessage());
                callback.onException(exception);
            }
        });
    }

    /**
     更新自己的名称
     @param name 名称
     */
    public void modifySelfName(final String name) {
        // Capacity 1 because only the Name field is updated.
        Map<UserInfoFieldEnum, Object> map = new HashMap<>(1);
        map.put(UserInfoFieldEnum.Name, name);

        NIMClient.getService(UserService.class).updateUserInfo(map).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                // 200 is the only code treated as success; any other code leaves the local cache
                // and team nickname unchanged.
                if (code == 200) {
                    KLog.i("update success");
                    // 成功后更新本地缓存
                    PreferencesUtil.getInstance().saveUserName(name);
                    // 更新群昵称
                    TeamAction.getInstance().saveTeamNick(name);
                } else {
                    KLog.i("update failed");
                }
            }
        });
    }


    /**
     查询账户是否是自己的好友
     @param account 用户ID
     */
    public Boolean isMyFriend(String account) {
        // Returns the SDK result boxed; no callback is involved.
        return NIMClient.getService(FriendService.class).isMyFriend(account);
    }

    /**
     查询账户是否在黑名单中
     @param account 用户ID
     */
    public Boolean isInBlackList(String account) {
        return NIMClient.getService(FriendService.class).isInBlackList(account);
    }
}
