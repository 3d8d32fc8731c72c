// Stand-in for the IM SDK (stubs/sdk): user info from the IM stand-in.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserServiceImpl implements UserService {
    @Override
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        JSONObject body = new JSONObject();
        body.put("accounts", accounts);
        return Future.call("user.fetch", body, d -> {
            List<NimUserInfo> list = new ArrayList<>();
            JSONArray users = d.getJSONArray("users");
            for (int i = 0; i < users.size(); i++) {
                JSONObject u = users.getJSONObject(i);
                list.add(new NimUserInfo(u.getString("account"), u.getString("name")));
            }
            return list;
        });
    }

    @Override
    public InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields) {
        JSONObject body = new JSONObject();
        if (fields.containsKey(UserInfoFieldEnum.Name)) {
            // Only the name field is sent and every other field in the map is dropped, while the
            // SDK updates each field it is given.
            body.put("name", String.valueOf(fields.get(UserInfoFieldEnum.Name)));
        }
        return Future.call("user.update", body, null);
    }
}
