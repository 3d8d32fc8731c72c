/*
 * Friend details screen for the account passed in the "friend_account" extra. It shows the account
 * at once, and once the profile loads it replaces the title and name with the nickname. It offers
 * deletion and a blacklist toggle. The toggle's listener sends add or remove requests to
 * FriendAction, and on failure the switch is put back without firing the listener again. Deletion
 * asks for confirmation in a dialog and closes the screen only on success.
 */
package com.misavel.mobile_meeting.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.nim.action.FriendAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.view.MyDialog;

/**
 * 好友信息：显示好友昵称和账号，可删除好友、加入或移出黑名单。
 */
public class FriendInfoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "FriendInfoActivity";
    private TextView friendTitle;
    private TextView friendName;
    private TextView friendAccount;
    private ToggleButton blackList;
    /**
     * Set once in onCreate from the intent and used by every request on this screen.
     */
    private String account;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        KLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);

        bindViews();
        // The intent must carry extras; without them getExtras returns null and this line throws.
        account = getIntent().getExtras().getString("friend_account");
        // The account fills all three views as a placeholder until the nickname arrives.
        friendTitle.setText(account);
        friendName.setText(account);
        friendAccount.setText(account);
        initFriendName();
        // 先恢复黑名单状态再设置监听，避免恢复时触发添加或移出
        blackList.setChecked(FriendAction.getInstance().isInBlackList(account));
        blackList.setOnCheckedChangeListener(this);
    }

    private void bindViews() {
        findViewById(R.id.friend_back_frame).setOnClickListener(this);
        friendTitle = findViewById(R.id.tv_friend_title);
        friendName = findViewById(R.id.tv_friend_name);
        friendAccount = findViewById(R.id.tv_friend_account);
        blackList = findViewById(R.id.bt_black_list);
        findViewById(R.id.bt_delete_friend).setOnClickListener(this);
    }

    /**
     * 有昵称时显示昵称，否则显示账号
     */
    private void initFriendName() {
        FriendAction.getInstance().getUserInfo(account, new Callback<NimUserInfo>() {
            @Override
            public void onSuccess(NimUserInfo t) {
                // An empty nickname leaves the account in place; the account line itself never
                // changes.
                if (!TextUtils.isEmpty(t.getName())) {
                    friendTitle.setText(t.getName());
                    friendName.setText(t.getName());
                }
            }

            @Override
            public void onFailed(int code) {
                // Both error paths only log, so the screen keeps showing the account as the name.
                KLog.e("获取好友资料失败, code = " + code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("获取好友资料异常：" + exception.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_back_frame:
                finish();
                break;
            case R.id.bt_delete_friend:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    private void showDeleteDialog() {
        // Only the positive button calls deleteFriend.
        new MyDialog.Builder(this)
                .setMessage(R.string.confirmDeleteFriend)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFriend();
                    }
                })
                .setNegativeButton(new DialogInterface.OnClickListener() {
                    // Empty listener: cancelling only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    private void deleteFriend() {
        FriendAction.getInstance().deleteFriend(account, new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                KLog.i("成功删除好友：" + account);
                ToastUtil.getInstance().showShort(FriendInfoActivity.this, "删除好友成功");
                // The screen closes only on success; on failure it stays open for a retry.
                finish();
            }

            @Override
            public void onFailed(int code) {
                ToastUtil.getInstance().showShort(FriendInfoActivity.this, "删除好友失败，请重试！");
            }

            @Override
            public void onException(Throwable exception) {
                ToastUtil.getInstance().showShort(FriendInfoActivity.this, "删除好友失败，请重试！");
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // isChecked is the switch's new state; it is final so the callback can report which
        // operation it ran.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                ToastUtil.getInstance().showShort(FriendInfoActivity.this, isChecked ? "已加入黑名单" : "已移出黑名单");
            }

            @Override
            public void onFailed(int code) {
                // Failure code and exception are handled the same way: a message, then the switch
                // goes back.
                restoreBlackList(isChecked);
            }

            @Override
            public void onException(Throwable exception) {
                restoreBlackList(isChecked);
            }
        };
        // Checked means add to the blacklist, unchecked means remove from it.
        if (isChecked) {
            FriendAction.getInstance().addToBlackList(account, callback);
        } else {
            FriendAction.getInstance().removeFromBlackList(account, callback);
        }
    }

    /**
     * 操作失败时开关回到原状态，不再触发监听
     */
    private void restoreBlackList(boolean isChecked) {
        ToastUtil.getInstance().showShort(this, isChecked ? "加入黑名单失败，请重试！" : "移出黑名单失败，请重试！");
        // Removing the listener around setChecked stops the revert from firing onCheckedChanged,
        // which would send the opposite request. For example, the user turns the switch on, the
        // add fails, and the switch goes back off with no remove request.
        blackList.setOnCheckedChangeListener(null);
        // !isChecked is the state the switch had before the user's tap.
        blackList.setChecked(!isChecked);
        blackList.setOnCheckedChangeListener(this);
    }
}
