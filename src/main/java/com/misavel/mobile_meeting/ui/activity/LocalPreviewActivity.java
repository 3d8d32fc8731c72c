/*
 * Camera preview screen. On create it turns on real-time audio/video through AVChatAction and
 * binds the user's own stream to the renderer, and the switch button flips the camera. On destroy
 * it unbinds the renderer and then turns real-time mode off, the reverse of the set-up order.
 */
package com.misavel.mobile_meeting.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

/**
 * 本地预览：前置摄像头画面，可切换摄像头，关闭页面时停止预览。
 */
public class LocalPreviewActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "LocalPreviewActivity";
    /**
     * The user's own account from preferences, kept so onDestroy unbinds the same stream that
     * onCreate bound.
     */
    private String account;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        KLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_preview);

        findViewById(R.id.preview_back_frame).setOnClickListener(this);
        findViewById(R.id.bt_preview_switch_camera).setOnClickListener(this);
        AVChatSurfaceViewRenderer renderer = findViewById(R.id.local_preview_renderer);

        // enableRTC 默认使用前置摄像头；预览不需要声音，本地音频静音
        account = PreferencesUtil.getInstance().getUserAccount();
        AVChatAction.getInstance().enableRTC();
        // enableRTC runs before the renderer is bound to the user's own account.
        AVChatAction.getInstance().setViewRenderer(account, renderer, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_back_frame:
                finish();
                break;
            case R.id.bt_preview_switch_camera:
                AVChatAction.getInstance().switchCamera();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        KLog.i("停止本地预览");
        // Unbinds the renderer before turning real-time mode off, the reverse of the order in
        // onCreate.
        AVChatAction.getInstance().disSurfaceView(account);
        AVChatAction.getInstance().disableRTC();
        // The superclass call comes last, after both teardown steps.
        super.onDestroy();
    }
}
