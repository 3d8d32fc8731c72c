/*
 * Logs a user into the IM service by account id alone, in up to three steps. It first tries the
 * token kept in preferences; if that fails it asks the server to create the account, and if the
 * account already exists it asks for a new token. A new token is saved with the account and a
 * second login uses them; success opens HomeActivity and finishes this screen. The loggingIn flag
 * blocks repeated clicks while a chain runs, and each failure path clears it through showToast.
 */
package com.misavel.mobile_meeting.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.nim.action.LoginAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.home.HomeActivity;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.view.ToastTextView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MisaVel_Meeting_Android
 * 用户登录
 */

public class LoginActivity extends BaseActivity {

    private EditText et_input;
    private ToastTextView toast;
    /**
     * Account id read on the latest click; register and getNewToken send it as the "accid" value.
     */
    String accId;
    /**
     * True from a click until showToast resets it; successful paths finish the activity instead of
     * clearing it.
     */
    boolean loggingIn = false;

    /**
     * Endpoint used by register to create the account; the next constant is used by getNewToken.
     */
    private final static String URL_CREATE = "https://api.netease.im/nimserver/user/create.action";
    private final static String URL_REFRESH = "https://api.netease.im/nimserver/user/refreshToken.action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        // Prefills the account last saved by saveToken.
        et_input.setText(PreferencesUtil.getInstance().getUserAccount());
    }

    private void bindViews() {
        et_input = findViewById(R.id.et_login_input);
        toast = findViewById(R.id.toastTextView_login);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks while a login chain is running; the flag is set before any
                // request starts.
                if (!loggingIn) {
                    hideKeyboard(et_input);
                    loggingIn = true;
                    findViewById(R.id.btn_login).requestFocus();

                    accId = et_input.getText().toString();
                    KLog.i("accId = " + accId + ",ip = 203.0.113.10:15001");
                    // An empty account stops here, and showToast clears loggingIn so the user can
                    // try again.
                    if (TextUtils.isEmpty(accId) || accId.length() == 0) {
                        showToast("账号不能为空");
                    } else {
                        //使用旧token尝试登陆
                        LoginAction.getInstance().login(accId, PreferencesUtil.
                                        getInstance().getUserToken(),
                                new Callback<LoginInfo>() {
                                    @Override
                                    public void onSuccess(LoginInfo param) {
                                        // Finishing removes the login screen, so loggingIn is left
                                        // true.
                                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                        finish();
                                    }

                                    @Override
                                    public void onFailed(int errorCode) {
                                        KLog.i("使用旧token登陆失败，获取新token");
                                        // 415 ends the chain with a no-network message. Any other
                                        // error code, and any exception, falls through to register
                                        // to obtain a fresh token.
                                        if (errorCode == 415) {//网络问题
                                            showToast("未连接网络");
                                        } else {
                                            register();
                                        }
                                    }

                                    @Override
                                    public void onException(Throwable exception) {
                                        KLog.i("使用旧token登陆失败，获取新token");
                                        register();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Shows the message in the on-screen toast view and re-enables the login button; every failure
     * branch ends here.
     */
    private void showToast(String info) {
        toast.show(info);
        loggingIn = false;
    }

    /**
     * Asks the server to create accId, and the reply's code chooses the next step: 200 saves the
     * returned info, 414 moves to getNewToken, anything else ends with a failure message.
     */
    private void register() {
        //创建账号
        final Map<String, Object> map = new HashMap<>();
        map.put("accid", accId);
        // The same OkHttpManager register call serves both endpoints; only the URL differs.
        OkHttpManager.getInstance().register(URL_CREATE, map, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
            }

            @Override
            public void onSuccess(Call call, Response response, String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String desc = jsonObject.optString("desc");
                    String info = jsonObject.optString("info");
                    KLog.i("code=" + code + ",desc=" + desc);
                    // Example: a reply whose code is 414 skips this branch and goes to
                    // getNewToken, while a reply with code 500 reaches the final else.
                    if (code == 200 && info != null) {
                        //账号注册成功
                        KLog.i("新账号注册成功");
                        saveToken(info);
                    } else if (code == 414) {
                        //账号已注册，需重新获取token
                        KLog.i("账号已注册，重新获取token");
                        getNewToken();
                    } else {
                        showToast("登陆失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    KLog.e("解析失败：" + e.getMessage());
                    showToast("登陆失败");
                }
            }

            // A failed request and an error response both end with the same unknown-account
            // message.
            @Override
            public void onFailure(Call call, Exception e) {
                KLog.i("注册失败" + e.getMessage());
                showToast("该账号不存在");
            }

            @Override
            public void onError(Call call, Response response, int responseCode, Exception e) {
                KLog.i("注册错误" + e.getMessage());
                showToast("该账号不存在");
            }
        });
    }

    /**
     * Runs only after create reported the account exists, and asks for a new token for accId. Code
     * 200 saves it; any other code ends the chain with an invalid-character message.
     */
    private void getNewToken() {
        //账号已注册过，重新获取token
        final Map<String, Object> map = new HashMap<>();
        map.put("accid", accId);
        OkHttpManager.getInstance().register(URL_REFRESH, map, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
            }

            @Override
            public void onSuccess(Call call, Response response, String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code");
                    String info = jsonObject.optString("info");
                    if (code == 200 && info != null) {
                        //账号重新注册成功
                        KLog.i("账号重新注册成功");
                        saveToken(info);
                    } else {
                        //账号重新注册失败
                        KLog.i("重新注册账号失败");
                        showToast("登录账号包含非法字符");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    KLog.e("解析失败：" + e.getMessage());
                    showToast("登陆失败");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                KLog.i("重新注册失败," + e.getMessage());
                showToast("该账号不存在");
            }

            @Override
            public void onError(Call call, Response response, int responseCode, Exception e) {
                KLog.i("重新注册错误," + e.getMessage());
                showToast("该账号不存在");
            }
        });
    }

    /**
     * info is parsed as a JSON object whose accid and token replace the saved values. login() runs
     * even when parsing throws, and then uses whatever values were saved before.
     */
    private void saveToken(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            //保存账号、token
            PreferencesUtil.getInstance().saveUserAccount(jsonObject.optString("accid"));
            PreferencesUtil.getInstance().saveUserToken(jsonObject.optString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
            KLog.e("解析失败：" + e.getMessage());
        }
        login();
    }

    /**
     * Reads account and token back from preferences rather than from the reply, so it uses exactly
     * what saveToken stored. Both failure callbacks end the chain with one message and clear
     * loggingIn.
     */
    private void login() {
        //登陆
        String account = PreferencesUtil.getInstance().getUserAccount();
        String token = PreferencesUtil.getInstance().getUserToken();
        KLog.i("account=" + account);
        LoginAction.getInstance().login(account, token, new Callback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
            }

            @Override
            public void onFailed(int errorCode) {
                KLog.i("登陆失败,code = " + errorCode);
                showToast("登陆失败");
            }

            @Override
            public void onException(Throwable exception) {
                KLog.i("登陆失败,exception = " + exception.getMessage());
                showToast("登陆失败");
            }
        });

    }
}
