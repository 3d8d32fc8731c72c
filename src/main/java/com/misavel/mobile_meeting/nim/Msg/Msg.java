/*
 * Builds JSON command payloads for meeting control and sends them through the NIM message service.
 * Each payload goes either as a custom notification to one account or as a text message to a team
 * session. Every payload carries an "id" type code: 3 for an invitation, 10 for every other
 * command. The command methods also add team, room and mic fields to the payload. All
 * point-to-point notifications share one config, built once in the private constructor, and are
 * delivered only to recipients who are online. isCMD lets the receiving side tell command payloads
 * apart by the presence of the cmd_msg key.
 */
package com.misavel.mobile_meeting.nim.Msg;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.CustomNotificationConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.meeting.entity.Account;
import com.misavel.mobile_meeting.ui.meeting.entity.RenderView;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;

import java.util.List;

/**
 WMHChat 消息类
 */
public class Msg {
    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls still share
     * one instance.
     */
    private static Msg instance;
    /**
     * Shared by every CustomNotification this class sends, so any change here affects invitations
     * and commands alike.
     */
    private CustomNotificationConfig config;
    private static final String KEY_CMD                             = "cmd_msg";
    private static final String KEY_ACCOUNT_ID                      = "accId";
    private static final String KEY_VIEWRENDER                      = "viewRenders";
    private static final String KEY_MIC_SINGLE                      = "singleMicState";
    private static final String KEY_CAMERA_STATE                    = "cameraState";
    private static final String KEY_ACC_TEAM_NICK                   = "accTeamNick";
    private static final String KEY_ROOM_ID                         = "roomId";
    /**
     * Same JSON key text as the public KEY_TID, so receivers can read with KEY_TID the value
     * written here under KEY_TEAM_ID.
     */
    private static final String KEY_TEAM_ID                         = "teamId";

    public static final String  KEY_ROOM_NAME                       = "roomName";
    public static final String  KEY_MEMBER                          = "members";
    public static final String  KEY_TID                             = "teamId";
    /**
     * Each method that adds this key fills it from its muteAudio argument.
     */
    public static final String  KEY_MIC_STATE                       = "isCloseMic";
    public static final String  KEY_INITIATOR                       = "initiator";
    public static final String  KEY_INITIATOR_NICK                  = "initiatorNick";
    public static final String  KEY_RESPOND_CALL                    = "respond_call";
    public static final String  MSG_HANG_UP                         = "msg_hang_up";
    public static final String  MSG_ANSWER                          = "msg_answer";
    public static final String  KEY_ID                              = "id";


    /**
     * Value of the "id" field in invitation payloads only; receivers branch on it.
     */
    public static final int     MSG_INVITE                          = 3;
    /**
     * Value of the "id" field in every non-invitation payload this class builds.
     */
    public static final int     MSG_CMD                             = 10;


    public static Msg getInstance() {
        synchronized (Msg.class) {
            if (instance == null) instance = new Msg();
            return instance;
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the shared sender.
     */
    private Msg() {
        config = new CustomNotificationConfig();
        config.enablePush = false; // 不推送
        config.enablePushNick = false; // 不推送昵称
        config.enableUnreadCount = false; // 不计入未读数
    }

    /**
     发送自定义通知非会议指控方内的群成员（人员选择一个一个通知）
     初始化会议的时候使用 单独通知群成员被邀请
     */
    public void inviteMember(String roomName, String teamId, String myAccountId, List<Account> members,boolean muteAudio) {

        // An invitation payload has no cmd_msg key, so isCMD returns false for it even though it
        // is valid JSON.
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_INVITE);
        obj.put(KEY_INITIATOR, myAccountId);
        obj.put(KEY_ROOM_NAME, roomName);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_MIC_STATE,muteAudio);
        // Member count, so each invitee learns the group size; three accounts give "size":3 and
        // three notifications with identical content.
        obj.put("size", members.size());
        // Serialized once outside the loop, so every invitee receives the same text.
        String content = obj.toString();
        KLog.json(content);

        // An empty list sends nothing but still logs the payload.
        for (Account account: members) {
            CustomNotification notification = new CustomNotification();
            notification.setSessionId(account.getId());
            notification.setSessionType(SessionTypeEnum.P2P);
            notification.setConfig(config);
            notification.setContent(content);
            // Recipients who are offline at send time do not get the invitation later.
            notification.setSendToOnlineUserOnly(true);

            // Sent without a callback, so a failed delivery to one member is not reported and does
            // not stop the loop.
            NIMClient.getService(MsgService.class).sendCustomNotification(notification);
        }
    }
    /**
     发送文本消息(点对点)
     */
    public void speakMsgPtp(String command, String teamId, String roomId, String sessionId, boolean muteAudio) {
        // Sends a command payload to one session; no result is reported back to the caller.
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        obj.put(KEY_MIC_STATE,muteAudio);

        String content = obj.toString();
        KLog.json(content);

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setConfig(config);
        notification.setContent(content);
        notification.setSendToOnlineUserOnly(true);

        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }
    /**
     * Builds the same payload as the five-argument speakMsgPtp but relays the send result, so
     * callback must be non-null; all three callback paths call it.
     */
    public void changeMode(String command, String teamId, String roomId,
                           String sessionId, boolean muteAudio, final Callback<Void> callback){
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        obj.put(KEY_MIC_STATE,muteAudio);

        String content = obj.toString();
        KLog.json(content);

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setConfig(config);
        notification.setContent(content);
        notification.setSendToOnlineUserOnly(true);

        NIMClient.getService(MsgService.class).sendCustomNotification(notification)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("onSuccess");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("onFailed,code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("onException, exp = " + exception);
                        callback.onException(exception);
                    }
                });
    }
    /**
     发送文本消息(点对点)
     */
    public void speakMsgPtp(String command, String teamId, String roomId, String sessionId, List<RenderView> viewRenders, boolean muteAudio) {
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        // fastjson serializes the RenderView list into the payload as a JSON array inside the same
        // object.
        obj.put(KEY_VIEWRENDER, viewRenders);
        obj.put(KEY_MIC_STATE,muteAudio);

        String content = obj.toString();
        KLog.json(content);

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setConfig(config);
        notification.setContent(content);
        notification.setSendToOnlineUserOnly(true);

        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }

    /**
     被叫
     @param command  会议控制命令cmd
     */
    public void calledMsgPtp(String command, String teamId, String roomId,
                             String sessionId, String accId, String nickName, boolean muteAudio, boolean cameraState) {
        // Unlike the team variants, this payload names a target account and its team nickname
        // separately from sessionId, which is only the delivery address.
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        // 指定人的账户ID
        obj.put(KEY_ACCOUNT_ID, accId);
        obj.put(KEY_ACC_TEAM_NICK, nickName);
        obj.put(KEY_MIC_STATE,muteAudio);
        // Camera state appears only in this payload type.
        obj.put(KEY_CAMERA_STATE,cameraState);
        String content = obj.toString();
        KLog.json(content);

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setConfig(config);
        notification.setContent(content);
        notification.setSendToOnlineUserOnly(true);

        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }


    /**
     发送文本消息（群组）
     */
    public void calledTeamMsg(String command, String teamId, String roomId) {
        // Team payload with command, team and room but no mic state or account.
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        String content = obj.toString();
        KLog.json(content);

        // Sent as an ordinary text message in the team session keyed by teamId, so it is visible
        // to the whole team, unlike the P2P notifications.
        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, content);
        // The false flag sends it as a new message rather than a resend.
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    /**
     发送文本消息（群组）
     */
    public void speakTeamMsg(String command, String teamId, String roomId, String accId, boolean muteAudio) {
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        obj.put(KEY_ACCOUNT_ID, accId);
        obj.put(KEY_MIC_STATE,muteAudio);
        String content = obj.toString();
        KLog.json(content);

        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, content);
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    /**
     发送文本消息（群组）
     */
    public void speakTeamMsg(String command, String teamId, String roomId, List<RenderView> viewRenders, boolean muteAudio) {
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        obj.put(KEY_VIEWRENDER, viewRenders);
        obj.put(KEY_MIC_STATE,muteAudio);

        String content = obj.toString();
        KLog.json(content);

        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, content);
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    /**
     发送文本消息（群组）
     */
    public void speakTeamMsg(String command, String teamId, String roomId, boolean muteAudio) {
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, MSG_CMD);
        obj.put(KEY_CMD, command);
        obj.put(KEY_TEAM_ID, teamId);
        obj.put(KEY_ROOM_ID, roomId);
        obj.put(KEY_MIC_STATE,muteAudio);
        String content = obj.toString();
        KLog.json(content);

        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, content);
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    /**
     * Checks only that the key exists; its value is not inspected.
     */
    public Boolean isCMD(String message) {
        // Null short-circuits to false without parsing.
        if (message == null) return false;
        // Text that fastjson cannot parse into an object falls into the catch and yields false
        // instead of an exception.
        try {
            JSONObject jsonObject = JSONObject.parseObject(message);
            if (jsonObject.containsKey(KEY_CMD)) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }
}
