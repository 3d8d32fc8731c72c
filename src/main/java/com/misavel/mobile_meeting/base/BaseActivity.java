/*
 * Base activity with two helpers: hiding the soft keyboard for a view's window, and adding or
 * removing an observer of the IM login status.
 */
package com.misavel.mobile_meeting.base;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

/**
 * Activity 基类
 */
public abstract class BaseActivity extends FragmentActivity {

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token; flags 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 注册或注销在线状态观察者（被踢下线等）
     */
    protected void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        // To remove an observer, the same instance must be passed again with register false.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(observer, register);
    }
}
