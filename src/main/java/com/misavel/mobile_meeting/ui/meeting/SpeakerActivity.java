/*
 * Runs the host side of a large meeting: it loads the team's members, creates and joins a video
 * room on the first call, invites members who are offline, and shows up to seven video slots.
 * onCreate must run onIntent, bindViews, showSurfaceLayout, initData and registerObserver in that
 * order, because the title needs teamName and the member query callback writes into views that
 * bindViews creates. Join and leave events move Account objects between accountsOnline and
 * accountsOffline, change each member's state strings, and bind or free slots through renderViews
 * and the rendererIndexes pool. Mute, mic-queue and close actions are broadcast to the team as Msg
 * commands, and the call button runs a 30-second countdown through a Handler.
 */
package com.misavel.mobile_meeting.ui.meeting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.http.NetWork;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.nim.Msg.Msg;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.meeting.entity.Account;
import com.misavel.mobile_meeting.ui.meeting.entity.MyTouchListener;
import com.misavel.mobile_meeting.ui.meeting.entity.RenderView;
import com.misavel.mobile_meeting.utils.AESUtil;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.StringUtils;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.view.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 大会模式主持人
 */
public class SpeakerActivity extends BaseMeetingActivity implements View.OnClickListener,
        MyTouchListener.MyTouchCallBack, MemberAdapter.OnItemClickListener {


    /**
     * Three overlay containers whose visibility is mirrored by the isShow flags; onBackPressed
     * closes the member list first, then the menu, and only then asks whether to finish the
     * meeting.
     */
    private ConstraintLayout layout_surface;
    private ConstraintLayout layout_member;
    private ConstraintLayout layout_menu;
    // 房间号
    private TextView tv_room_name_id;
    // 静音按钮文本
    private TextView tv_mute;
    // 呼叫成员按钮
    private Button btn_call;
    // 主持人姓名
    private TextView tv_member_speaker_name;
    /**
     * Set with accountList itself in initData; updateMemberState changes the shared Account
     * objects and then calls adapter.update so the list redraws.
     */
    private MemberAdapter adapter;

    /**
     * 房间状态
     */
    // 是否显示菜单
    private boolean isShowMenu;
    // 是否显示用户列表
    private boolean isShowMember;
    // 是否显示画面
    private boolean isShowSurface;
    // 是否全员静音
    private boolean isAllMuted;
    // 主持人静音
    private boolean isSelfMuted;

    /**
     * 用户数据
     */
    // 成员列表
    private List<Account> accountList;
    // 在线成员列表
    private List<Account> accountsOnline;
    // 不在线用户列表(未入会或离开频道或掉线的TeamMember)
    private List<Account> accountsOffline;
    // 正在连麦用户
    private List<String> accountsConnecting;

    /**
     * 画面绑定
     */
    private RelativeLayout[] layouts = new RelativeLayout[7];
    /**
     * These four arrays are parallel: index i in each one is the same on-screen slot, filled by
     * bindViews from column i of ids. Slot 0 is used for the initiator in onMemberJoined.
     */
    private AVChatSurfaceViewRenderer[] renderers = new AVChatSurfaceViewRenderer[7];
    private ImageView[] bgs = new ImageView[7];
    private TextView[] names = new TextView[7];
    /**
     * Rows are container, renderer, background image and nickname view; columns are slots 0 to 6.
     * The column order must match across all four rows, because bindViews reads ids[row][i] with
     * the same i for every row.
     */
    private int[][] ids = {{R.id.rl_main, R.id.rl_left1, R.id.rl_left2, R.id.rl_right1, R.id.rl_right2, R.id.rl_right3, R.id.rl_full},
            {R.id.surface_main, R.id.surface_left1, R.id.surface_left2, R.id.surface_right1, R.id.surface_right2, R.id.surface_right3, R.id.surface_full},
            {R.id.bg_img_main, R.id.bg_img_left1, R.id.bg_img_left2, R.id.bg_img_right1, R.id.bg_img_right2, R.id.bg_img_right3, R.id.bg_full},
            {R.id.tv_nick_main, R.id.tv_nick_left1, R.id.tv_nick_left2, R.id.tv_nick_right1, R.id.tv_nick_right2, R.id.tv_nick_right3, R.id.tv_nick_full}};


    /**
     * 启动方法
     *
     * @param context   Intent context
     * @param teamId    群号
     * @param initiator 主持人id
     */
    public static void initiate(Context context, String teamId, String initiator) {
        // Both extras are read back by onIntent, so callers must pass the team id and the
        // initiator account.
        Intent intent = new Intent();
        intent.setClass(context, SpeakerActivity.class);
        intent.putExtra(KEY_INTENT_TEAM_ID, teamId);
        intent.putExtra(KEY_INTENT_INITIATOR, initiator);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must come before initData: the team query callback fills the adapter and the
        // speaker name view, which only exist after binding.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_called);
        onIntent();
        bindViews();
        showSurfaceLayout();
        initData();
        registerObserver(true);
    }


    private void onIntent() {
        // Reads the two extras set by initiate; teamName comes from the locally cached team and is
        // needed by showSurfaceLayout for the title.
        teamId = getIntent().getStringExtra(KEY_INTENT_TEAM_ID);
        initiator = getIntent().getStringExtra(KEY_INTENT_INITIATOR);
        teamName = TeamAction.getInstance().getTeam(teamId).getName();
        KLog.i("teamId = " + teamId + ", initiator = " + initiator + ", teamName = " + teamName);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        // Binds all seven slots. Each container gets its own MyTouchListener with this activity as
        // callback, so touches are reported through oneClick and doubleClick.
        layout_surface = findViewById(R.id.layout_surface_six);
        tv_room_name_id = findViewById(R.id.tv_room_name_id);
        findViewById(R.id.img_camera).setOnClickListener(this);
        for (int i = 0; i < 7; i++) {
            layouts[i] = findViewById(ids[0][i]);
            renderers[i] = findViewById(ids[1][i]);
            bgs[i] = findViewById(ids[2][i]);
            names[i] = findViewById(ids[3][i]);
            layouts[i].setOnTouchListener(new MyTouchListener(this));
        }
        layout_menu = findViewById(R.id.layout_menu);
        tv_mute = findViewById(R.id.tv_mute);
        // The label starts as mute_all, matching isAllMuted being false.
        tv_mute.setText(R.string.mute_all);
        findViewById(R.id.ib_mute).setOnClickListener(this);
        findViewById(R.id.ib_finish_meeting).setOnClickListener(this);
        findViewById(R.id.ib_member).setOnClickListener(this);
        layout_member = findViewById(R.id.layout_member);
        btn_call = findViewById(R.id.btn_call_all_members);
        // The call button is shown on the host screen; after each invite its text and clickability
        // are driven by the countdown handler.
        btn_call.setVisibility(View.VISIBLE);
        btn_call.setOnClickListener(this);
        tv_member_speaker_name = findViewById(R.id.member_speaker_name);
        findViewById(R.id.cl_img_back).setOnClickListener(this);
        findViewById(R.id.img_ic_speaker).setVisibility(View.VISIBLE);
        findViewById(R.id.ib_speaker_mute_self).setVisibility(View.VISIBLE);
        findViewById(R.id.ib_speaker_mute_self).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView_member);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @SuppressLint("SetTextI18n")
    private void showSurfaceLayout() {
        // With isShowSurface set, a back press with no overlay open asks whether to finish the
        // meeting instead of leaving directly.
        isShowSurface = true;
        layout_surface.setVisibility(View.VISIBLE);
        // For example, team name Sales with id 123 gives the title "Sales(123)".
        tv_room_name_id.setText(teamName + "(" + teamId + ")");
    }

    private void initData() {
        // All lists start empty; rendererIndexes is seeded with 1 to 5, so five member slots are
        // free and slots 0 and 6 are never in the pool.
        accountList = new ArrayList<>();
        accountsOnline = new ArrayList<>();
        accountsOffline = new ArrayList<>();
        rendererIndexes = new ArrayList<>();
        accountsConnecting = new ArrayList<>();
        for (int i = 1; i < 6; i++) {
            rendererIndexes.add(i);
        }
        // The initiator is kept out of accountList and shown by mNick in the speaker name view;
        // every other member becomes an Account and starts offline. accountsOffline holds the same
        // Account objects as accountList, so later remove(a) calls match them.
        TeamAction.getInstance().queryTeamMember(teamId, new Callback<List<TeamMember>>() {
            @Override
            public void onSuccess(List<TeamMember> members) {
                for (TeamMember member : members) {
                    if (member.getAccount().equals(initiator)) {
                        initiatorNick = mNick;
                        tv_member_speaker_name.setText(initiatorNick);
                    } else {
                        accountList.add(new Account(member));
                    }
                }
                adapter.setList(accountList);
                accountsOffline.addAll(accountList);
            }
            @Override
            public void onFailed(int code) {
                // If the member query fails, the activity closes with no member list.
                ToastUtil.getInstance().showLong(SpeakerActivity.this, R.string.join_room_failed);
                finish();
            }
            @Override
            public void onException(Throwable exception) {
                ToastUtil.getInstance().showLong(SpeakerActivity.this, R.string.join_room_failed);
                finish();
            }
        });
    }


    /**
     * 呼叫所有成员，尚未创建房间时先创建并加入房间
     */
    private void callAllMembers() {
        // roomId is set before the async create, so a second click while creation is pending goes
        // to the invite branches instead of creating another room. A failed create or join resets
        // roomId to empty, so the next click tries again.
        if (roomId == null || roomId.isEmpty()) {
            // The fresh id is stored before the async create starts.
            roomId = StringUtils.get32UUID();
            AVChatAction.getInstance().createRoom(roomId, "", new Callback<AVChatChannelInfo>() {
                @Override
                public void onSuccess(AVChatChannelInfo avChatChannelInfo) {
                    KLog.i("createRoomSuccess,roomId = " + roomId);
                    // RTC is enabled after the room exists and before the initiator joins it.
                    AVChatAction.getInstance().enableRTC();
                    /**
                     * 发起人加入房间
                     */
                    AVChatAction.getInstance().joinRoom(roomId, new Callback<AVChatData>() {
                        @Override
                        public void onSuccess(AVChatData avChatData) {
                            // Reports the new chat id for this team to the platform; the result is
                            // only logged and does not affect the meeting.
                            syncCreateRoomToPlatform(teamId, avChatData.getChatId());

                            // roomId is now non-empty, so this call falls through to the
                            // all-online check or the invite branch: one click both creates the
                            // room and invites.
                            callAllMembers();
                        }
                        @Override
                        public void onFailed(int code) {
                            roomId = "";
                            ToastUtil.getInstance().showLong(SpeakerActivity.this, R.string.join_room_failed);
                        }
                        @Override
                        public void onException(Throwable exception) {
                            roomId = "";
                            ToastUtil.getInstance().showLong(SpeakerActivity.this, R.string.join_room_failed);
                        }
                    });
                }
                @Override
                public void onFailed(int code) {
                    // A create failure only resets roomId and shows no toast, unlike a join
                    // failure.
                    roomId = "";
                }
                @Override
                public void onException(Throwable exception) {
                    roomId = "";
                }
            });
        } else if (accountList.size() == accountsOnline.size()) {
            // Compares sizes only: with 8 members and 8 online, a dialog is shown instead of
            // sending invites.
            popDialog(R.string.all_members_online);
        } else {
            // Pending ticks are removed before a new first tick is sent, so only one countdown
            // chain runs and the button stays unclickable for about 30 seconds.
            handler.removeMessages(REFRESH_COUNT);
            handler.sendEmptyMessage(REFRESH_COUNT);
            long start = System.currentTimeMillis();
            // Invites only the current offline list and passes the current all-mute flag; the
            // elapsed time logged next covers just this call.
            Msg.getInstance().inviteMember(roomId, teamId, initiator, accountsOffline, isAllMuted);
            KLog.i("呼叫耗时：" + (System.currentTimeMillis() - start) + "ms");
        }
    }

    private void syncCreateRoomToPlatform(String groupID, long newChatId) {
        // Builds a JSON body with the team id and chat id; a failure while building is only
        // logged, and the request is still sent with whatever was put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupid", groupID);
            jsonObject.put("cid", newChatId);

        } catch (Exception e) {
            KLog.e("解析失败：" +e.getMessage());
        }

        // The AES-encrypted JSON string is sent as the single form parameter grouptalkRequest.
        String infoEncrypted = AESUtil.encrypt(jsonObject.toString());
        Map<String, Object> params = new HashMap<>();
        params.put("grouptalkRequest", infoEncrypted);
        OkHttpManager.getInstance().post("http://203.0.113.10:10009/neteasy163/grouptalk", params, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
            }



            @Override
            public void onSuccess(Call call, Response response, String json) {
                try {
                    // Only a reply whose returncode equals 3022 logs the saved chat id; a null
                    // reply or any other code returns silently, and parse errors are caught and
                    // logged.
                    if ( (json == null) || JSONObject.parseObject(json).getInteger("returncode") != 3022 ) {
                        return;
                    }

                    KLog.d("save ChatId success : Chatid = " + newChatId);

                } catch (Exception e) {
                    KLog.e("grouptalkRequest  --- Exception ");

                }

            }

            @Override
            public void onFailure(Call call, Exception e) {
                // Network failures and error responses are only logged; the request is not
                // retried.
                if(e != null) {
                    KLog.e("grouptalkRequest ---- onFailure :" + e.getMessage());

                }
            }

            @Override
            public void onError(Call call, Response response, int errorCode, Exception e) {
                KLog.e("grouptalkRequest ---- onError");

            }
        });
    }

    @Override
    protected void showMainRenderer() {
        // Hides the slot 0 placeholder so the main renderer behind it can be seen.
        bgs[0].setVisibility(View.GONE);
    }

    @Override
    protected void onMemberJoined(String account) {
        // For the initiator, slot 0 shows the video under initiatorNick, the session multi-mode
        // user role parameter is set to 0, and the renderer is bound with the host's current
        // self-mute flag.
        if (account.equals(initiator)) {
            KLog.i("主讲人进入频道");
            bgs[0].setVisibility(View.GONE);
            renderers[0].setVisibility(View.VISIBLE);
            names[0].setText(initiatorNick);
            AVChatManager.getInstance().setParameter(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
            AVChatAction.getInstance().setViewRenderer(initiator, renderers[0], isSelfMuted);
        } else {
            // For any other member: mark them online, set trumpet "1" and mic "2", then send that
            // member alone the current renderViews and all-mute flag so their layout matches the
            // host's.
            memberOnlineChanged(account, true);
            updateMemberState(account, "1", "2");
            Msg.getInstance().speakMsgPtp(CMD_SPEAK_SYNC_WINDOW, teamId, roomId, account, renderViews, isAllMuted);
        }
    }

    @Override
    protected void onMemberLeave(String account) {
        // A leaving member goes back to offline with both states set to "1", and any slot they
        // held is freed.
        memberOnlineChanged(account, false);
        updateMemberState(account, "1", "1");
        // The loop breaks right after removing from renderViews, so the for-each iterator is
        // never advanced over the modified list.
        for (RenderView r : renderViews) {
            if (account.equals(r.getAccount())) {
                removeRenderView(r);
                renderViews.remove(r);
                break;
            }
        }
    }

    @Override
    protected void onTeamMemberChange(List<String> accounts) {
        // accounts is the team's current id list. The first Account not in it is removed from
        // accountList, the adapter and both online lists. The break right after stops the for-each
        // from going on over the changed list, so one call removes at most one member, and the
        // initiator, who is not in accountList, is never removed here.
        for (Account a : accountList) {
            if (accounts.contains(a.getId())) {
                continue;
            }
            accountList.remove(a);
            adapter.removeMember(a);
            boolean removedOnline = accountsOnline.remove(a);
            boolean removedOffline = accountsOffline.remove(a);
            KLog.i("id = " + a.getId() + ",online = " + removedOnline + ",offline = " + removedOffline);
            break;
        }
    }

    @Override
    protected void updateMemberState(String account, String state_trumpet, String state_mic) {
        // Looks the member up by id; an unknown id changes nothing and does not refresh the
        // adapter.
        for (Account a : accountList) {
            if (a.getId().equals(account)) {
                updateMemberState(a, state_trumpet, state_mic);
                break;
            }
        }
    }

    private void updateMemberState(Account account, String state_trumpet, String state_mic) {
        // Null leaves that state unchanged; the mute paths pass null for the mic so only the
        // trumpet state changes.
        if (state_trumpet != null) {
            account.setState_trumpet(state_trumpet);
        }
        if (state_mic != null) {
            account.setState_mic(state_mic);
        }
        adapter.update();
    }

    @Override
    protected void showRenderView(RenderView rv) {
        // Binds the member's stream to the slot at rv.getIndex() with its mic flag, then updates
        // the slot's visuals. Any exception is logged and not rethrown.
        try {
            KLog.i("显示" + rv.getAccount() + "的画面，显示在第" + rv.getIndex() + "号位");
            AVChatAction.getInstance().setViewRenderer(rv.getAccount(), renderers[rv.getIndex()], rv.isMicMute());
            updateRenderers(rv);
        } catch (Exception e) {
            KLog.e(e.getMessage());
        }
    }


    @Override
    protected void removeRenderView(RenderView rv) {
        // The freed index goes back into the pool. The caller removes rv from renderViews
        // itself.
        int position = rv.getIndex();
        KLog.i("移除第" + position + "号位的画面");
        AVChatAction.getInstance().disSurfaceView(rv.getAccount());
        // The slot goes back to its placeholder image, with the renderer hidden and the name
        // cleared.
        bgs[position].setVisibility(View.VISIBLE);
        renderers[position].setVisibility(View.GONE);
        names[position].setText("");
        rendererIndexes.add(rv.getIndex());
    }

    private void updateRenderers(RenderView rv) {
        int position = rv.getIndex();
        // The camera flag picks between the live renderer and the placeholder image for this slot.
        if (rv.isHasCamera()) {
            renderers[position].setVisibility(View.VISIBLE);
            bgs[position].setVisibility(View.GONE);
        } else {
            renderers[position].setVisibility(View.GONE);
            bgs[position].setVisibility(View.VISIBLE);
        }
        // Falls back to the account id when no nick is known and writes the chosen name into the
        // matching Account; the member list shows it after the next adapter.update.
        String name = rv.getNick() == null ? rv.getAccount() : rv.getNick();
        names[position].setText(name);
        for (Account a : accountList) {
            if (a.getId().equals(rv.getAccount())) {
                a.setNick(name);
                break;
            }
        }
    }


    /**
     * Only ids found in accountList are handled, so the initiator and unknown ids change neither
     * list. Joining moves the Account from offline to online and leaving does the reverse; the
     * counts are then logged.
     */
    private void memberOnlineChanged(String id, boolean join) {
        KLog.i("id = " + id + ",join = " + join);
        for (Account a : accountList) {
            if (!a.getId().equals(id)) {
                continue;
            }
            if (join) {
                accountsOffline.remove(a);
                if (accountList.contains(a)) {
                    accountsOnline.add(a);
                }
            } else {
                accountsOnline.remove(a);
                if (accountList.contains(a)) {
                    accountsOffline.add(a);
                }
            }
            KLog.i("all = " + accountList.size() + ",online = " + accountsOnline.size() + ",offline = " + accountsOffline.size());
            break;
        }
    }


    private void popDialog(int stringId) {
        // The positive button acts on only two messages: is_continue calls callAllMembers and
        // is_finish_meeting finishes. Every other message, such as network_disconnect or
        // members_online_is_full, only closes the dialog.
        new MyDialog.Builder(this).setMessage(stringId).setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (stringId == R.string.is_continue) {
                    callAllMembers();
                } else if (stringId == R.string.is_finish_meeting) {
                    finish();
                }
            }
        }).create().show();
    }


    @Override
    protected void onDestroy() {
        // 主持人关闭界面时发送关闭房间消息
        Msg.getInstance().speakTeamMsg(CMD_CLOSE_MEETING, teamId, roomId, isAllMuted);
        // Stops the countdown so no pending tick updates the button after the activity is
        // destroyed.
        handler.removeMessages(REFRESH_COUNT);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Each press closes one layer: the member list first, then the menu, then the finish
        // dialog while the surface is shown.
        if (isShowMember) {
            isShowMember = false;
            layout_member.setVisibility(View.GONE);
        } else if (isShowMenu) {
            isShowMenu = false;
            layout_menu.setVisibility(View.GONE);
        } else if (isShowSurface) {
            popDialog(R.string.is_finish_meeting);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call_all_members: // 呼叫所有成员
                // On Wi-Fi the call needs confirmation through the is_continue dialog, whose
                // positive button calls callAllMembers; on mobile data it calls directly; any
                // other state shows the network dialog.
                if (NetWork.getInstance().getConnectedType() == ConnectivityManager.TYPE_WIFI) // wifi状态下需二次确认
                {
                    popDialog(R.string.is_continue);
                } else if (NetWork.getInstance().getConnectedType() == ConnectivityManager.TYPE_MOBILE) // 移动数据不需二次确认
                {
                    callAllMembers();
                } else {
                    popDialog(R.string.network_disconnect); // 无网络无法呼叫
                }
                break;
            case R.id.img_camera: // 切换摄像头
                // Switching the camera is ignored until a room id exists.
                if (roomId == null || roomId.isEmpty()) {
                    break;
                }
                AVChatAction.getInstance().switchCamera();
                break;
            case R.id.ib_mute: // 主讲人全员禁麦
                // Besides the team broadcast, only members currently on screen have their state
                // set locally ("3" muted, "2" open). Members not in renderViews keep their
                // state.
                isAllMuted = !isAllMuted;
                KLog.i("isAllMuted = " + isAllMuted);
                findViewById(R.id.ib_mute).setBackgroundResource(isAllMuted ? R.drawable.pic_mute_true : R.drawable.pic_mute_false);
                tv_mute.setText(isAllMuted ? R.string.mute_cancel : R.string.mute_all);
                // The broadcast command follows the new flag value: close all mics when muting,
                // open them when unmuting.
                String mute_all_action = isAllMuted ? CMD_ALL_CLOSE_MIC : CMD_ALL_OPEN_MIC;
                Msg.getInstance().speakTeamMsg(mute_all_action, teamId, roomId, isAllMuted);
                for (RenderView r : renderViews) {
                    updateMemberState(r.getAccount(), isAllMuted ? "3" : "2", null);
                    r.setMicMute(isAllMuted);
                }
                break;
            case R.id.ib_speaker_mute_self: // 主持人禁麦
                // Mutes or unmutes local audio and tells the team. The slot 0 renderer is not
                // rebound here; isSelfMuted is next read when the initiator's join binds slot 0.
                isSelfMuted = !isSelfMuted;
                KLog.i("isSelfMuted = " + isSelfMuted);
                AVChatManager.getInstance().muteLocalAudio(isSelfMuted);
                findViewById(R.id.ib_speaker_mute_self).setBackgroundResource(isSelfMuted ? R.drawable.ic_mute_true : R.drawable.ic_mute_false);
                String mute_self_action = isSelfMuted ? CMD_INITIATOR_MIC_MUTE : CMD_INITIATOR_MIC_OPEN;
                Msg.getInstance().speakTeamMsg(mute_self_action, teamId, roomId, isSelfMuted);
                break;
            case R.id.ib_member:
                // ib_member shows the member list and cl_img_back hides it, each keeping
                // isShowMember in step.
                isShowMember = true;
                layout_member.setVisibility(View.VISIBLE);
                break;
            case R.id.cl_img_back:
                isShowMember = false;
                layout_member.setVisibility(View.GONE);
                break;
            case R.id.ib_finish_meeting:
                popDialog(R.string.is_finish_meeting);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickMic(final Account a) {
        KLog.i("onClickMic," + a.toString());
        // Mic state "2" asks to bring the member into the mic queue; any other state offers to
        // remove them.
        if (a.getState_mic().equals("2")) { // 加入麦序
            // Checked in order: more than 249 online gives only_speaker; otherwise more than 99
            // online, or no free slot index, gives members_online_is_full. For example, 100 online
            // shows members_online_is_full.
            if (accountsOnline.size() > 249) {
                popDialog(R.string.only_speaker);
            } else if (accountsOnline.size() > 99 || rendererIndexes.isEmpty()) {
                popDialog(R.string.members_online_is_full);
            } else {
                // accountsConnecting blocks a second mode-change request for the same member while
                // one is pending. The id is removed on success, failure or exception, so a new
                // attempt is possible afterwards.
                if (accountsConnecting.contains(a.getId())) {
                    return;
                }
                accountsConnecting.add(a.getId());
                KLog.i("connecting size = " + accountsConnecting.size());
                // Sends the mode-change command for this member; the callback only clears the
                // pending mark and binds no slot.
                Msg.getInstance().changeMode(CMD_CHANGE_MODE, teamId, roomId, a.getId(), isAllMuted, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        accountsConnecting.remove(a.getId());
                    }
                    @Override
                    public void onFailed(int code) {
                        accountsConnecting.remove(a.getId());
                    }
                    @Override
                    public void onException(Throwable exception) {
                        accountsConnecting.remove(a.getId());
                    }
                });
            }
        } else { // 离开麦序
            // After confirmation, the member's renderView is found, their state is reset to
            // "1"/"2", the slot is freed, the team is told to remove them, and the view is dropped
            // from renderViews. A member without a view changes nothing.
            new MyDialog.Builder(this)
                    .setMessage("是否将成员" + a.getNick() + "移除连麦")
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (RenderView r : renderViews) {
                                if (r.getAccount().equals(a.getId())) {
                                    updateMemberState(a, "1", "2");
                                    removeRenderView(r);
                                    Msg.getInstance().speakTeamMsg(CMD_REMOVE_ACCOUNT, teamId, roomId, r.getAccount(), isAllMuted);
                                    renderViews.remove(r);
                                    break;
                                }
                            }
                        }
                    }).create().show();
        }
    }


    @Override
    protected void speakerMuteAll(boolean allMuted) {

    }

    @Override
    public void onClickTrumpet(Account a) {
        // State "2" means the click mutes: it sends the close command and sets "3". Any other
        // state sends the open command and sets "2". Every renderView for that account gets the
        // new mic flag.
        boolean mute = a.getState_trumpet().equals("2");
        KLog.i("onClickTrumpet, " + a.toString() + ",mute = " + mute);
        String action = mute ? CMD_SPEAK_CLOSE_MIC : CMD_SPEAK_OPEN_MIC;
        Msg.getInstance().speakTeamMsg(action, teamId, roomId, a.getId(), mute);
        updateMemberState(a, mute ? "3" : "2", null);
        for (RenderView r : renderViews) {
            if (r.getAccount().equals(a.getId())) {
                r.setMicMute(mute);
            }
        }
    }

    @Override
    public void oneClick(View v) {
        // A single tap on any slot flips the menu overlay and its flag together.
        layout_menu.setVisibility(isShowMenu ? View.GONE : View.VISIBLE);
        isShowMenu = !isShowMenu;
    }

    @Override
    public void doubleClick(View v) {

    }


    /**
     * 频道呼叫定时刷新
     */
    private static final int REFRESH_COUNT = 301;
    /**
     * Example: the first tick shows "30s", and each later tick one second apart counts down to
     * "1s". The next tick finds countDown at 0, so the button becomes clickable again, shows
     * click_to_call, and countDown returns to 30.
     */
    private int countDown = 30;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_COUNT) {
                if (countDown > 0) {
                    btn_call.setClickable(false);
                    SpannableString spannableString = new SpannableString(countDown + "s");
                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(9, true);
                    // Only the trailing "s" is set to 9 dip; the number keeps the button's normal
                    // text size.
                    spannableString.setSpan(absoluteSizeSpan, spannableString.length() - 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    btn_call.setText(spannableString);
                    // The next tick is scheduled before the decrement, so the chain keeps going
                    // until a tick sees zero.
                    handler.sendEmptyMessageDelayed(REFRESH_COUNT, 1000);
                    countDown--;
                } else {
                    btn_call.setClickable(true);
                    btn_call.setText(R.string.click_to_call);
                    countDown = 30;
                }
            }
        }
    };
}
