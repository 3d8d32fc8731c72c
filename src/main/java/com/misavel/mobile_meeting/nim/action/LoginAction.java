/*
 * Logs the user into the NIM service with an account and password, then fetches that account's
 * profile through FriendAction before telling the caller it succeeded. The caller's onSuccess
 * therefore fires only after a display name has been stored in PreferencesUtil, both as the user
 * name and as the team nick; TeamAction later reads that user name when it creates or joins a
 * team. A failure in either the login step or the profile step is passed on to the same caller
 * callback.
 */
package com.misavel.mobile_meeting.nim.action;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

public class LoginAction {

    /**
     * Holder-class singleton: the JVM creates the instance once, on the first call, and class
     * initialization is thread-safe.
     */
    public static LoginAction getInstance() {
        return LoginActionHolder.instance;
    }

    static class LoginActionHolder {
        static final LoginAction instance = new LoginAction();
    }

    /**
     * 云信登录
     */
    public void login(final String account, String password, final Callback<LoginInfo> callback) {
        final LoginInfo loginInfo = new LoginInfo(account, password);
        NIMClient.getService(AuthService.class).login(loginInfo).setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                KLog.i("登录成功  account : " + param.getAccount() + "  token : " + param.getToken());
                // The profile is looked up by the account argument, not by param.getAccount(). If
                // this lookup fails, the caller gets onFailed or onException even though the login
                // has already succeeded; no logout is issued here.
                FriendAction.getInstance().getUserInfo(account, new Callback<NimUserInfo>() {
                    @Override
                    public void onSuccess(NimUserInfo data) {
                        String nickName = data.getName();
                        KLog.i("获取账号旧昵称成功，nick = " + nickName);
                        // An empty or null profile name falls back to the account id. For example,
                        // name "" with account "u1001" stores "u1001".
                        if (nickName == null || nickName.isEmpty()) {
                            nickName = data.getAccount();
                        }
                        PreferencesUtil.getInstance().saveUserName(nickName);
                        PreferencesUtil.getInstance().saveTeamNick(nickName);
                        // This runs only after both preferences are written, so a caller reading
                        // PreferencesUtil in onSuccess sees the new name.
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        callback.onException(exception);
                    }

                    @Override
                    public void onFailed(int code) {
                        callback.onFailed(code);
                    }
                });
            }

            @Override
            public void onFailed(int code) {
                KLog.e("登录失败 code : " + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("登录异常 exception : " + exception.getMessage());
                callback.onException(exception);
            }
        });
    }

    /**
     * 注销
     */
    public void logout() {
        KLog.i("Logout");
        // The stored user name and team nick stay in PreferencesUtil after logout.
        NIMClient.getService(AuthService.class).logout();
    }
}
