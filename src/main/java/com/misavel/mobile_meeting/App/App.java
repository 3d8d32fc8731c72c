/*
 * Starts the shared helpers, logging and the IM SDK, then listens for custom notifications and
 * turns meeting invitations into the incoming-call screen. The observer parses each notification's
 * content as JSON and keeps only the invite id. It also drops invites while AppConfig says a
 * meeting is in progress. Invites that pass both checks go to CalledActivity.open with the team
 * id, room name, initiator and mic state read from the same JSON object.
 */
package com.misavel.mobile_meeting.App;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.misavel.mobile_meeting.nim.Msg.Msg;
import com.misavel.mobile_meeting.ui.meeting.CalledActivity;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.Utils;

/**
 * 应用入口：初始化工具、日志与IM SDK，并监听会议邀请
 */
public class App extends Application {

    /**
     * 收到会议邀请（Msg.inviteMember 发出，id 为 Msg.MSG_INVITE）时打开被叫界面；会议中不响应
     */
    private final Observer<CustomNotification> inviteObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            String content = notification.getContent();
            try {
                JSONObject json = JSONObject.parseObject(content);
                // A null parse result or any id other than Msg.MSG_INVITE returns early, so other
                // kinds of custom notification pass through without effect.
                if (json == null || json.getIntValue(Msg.KEY_ID) != Msg.MSG_INVITE) {
                    return;
                }
                // Reads the process-wide meeting flag from AppConfig; an invite that arrives
                // mid-meeting is logged and dropped, not queued for later.
                if (AppConfig.getInstance().isAVChatting()) {
                    KLog.i("会议中，忽略邀请：" + content);
                    return;
                }
                KLog.i("收到会议邀请");
                KLog.json(content);
                // A missing mic-state key reads as false and missing string keys read as null;
                // both are passed on as they are.
                CalledActivity.open(App.this, json.getString(Msg.KEY_TID), json.getString(Msg.KEY_ROOM_NAME),
                        json.getString(Msg.KEY_INITIATOR), json.getBooleanValue(Msg.KEY_MIC_STATE));
            } catch (Exception e) {
                // Any exception from parsing or from opening the screen ends here, and the invite
                // is only logged.
                KLog.e("解析失败：" + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        KLog.init(this);
        KLog.i("App onCreate");
        // NIMClient.init runs before getService, and passing true registers the observer; nothing
        // in this class ever passes false to remove it.
        NIMClient.init(this);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(inviteObserver, true);
    }
}
