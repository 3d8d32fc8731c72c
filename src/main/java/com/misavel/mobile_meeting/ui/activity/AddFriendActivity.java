/*
 * Screen that looks up a user by the typed account and, once found, adds that user as a friend
 * without verification. Each search first clears the previous result. Only a successful lookup
 * sets foundAccount, the sole input of the add button, so a failed or missing lookup leaves the
 * button doing nothing. Adding checks the local friend relation first and closes the screen on
 * success.
 */
package com.misavel.mobile_meeting.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.nim.action.FriendAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.ToastUtil;

/**
 * 添加好友：按账号查找用户，找到后直接添加（对方无需验证）。
 */
public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "AddFriendActivity";
    private EditText etAccount;
    private View resultLayout;
    private TextView tvName;
    private TextView tvAccount;
    /**
     * Account from the last successful search. It is null until a search succeeds and reset at the
     * start of each new search.
     */
    private String foundAccount;

    /**
     * Starts the screen with no extras, so the search field starts empty.
     */
    public static void open(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AddFriendActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        KLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        bindViews();
    }

    private void bindViews() {
        findViewById(R.id.add_friend_back_frame).setOnClickListener(this);
        etAccount = findViewById(R.id.et_friend_account);
        findViewById(R.id.bt_search_friend).setOnClickListener(this);
        resultLayout = findViewById(R.id.ll_search_result);
        tvName = findViewById(R.id.tv_search_name);
        tvAccount = findViewById(R.id.tv_search_account);
        findViewById(R.id.bt_add_friend_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_friend_back_frame:
                finish();
                break;
            case R.id.bt_search_friend:
                hideKeyboard(etAccount);
                // The text is trimmed so stray spaces do not become part of the account; an empty
                // string is still passed to the lookup.
                searchUser(etAccount.getText().toString().trim());
                break;
            case R.id.bt_add_friend_confirm:
                addFriend();
                break;
            default:
                break;
        }
    }

    /**
     * 查找用户，找到后显示其昵称和账号
     */
    private void searchUser(final String account) {
        KLog.i("查找用户：" + account);
        // Hiding the old result and clearing foundAccount before the lookup means a stale result
        // cannot be added while the new search runs or after it fails.
        resultLayout.setVisibility(View.GONE);
        foundAccount = null;
        FriendAction.getInstance().getUserInfo(account, new Callback<NimUserInfo>() {
            @Override
            public void onSuccess(NimUserInfo t) {
                // account is the trimmed text captured when the search started, not whatever the
                // field holds now.
                foundAccount = account;
                // Falls back to the account when the user has no nickname.
                tvName.setText(TextUtils.isEmpty(t.getName()) ? account : t.getName());
                tvAccount.setText(account);
                resultLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed(int code) {
                // On a failure code the result stays hidden and foundAccount stays null.
                ToastUtil.getInstance().showShort(AddFriendActivity.this, "查找失败，请重试！");
            }

            @Override
            public void onException(Throwable exception) {
                // FriendAction 把不存在的账号当作异常返回
                ToastUtil.getInstance().showShort(AddFriendActivity.this, "该账号不存在");
            }
        });
    }

    /**
     * 直接添加为好友，已是好友时只提示
     */
    private void addFriend() {
        // Does nothing if no search has succeeded yet.
        if (foundAccount == null) {
            return;
        }
        // Checked locally first, so an existing friend gets a message instead of a second add
        // request.
        if (FriendAction.getInstance().isMyFriend(foundAccount)) {
            ToastUtil.getInstance().showShort(this, "该用户已是您的好友");
            return;
        }
        FriendAction.getInstance().addFriend(foundAccount, new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                // foundAccount is read when the callback runs, so a search started in between
                // would change the logged account.
                KLog.i("成功添加好友：" + foundAccount);
                ToastUtil.getInstance().showShort(AddFriendActivity.this, "添加好友成功");
                finish();
            }

            @Override
            public void onFailed(int code) {
                // Both error paths keep the screen open and foundAccount set, so the user can tap
                // add again to retry.
                ToastUtil.getInstance().showShort(AddFriendActivity.this, "添加好友失败，请重试！");
            }

            @Override
            public void onException(Throwable exception) {
                ToastUtil.getInstance().showShort(AddFriendActivity.this, "添加好友失败，请重试！");
            }
        });
    }
}
