// Stand-in for the IM SDK (stubs/sdk): the IM stand-in's events, applied to the local copy and handed to the
// observers (on the main thread, where ImLink delivers them).
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.link.ImLink;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.team.TeamSyncHelper;

import java.util.ArrayList;
import java.util.List;

public final class Events {
    private Events() {
    }

    public static void listen(ImLink link) {
        link.onEvent("kick", e -> {
            AuthServiceImpl.endSession();
            ObserverDispatcher.dispatch(AuthServiceObserver.class.getSimpleName() + "/observeOnlineStatus", StatusCode.KICKOUT);
        });
        // Friend changes only alter the local copy here and no observer hears of them, whereas the
        // SDK reports them through its friend-change observer.
        link.onEvent("friend.", e -> {
            if ("friend.add".equals(e.getString("type"))) {
                LocalCopy.friends.add(e.getString("account"));
            } else {
                LocalCopy.friends.remove(e.getString("account"));
            }
        });
        link.onEvent("team.", Events::team);
        link.onEvent("msg", e -> {
            boolean notification = "notification".equals(e.getString("msgType"));
            // Every message that is not a notification is built as text with no attachment, and a
            // notification carries only its type, whereas the SDK keeps each message's own type
            // and attachment.
            IMMessage m = new Message(e.getString("sessionId"), SessionTypeEnum.valueOf(e.getString("sessionType")),
                    e.getString("from"), notification ? MsgTypeEnum.notification : MsgTypeEnum.text,
                    e.getString("content"),
                    notification ? new NotificationAttachment(NotificationType.valueOf(e.getString("notificationType"))) : null);
            List<IMMessage> list = new ArrayList<>(1);
            list.add(m);
            ObserverDispatcher.dispatch(MsgServiceObserve.class.getSimpleName() + "/observeReceiveMessage", list);
        });
        link.onEvent("notify", e -> {
            CustomNotification n = new CustomNotification();
            n.setSessionId(e.getString("sessionId"));
            // The session type is always P2P here, while the SDK also delivers team custom
            // notifications with their team session type.
            n.setSessionType(SessionTypeEnum.P2P);
            n.setFromAccount(e.getString("from"));
            n.setContent(e.getString("content"));
            ObserverDispatcher.dispatch(MsgServiceObserve.class.getSimpleName() + "/observeCustomNotification", n);
        });
    }

    private static void team(JSONObject e) {
        String tid = e.getString("tid");
        switch (e.getString("type")) {
            case "team.update":
                TeamSyncHelper.saveTeamInfo(TeamSyncHelper.parseTeamInfo(e.toJSONString()));
                try {
                    ArrayList<com.netease.nimlib.team.TeamMemberImpl> members = LocalCopy.parseMembers(e.getJSONArray("members"));
                    if (!members.isEmpty()) {
                        TeamSyncHelper.saveTeamMembers(members);
                    }
                } catch (Exception ex) {
                    com.netease.nimlib.log.SdkLog.info("Events", "bad team members: " + ex);
                }
                break;
            case "team.remove":
                TeamSyncHelper.clearTeamMembers(tid, false, true);
                break;
            case "team.member.remove":
                TeamSyncHelper.removeTeamMembers(tid, e.getJSONArray("accounts").toJavaList(String.class));
                break;
            default:
                break;
        }
    }
}
