// Stand-in for the IM SDK (stubs/sdk): user info from the server and updates of one's own.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;
import java.util.Map;

public interface UserService {
    InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts);

    InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields);
}
