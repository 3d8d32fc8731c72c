/*
 * Forms the base of a meeting-room activity, linking audio/video channel events and NIM messages
 * to the room state held in renderViews and to abstract view hooks that subclasses implement.
 * initiator, teamId and roomId are not assigned here, and registerObserver(true) is not called
 * here, so a subclass must do both before any command is handled. Channel events report joins,
 * leaves and the initiator's first frame. Custom notifications and team messages carry JSON
 * commands that must pass isMeetingMsg before they add, replace or remove RenderView entries and
 * mic states. Team membership notifications start a member query that either closes the activity
 * or forwards the remaining accounts. onDestroy unregisters every observer and leaves the room.
 */
package com.misavel.mobile_meeting.ui.meeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.misavel.mobile_meeting.App.AppConfig;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.nim.Msg.Msg;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.nim.callback.SimpleAVChatStateObserver;
import com.misavel.mobile_meeting.ui.meeting.entity.RenderView;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <pre>
 * desc   : 会议室基类activity
 * </pre>
 */
public abstract class BaseMeetingActivity extends BaseActivity
{
    /**
     * param
     */
    String mAccId,initiator,teamId,teamName,roomId,mNick,initiatorNick;
    /**
     * Value the "id" field must carry for isMeetingMsg to accept a JSON message as belonging to
     * this meeting.
     */
    static final int KEY_ID_CODE = 10;
    /**
     * Small-window entries now shown; sync and show-list commands replace the whole list, the
     * initiator grows it on change-mode requests, and remove-account shrinks it.
     */
    List<RenderView> renderViews;
    /**
     * Pool of free window slot indexes. It is not created here, so it must be filled before a
     * change-mode request reaches the initiator; each new window takes the smallest free index.
     */
    List<Integer> rendererIndexes;

    /**
     * 静音命令
     */
    static final String CMD_CALLED_OPEN_MIC = "called_open_mic";
    static final String CMD_CALLED_CLOSE_MIC = "called_close_mic";
    static final String CMD_ALL_OPEN_MIC = "all_open_mic";
    static final String CMD_ALL_CLOSE_MIC = "all_close_mic";
    /**
     * The notification observer matches the initiator mute and open commands but does nothing for
     * them.
     */
    static final String CMD_INITIATOR_MIC_MUTE = "initiator_mic_mute";
    static final String CMD_INITIATOR_MIC_OPEN = "initiator_mic_open";

    /**
     * 会议命令
     */
    static final String CMD_CHANGE_MODE = "called_change_mode";
    static final String CMD_CLOSE_MEETING = "close_meeting";
    static final String CMD_INITIATOR_HAS_CAMERA = "cmd_initator_has_camera";
    static final String CMD_REMOVE_ACCOUNT = "remove_account";
    static final String CMD_SHOW_LIST = "show_list";
    static final String CMD_SPEAK_CLOSE_MIC = "speak_close_mic";
    static final String CMD_SPEAK_OPEN_MIC = "speak_open_mic";
    static final String CMD_SPEAK_SYNC_WINDOW = "speak_sync_window";

    /**
     * msg param
     */
    static final String KEY_CMD = "cmd_msg";

    /**
     * Names the target account in team commands; remove and speak commands read it, while the
     * called-mic commands use the message sender instead.
     */
    static final String KEY_ACCID = "accId";
    /**
     * True in this field means the microphone is closed; handlers turn true into "3" and false
     * into "2" when calling updateMemberState.
     */
    static final String KEY_MIC_STATE = "isCloseMic";
    static final String KEY_INTENT_ROOM_ID = "roomId";
    static final String KEY_INTENT_TEAM_ID = "teamId";
    static final String KEY_INTENT_INITIATOR = "initiator";
    static final String KEY_INTENT_MIC_STATE = "mic_state";
    static final String KEY_CAMERA_STATE = "cameraState";
    static final String KEY_ACC_TEAMNICK = "accTeamNick";
    /**
     * Holds the render-view list as a JSON string, which gson decodes into List<RenderView>.
     */
    static final String KEY_VIEWRENDER = "viewRenders";

    /**
     * msg id
     */
    static final int MSG_FINISH_MEETING = 300;//主持人解散会议
    static final int MSG_COUNT_DOWN_CALL = 301;
    static final int MSG_SORT_OVER = 302;


    /**
     * 房间基本属性
     */
    static final String KEY_ID = "id";
    static final String KEY_TEAM_ID = "teamId";
    static final String KEY_ROOM_ID = "roomId";


    /**
     * gson
     */
    Gson gson;

    /**
     * observer
     */
    AVChatStateObserver avChatStateObserver = new SimpleAVChatStateObserver()
    {
        @Override
        public void onDeviceEvent(int code, String desc)
        {
            super.onDeviceEvent(code, desc);
            KLog.i("code=" + code + ",desc=" + desc);
        }

        @Override
        public void onFirstVideoFrameRendered(String account)
        {
            super.onFirstVideoFrameRendered(account);
            // Only the initiator's first rendered frame switches to the main renderer; first
            // frames from other members are ignored here.
            if (account.equals(initiator)){
                showMainRenderer();
            }
        }

        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed)
        {
            // 200 means the join worked: local audio and video start muted, and the local account
            // goes through onMemberJoined like remote joins, so subclasses handle both through one
            // hook. Any other code shows a toast and closes the activity.
            if (code == 200)
            {
                KLog.i("onJoinedChannel success");
                AVChatManager.getInstance().muteLocalAudio(true);
                AVChatManager.getInstance().muteLocalVideo(true);

                onMemberJoined(BaseMeetingActivity.this.mAccId);
            }
            else
            {
                KLog.i("onJoinedChannel failed，code = " + code);
                ToastUtil.getInstance().showLong(Utils.getContext(), "加入频道失败，请检查网络");
                finish();
            }
        }

        @Override
        public void onUserJoined(String account)
        {
            // Remote joins and leaves are passed to the subclass hooks unchanged.
            KLog.i(account + "  加入房间");
            onMemberJoined(account);
        }

        @Override
        public void onUserLeave(final String account, int event)
        {
            KLog.i(account + "  离开房间" + "  event = " + event);
            onMemberLeave(account);
        }
    };

    Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>()
    {
        @Override
        public void onEvent(CustomNotification message)
        {
            // The content is a JSON body. A parse error, a failed meeting check or a missing field
            // throws into the catch below, which only logs. Commands without a cmd key, and
            // unknown commands, fall through with no effect.
            String content = message.getContent();
            KLog.json(content);
            try
            {
                JSONObject json = JSONObject.parseObject(content);
                if (isMeetingMsg(json))
                {
                    if (json.containsKey(KEY_CMD))
                    {
                        switch (json.getString(KEY_CMD))
                        {
                            case CMD_INITIATOR_MIC_MUTE:
                            case CMD_INITIATOR_MIC_OPEN:
                                break;
                            case CMD_CHANGE_MODE:
                                // The initiator adds the sender as a new window and broadcasts the
                                // list. Any other receiver sets its multi-mode role to 0 and
                                // replies point-to-point to the initiator with its own account,
                                // nick and the mic state it received.
                                if (mAccId.equals(initiator))
                                {
                                    String accid = json.getString(KEY_ACCID);
                                    String teamNick = json.getString(KEY_ACC_TEAMNICK);
                                    boolean isCloseMic = json.getBoolean(KEY_MIC_STATE);
                                    boolean isCloseCamera = json.getBoolean(KEY_CAMERA_STATE);
                                    // A sender already in renderViews is ignored, so repeated
                                    // change-mode requests from one account add at most one
                                    // window.
                                    boolean isExist = false;
                                    for (RenderView renderView : renderViews)
                                    {
                                        if (renderView.getAccount().equals(accid))
                                        {
                                            isExist = true;
                                            break;
                                        }
                                    }
                                    if (!isExist)
                                    {
                                        // Sorting makes index 0 the smallest free slot: with free
                                        // slots [3, 1, 2] the new window gets 1 and the pool
                                        // becomes [2, 3]. An empty pool makes get(0) throw, which
                                        // the outer catch logs, so no window is added.
                                        Collections.sort(rendererIndexes);
                                        RenderView renderView = new RenderView(rendererIndexes.get(0), accid, teamNick, isCloseMic, isCloseCamera);
                                        renderViews.add(renderView);
                                        rendererIndexes.remove(0);

                                        // CMD_SHOW_LIST is the command incomingMessageObserver
                                        // answers by replacing its renderViews with the list in
                                        // KEY_VIEWRENDER, so the whole updated list is sent, not
                                        // just the new entry.
                                        Msg.getInstance().speakTeamMsg(CMD_SHOW_LIST, teamId, roomId, renderViews, isCloseMic);
                                        showRenderView(renderView);
                                        updateMemberState(accid, isCloseMic?"3":"2", "3");
                                    }
                                }else{
                                    AVChatManager.getInstance().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
                                    Msg.getInstance().calledMsgPtp(CMD_CHANGE_MODE, teamId, roomId, initiator, mAccId, mNick, json.getBoolean(KEY_MIC_STATE), true);
                                }
                                break;
                            case CMD_SPEAK_SYNC_WINDOW:
                            {
                                //同步窗口
                                renderViews.clear();
                                // The sender's list replaces the local one entirely. Each entry is
                                // then shown and its state refreshed, and the message's mic flag
                                // is applied to the local speaker.
                                renderViews = gson.fromJson(json.getString(KEY_VIEWRENDER), new TypeToken<List<RenderView>>(){}.getType());
                                for (RenderView bean : renderViews){
                                    showRenderView(bean);
                                    updateMemberState(bean.getAccount(), bean.isMicMute()?"3":"2", "3");
                                }
                                speakerMuteAll(json.getBoolean(KEY_MIC_STATE));
                            }
                            break;
                            case CMD_ALL_OPEN_MIC:
                            case CMD_ALL_CLOSE_MIC:
                            {
                                //房间内全员静音
                                boolean muteAll = json.getBoolean(BaseMeetingActivity.KEY_MIC_STATE);
                                KLog.i("muteAll = " + muteAll);
                                speakerMuteAll(muteAll);
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                KLog.e("解析失败：" + e.getMessage());
            }
        }
    };

    /**
     * Handles team messages that carry JSON commands, and team notifications that signal
     * membership changes.
     */
    Observer<List<IMMessage>> incomingMessageObserver = new Observer<List<IMMessage>>()
    {
        @Override
        public void onEvent(List<IMMessage> messages)
        {
            for (IMMessage msg : messages)
            {
                // Only messages in this meeting's team session run the command switch, so while
                // teamId is null every message skips it.
                if (teamId != null && msg != null && msg.getSessionId().equals(teamId) && msg.getSessionType() == SessionTypeEnum.Team)
                {
                    try
                    {
                        String content = msg.getContent();
                        KLog.i("from account = " + msg.getFromAccount() + "，session id = " + msg.getSessionId() + "，session type = " + msg.getSessionType());
                        KLog.json(content);
                        JSONObject json = JSONObject.parseObject(content);
                        // A missing accId becomes an empty string rather than null, so the equals
                        // calls below cannot throw on it.
                        String accid = null;
                        if (json.containsKey(KEY_ACCID))
                        {
                            accid = json.getString(KEY_ACCID);
                        }else{
                            accid = "";
                        }
                        if (isMeetingMsg(json))
                        {
                            if (json.containsKey(KEY_CMD))
                            {
                                switch (json.getString(KEY_CMD))
                                {
                                    case CMD_SHOW_LIST:
                                        //显示小窗口
                                        renderViews.clear();
                                        renderViews = gson.fromJson(json.getString(KEY_VIEWRENDER), new TypeToken<List<RenderView>>(){}.getType());
                                        for (RenderView bean : renderViews){
                                            showRenderView(bean);
                                            updateMemberState(bean.getAccount(), bean.isMicMute()?"3":"2", "3");
                                        }
                                        speakerMuteAll(json.getBoolean(KEY_MIC_STATE));
                                        break;
                                case CMD_REMOVE_ACCOUNT:
                                {
                                    //禁言一人
                                        if (accid.equals(mAccId))
                                        {
                                            //被挂断
                                            AVChatManager.getInstance().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 1);
                                        }
                                        // Breaking right after remove stops the for-each iterator
                                        // from stepping over the changed list, which would throw
                                        // ConcurrentModificationException.
                                        for (RenderView bean : renderViews)
                                    {
                                        if (bean.getAccount().equals(accid))
                                        {
                                            renderViews.remove(bean);
                                            removeRenderView(bean);
                                            break;
                                        }
                                    }
                                        // The state update runs even when no window matched, so
                                        // accounts that have no window are still marked.
                                        updateMemberState(accid, "1", "2");
                                }
                                break;
                                    case CMD_SPEAK_OPEN_MIC:
                                    case CMD_SPEAK_CLOSE_MIC:
                                    {
                                        // Speak open/close takes its target from accId, while the
                                        // called open/close case below takes it from the message
                                        // sender.
                                        boolean isCloseMic = json.getString(KEY_CMD).equals(CMD_SPEAK_CLOSE_MIC) ? true : false;
                                        for (RenderView bean : renderViews)
                                        {
                                            if (bean.getAccount().equals(accid))
                                            {
                                                bean.setMicMute(isCloseMic);
                                                break;
                                            }
                                        }
                                        updateMemberState(accid, isCloseMic?"3":"2", null);
                                    }
                                    break;
                                    case CMD_ALL_CLOSE_MIC:
                                    case CMD_ALL_OPEN_MIC:
                                    {
                                        //房间内全员静音
                                        boolean muteAll = json.getBoolean(BaseMeetingActivity.KEY_MIC_STATE);
                                        KLog.i("muteAll = " + muteAll);
                                        // Every window's mic flag is overwritten with the same
                                        // value before the speaker-wide change is applied.
                                        for (RenderView bean : renderViews)
                                        {
                                            bean.setMicMute(muteAll);
                                        }
                                        speakerMuteAll(muteAll);
                                    }
                                    break;
                                    case CMD_CALLED_CLOSE_MIC:
                                    case CMD_CALLED_OPEN_MIC:
                                    {
                                        // The sender comes from the message envelope, so a member
                                        // reports its own mic change without an accId field.
                                        String account = msg.getFromAccount();
                                        boolean isCloseMic = json.getString(KEY_CMD).equals(CMD_CALLED_CLOSE_MIC) ? true : false;
                                        for (RenderView bean : renderViews)
                                        {
                                            if (bean.getAccount().equals(account))
                                            {
                                                bean.setMicMute(isCloseMic);
                                                break;
                                            }
                                        }
                                        updateMemberState(account, isCloseMic?"3":"2", null);
                                    }
                                    break;
                                    // Finishing the activity leads to onDestroy, which unregisters
                                    // the observers and leaves the room.
                                    case CMD_CLOSE_MEETING:
                                        KLog.i(initiator + "解散会议，Date = " + new Date());
                                        ToastUtil.getInstance().showLong(Utils.getContext(), "主讲人已解散会议");
                                        finish();
                                        break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        KLog.e("解析失败：" + e.getMessage());
                    }
                }

                // This check runs for each message apart from the command handling above. Only
                // kick, invite, leave, apply-accepted and invite-accepted notifications in this
                // meeting's team start a member query.
                if (msg.getMsgType() == MsgTypeEnum.notification)
                {
                    if (teamId != null && teamId.equals(msg.getSessionId()))
                    {
                        if (((NotificationAttachment) msg.getAttachment()).getType() == NotificationType.KickMember
                                || ((NotificationAttachment) msg.getAttachment()).getType() == NotificationType.InviteMember
                                || ((NotificationAttachment) msg.getAttachment()).getType() == NotificationType.LeaveTeam
                                || ((NotificationAttachment) msg.getAttachment()).getType() == NotificationType.PassTeamApply
                                || ((NotificationAttachment) msg.getAttachment()).getType() == NotificationType.AcceptInvite)
                        {
                            KLog.i("有成员变化,type = " + ((NotificationAttachment) msg.getAttachment()).getType());

                            TeamAction.getInstance().queryTeamMember(teamId, new Callback<List<TeamMember>>()
                            {
                                @Override
                                public void onSuccess(List<TeamMember> members)
                                {
                                    // accounts leaves out the initiator, so onTeamMemberChange
                                    // gets only the other members.
                                    List<String> accounts = new ArrayList<String>();
                                    for (TeamMember bean : members)
                                    {
                                        //排除主持人
                                        if (!bean.getAccount().equals(initiator)){
                                            KLog.i("id = " + bean.getAccount());
                                            accounts.add(bean.getAccount());
                                        }
                                    }

                                    //判断自己是否被踢出群
                                    boolean kickMe = true;
                                    for (TeamMember member : members)
                                    {
                                        if (member.getAccount().equals(mAccId))
                                        {
                                            kickMe = false;
                                            break;
                                        }
                                    }

                                    if (kickMe)
                                    {
                                        ToastUtil.getInstance().showLong(Utils.getContext(), "你已被踢出房间");
                                        finish();
                                    }else{
                                        onTeamMemberChange(accounts);
                                    }
                                }

                                @Override
                                public void onFailed(int code)
                                {
                                    // Only "team gone" (803) or "not in team" (804) means kicked.
                                    if (code == 803 || code == 804) {
                                        ToastUtil.getInstance().showLong(Utils.getContext(), "你已被踢出房间");
                                        finish();
                                    }
                                }

                                @Override
                                public void onException(Throwable exception)
                                {
                                    ToastUtil.getInstance().showLong(Utils.getContext(), "你已被踢出房间");
                                    finish();
                                }
                            });

                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole meeting; the flag belongs to this window only.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // mAccId must be non-null, because the change-mode handler calls mAccId.equals on it.
        mAccId = PreferencesUtil.getInstance().getUserAccount();
        mNick = PreferencesUtil.getInstance().getUserName();

        renderViews = new ArrayList<>();
        gson = new Gson();
        // The AV-chatting flag set here is cleared in onDestroy, so it spans the activity's
        // lifetime.
        AppConfig.getInstance().setAVChatting(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        KLog.i("onDestroy");
        AppConfig.getInstance().setAVChatting(false);
        // Unregistering here also drops the observer references.
        registerObserver(false);
        // leaveRoom runs only when a room id was assigned and is non-empty.
        if (roomId != null && !roomId.isEmpty())
        {
            AVChatAction.getInstance().leaveRoom(roomId);
        }
    }

    protected void registerObserver(Boolean on)
    {
        // Each observer is unregistered before it is registered, so calling this twice with true
        // does not stack registrations.
        if (on)
        {
            if (avChatStateObserver != null)
            {
                AVChatManager.getInstance().observeAVChatState(avChatStateObserver,false);
            }
            AVChatManager.getInstance().observeAVChatState(avChatStateObserver, true);
            if (customNotificationObserver != null)
                NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, false);
            NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, true);
            if (incomingMessageObserver != null)
                NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
        }
        else
        {
            // Turning off also drops the observer references, so this branch is for final
            // teardown.
            if (avChatStateObserver != null)
            {
                AVChatManager.getInstance().observeAVChatState(avChatStateObserver, false);
                avChatStateObserver = null;
            }
            if (customNotificationObserver != null)
            {
                NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, false);
                customNotificationObserver = null;
            }
            if (incomingMessageObserver != null)
            {
                NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
                incomingMessageObserver = null;
            }
        }
    }


    /**
     * A message belongs to this meeting only when id equals KEY_ID_CODE and both teamId and roomId
     * equal the activity's values; for example {id:10, teamId:T, roomId:R} passes only in an
     * activity holding T and R. A missing id unboxes null and throws, which the callers' catch
     * blocks log.
     */
    private boolean isMeetingMsg(JSONObject json)
    {
        return json.getInteger(KEY_ID) == KEY_ID_CODE && json.getString(KEY_TEAM_ID).equals(teamId) && json.getString(KEY_ROOM_ID).equals(roomId);
    }

    /**
     * 房间内更新成员状态
     * state_trumpet 小喇叭状态
     * state_mic 麦克风状态，可选填，为null时不修改
     */
    protected abstract void updateMemberState(String account, String state_trumpet, String state_mic);

    /**
     * Called for each entry after a list sync, or when the initiator adds a window.
     */
    protected abstract void showRenderView(RenderView bean);
    /**
     * Called after the entry has been removed from renderViews.
     */
    protected abstract void removeRenderView(RenderView bean);
    /**
     * Gets the mic-state flag from sync, show-list and mute-all commands; true means muted.
     */
    protected abstract void speakerMuteAll(boolean isMute);
    /**
     * Called when the initiator's first video frame has been rendered.
     */
    protected abstract void showMainRenderer();
    /**
     * Called with the local account after a successful channel join, and with each remote account
     * that joins.
     */
    protected abstract void onMemberJoined(String account);
    /**
     * Called when a remote user leaves the channel.
     */
    protected abstract void onMemberLeave(String account);
    /**
     * Gets the current team members' accounts, minus the initiator, after a membership change
     * while this user is still a member.
     */
    protected abstract void onTeamMemberChange(List<String> accounts);
}
