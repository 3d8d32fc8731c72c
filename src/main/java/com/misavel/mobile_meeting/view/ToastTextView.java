/*
 * Shows an in-page message for two seconds. Each show cancels the pending hide and posts a new
 * one, so repeated calls keep the text up until two seconds after the last call.
 */
package com.misavel.mobile_meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 页面内的提示文字：show 后显示几秒再隐藏，平时隐藏
 */
public class ToastTextView extends TextView {
    private static final long SHOW_TIME = 2000;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ToastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * 显示给定的消息
     */
    public void show(String message) {
        setText(message);
        show();
    }

    /**
     * 显示当前文字
     */
    public void show() {
        removeCallbacks(hide);
        setVisibility(View.VISIBLE);
        postDelayed(hide, SHOW_TIME);
    }
}
