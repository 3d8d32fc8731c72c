/*
 * Runs the callee side of a team video meeting: it shows an incoming-invitation screen, then a
 * meeting screen with seven video slots, a menu toggled by tapping, and a member list. onCreate
 * and onNewIntent both read the launch extras through onIntent and then call showCalledLayout.
 * That method either waits for the user, finishing the activity after 30 seconds, or goes straight
 * to showSurfaceLayout. showSurfaceLayout applies the mute state, loads team members through
 * initData and joins the room. The overridden hooks below keep the slot views and accountsOnline
 * in step as members join, show video and leave.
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
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.misavel.mobile_meeting.App.AppConfig;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.http.NetWork;
import com.misavel.mobile_meeting.nim.Msg.Msg;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.meeting.entity.Account;
import com.misavel.mobile_meeting.ui.meeting.entity.MyTouchListener;
import com.misavel.mobile_meeting.ui.meeting.entity.RenderView;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.view.MyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * teamId, roomId, initiator, initiatorNick, mAccId and renderViews are not declared here, so they
 * are inherited from BaseMeetingActivity. Taps on the video slots arrive through the
 * MyTouchCallBack methods.
 */
public class CalledActivity extends BaseMeetingActivity implements View.OnClickListener,MyTouchListener.MyTouchCallBack {

    private ConstraintLayout layout_called;
    private TextView tv_called;

    private ConstraintLayout layout_surface;
    private TextView tv_room_name_id;
    /**
     * Four parallel slot arrays indexed 0 to 6, filled together in bindViews from the matching
     * columns of ids.
     */
    private RelativeLayout[] layouts = new RelativeLayout[7];
    private AVChatSurfaceViewRenderer[] renderers = new AVChatSurfaceViewRenderer[7];
    private ImageView[] bgs = new ImageView[7];
    private TextView[] names = new TextView[7];

    private ConstraintLayout layout_menu;
    private TextView tv_mute;     //静音按钮，当前是否开启了静音
    private boolean isSelfMute;             //自己是否开启了静音
    /**
     * While this is true, the mute button only shows a dialog and cannot unmute.
     */
    private boolean mutedBySpeaker;         //是否被主讲人静音

    private ConstraintLayout layout_member;
    private TextView tv_member_speaker_name;
    private RecyclerView member_recyclerView;
    private MemberAdapter adapter;

    private boolean isShowSurface;          //是否正在参与视频会议，此时应拦截返回键
    private boolean isShowMenu;             //是否显示菜单按钮，单击屏幕切换。此时需要拦截返回键
    private boolean isShowMember;           //是否显示成员列表，单击后退按钮切换，此时优先拦截返回键。
    /**
     * Team members other than the initiator and ourselves, sorted. An account is copied from here
     * into accountsOnline when its video appears.
     */
    private List<Account> accountList;
    /**
     * Accounts shown in the member list. It starts with only our own account and grows or shrinks
     * as render views are shown or removed.
     */
    private List<Account> accountsOnline;
    /**
     * Message 300 is the timeout for an unanswered invitation. showCalledLayout posts it with a
     * 30-second delay and showSurfaceLayout removes it, so the activity finishes only if the call
     * is not answered in time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 300)
                finish();
        }
    };
    /**
     * Rows hold container layouts, video renderers, placeholder images and nickname labels. Column
     * i of every row is slot i, so bindViews fills all four arrays in one loop. Slot 0 is the main
     * view, which onMemberJoined reserves for the initiator.
     */
    private int[][] ids = {{R.id.rl_main, R.id.rl_left1, R.id.rl_left2, R.id.rl_right1, R.id.rl_right2, R.id.rl_right3, R.id.rl_full},
            {R.id.surface_main, R.id.surface_left1, R.id.surface_left2, R.id.surface_right1, R.id.surface_right2, R.id.surface_right3, R.id.surface_full},
            {R.id.bg_img_main, R.id.bg_img_left1, R.id.bg_img_left2, R.id.bg_img_right1, R.id.bg_img_right2, R.id.bg_img_right3, R.id.bg_full},
            {R.id.tv_nick_main, R.id.tv_nick_left1, R.id.tv_nick_left2, R.id.tv_nick_right1, R.id.tv_nick_right2, R.id.tv_nick_right3, R.id.tv_nick_full}
    };

    /**
     * An empty roomId makes showCalledLayout skip the ringing screen and open the meeting view
     * without joining any room.
     */
    public static void open(@NonNull Context context, @NonNull String teamId, @NonNull String initiator) {
        open(context, teamId, "", initiator, false);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. FLAG_ACTIVITY_SINGLE_TOP
     * sends a repeat invitation to onNewIntent of an instance already on top, instead of creating
     * a second one.
     */
    public static void open(Context context, String teamId, String roomId, String initiator, boolean mutedBySpeaker) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClass(context, CalledActivity.class);
            intent.putExtra(KEY_INTENT_TEAM_ID, teamId);
            intent.putExtra(KEY_INTENT_ROOM_ID, roomId);
            intent.putExtra(KEY_INTENT_INITIATOR, initiator);
            intent.putExtra(KEY_INTENT_MIC_STATE, mutedBySpeaker);    //主讲人静音，所有人加入频道时，检查是否被主讲人静音
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            KLog.e("解析失败：" + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_called);

        // Passing null makes onIntent read getIntent(). This must run before showCalledLayout,
        // which needs roomId and teamName.
        onIntent(null);
        bindViews();
        showCalledLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new invitation closes the overlay panels and resets their flags, so onBackPressed
        // starts again from the plain screen.
        layout_member.setVisibility(View.GONE);
        layout_menu.setVisibility(View.GONE);
        isShowMember = false;
        isShowMenu = false;

        onIntent(intent);
        // Marks a call as in progress. showCalledLayout clears it again when the new invitation
        // has no room id.
        AppConfig.getInstance().setAVChatting(true);
        showCalledLayout();
    }

    /**
     * newIntent is null on first creation, so the extras come from getIntent(). onNewIntent passes
     * its intent in, because getIntent() still returns the original intent unless setIntent is
     * called.
     */
    private void onIntent(Intent newIntent) {
        if (newIntent != null) {
            teamId = newIntent.getStringExtra(KEY_INTENT_TEAM_ID);
            roomId = newIntent.getStringExtra(KEY_INTENT_ROOM_ID);
            initiator = newIntent.getStringExtra(KEY_INTENT_INITIATOR);
            mutedBySpeaker = newIntent.getBooleanExtra(KEY_INTENT_MIC_STATE, false);
        } else {
            Intent intent = getIntent();
            teamId = intent.getStringExtra(KEY_INTENT_TEAM_ID);
            roomId = intent.getStringExtra(KEY_INTENT_ROOM_ID);
            initiator = intent.getStringExtra(KEY_INTENT_INITIATOR);
            mutedBySpeaker = intent.getBooleanExtra(KEY_INTENT_MIC_STATE, false);
        }
        teamName = TeamAction.getInstance().getTeam(teamId).getName();
        KLog.i("teamId = " + teamId + ",teamName = " + teamName + ", roomId = " + roomId +
                ", initiator = " + initiator + ", mutedBySpeaker = " + mutedBySpeaker);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {

        layout_called = findViewById(R.id.layout_called);
        tv_called = findViewById(R.id.txt_tv_called_room);
        findViewById(R.id.ib_refuse).setOnClickListener(this);
        findViewById(R.id.ib_answer).setOnClickListener(this);

        layout_surface = findViewById(R.id.layout_surface_six);
        tv_room_name_id = findViewById(R.id.tv_room_name_id);
        findViewById(R.id.img_camera).setOnClickListener(this);

        for (int i = 0; i < 7; i++) {
            layouts[i] = findViewById(ids[0][i]);
            renderers[i] = findViewById(ids[1][i]);
            bgs[i] = findViewById(ids[2][i]);
            names[i] = findViewById(ids[3][i]);
            // Each slot gets its own MyTouchListener with this activity as the callback, so a tap
            // on any slot reaches oneClick or doubleClick.
            layouts[i].setOnTouchListener(new MyTouchListener(this));
        }

        layout_menu = findViewById(R.id.layout_menu);
        tv_mute = findViewById(R.id.tv_mute);
        findViewById(R.id.ib_mute).setOnClickListener(this);
        findViewById(R.id.ib_finish_meeting).setOnClickListener(this);
        findViewById(R.id.ib_member).setOnClickListener(this);

        layout_member = findViewById(R.id.layout_member);
        findViewById(R.id.cl_img_back).setOnClickListener(this);

        // The speaker heading is always shown. Its name label is filled with initiatorNick once
        // the member query in initData succeeds.
        findViewById(R.id.tv_member_speaker).setVisibility(View.VISIBLE);
        tv_member_speaker_name = findViewById(R.id.member_speaker_name);
        member_recyclerView = findViewById(R.id.recyclerView_member);
        member_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // initData and the render-view hooks pass accountsOnline here with isCalled true, so every
        // listed nickname is drawn in the online color.
        adapter = new MemberAdapter();
        member_recyclerView.setAdapter(adapter);
    }

    /**
     * 显示被叫界面
     */
    @SuppressLint("SetTextI18n")
    private void showCalledLayout() {
        // There are three outcomes. With no room id, the meeting view opens at once. With the
        // auto_answer preference set (false by default), ringing is also skipped. Otherwise the
        // ringing screen shows and the timeout is armed. roomId is expected to be non-null here.
        if (roomId.isEmpty()) {
            showSurfaceLayout();
            AppConfig.getInstance().setAVChatting(false);
        } else if ((boolean) PreferencesUtil.getInstance().getSharedPreference("auto_answer", false))
            showSurfaceLayout();
        else {
            layout_called.setVisibility(View.VISIBLE);
            layout_surface.setVisibility(View.GONE);
            tv_called.setText(String.format(getResources().getString(R.string.txt_called), teamName));
            // Removing the message first means a second invitation restarts the full 30 * 1000 ms
            // countdown, instead of leaving an older one pending.
            handler.removeMessages(300);
            handler.sendEmptyMessageDelayed(300, 30 * 1000);
        }
    }

    /**
     * 显示视频会议界面
     */
    @SuppressLint("SetTextI18n")
    private void showSurfaceLayout() {
        // Setting isShowSurface makes the back key ask for confirmation instead of closing the
        // activity.
        isShowSurface = true;
        // Cancels the ringing timeout, so answering is not undone 30 seconds later.
        handler.removeMessages(300);
        layout_called.setVisibility(View.GONE);
        layout_surface.setVisibility(View.VISIBLE);

        //设置标题栏内容
        tv_room_name_id.setText(teamName + "(" + teamId + ")");

        //确认mute状态
        isSelfMute = mutedBySpeaker;
        muteSelf();

        // The member lists are rebuilt each time the meeting view opens.
        initData();

        if (!roomId.isEmpty()) {
            registerObserver(true);
            AVChatAction.getInstance().enableRTC();
            // Without a room id nothing is joined. A failed or throwing join shows a toast and
            // closes the activity, and success needs no action here.
            AVChatAction.getInstance().joinRoom(roomId, new Callback<AVChatData>() {
                @Override
                public void onSuccess(AVChatData data) {
                }

                @Override
                public void onFailed(int code) {
                    ToastUtil.getInstance().showLong(CalledActivity.this, R.string.join_room_failed);
                    CalledActivity.this.finish();
                }

                @Override
                public void onException(Throwable exception) {
                    ToastUtil.getInstance().showLong(CalledActivity.this, R.string.join_room_failed);
                    CalledActivity.this.finish();
                }
            });
        }
    }

    /**
     * Recreates both lists, then fills them from the team member query. The initiator only
     * supplies initiatorNick (team nick, else account id), our own account goes into
     * accountsOnline, and everyone else goes into accountList. Example: members A (initiator), B
     * (us) and C give accountsOnline [B] and accountList [C]. A failed query leaves both lists
     * empty and the speaker name unset.
     */
    private void initData() {

        accountList = new ArrayList<>();
        accountsOnline = new ArrayList<>();
        TeamAction.getInstance().queryTeamMember(teamId, new Callback<List<TeamMember>>() {
            @Override
            public void onSuccess(List<TeamMember> members) {
                for (TeamMember member : members) {
                    if (member.getAccount().equals(initiator)) {
                        if (member.getTeamNick() != null)
                            initiatorNick = member.getTeamNick();
                        else
                            initiatorNick = initiator;
                    } else if (member.getAccount().equals(mAccId)) {
                        accountsOnline.add(new Account(member));
                    } else {
                        accountList.add(new Account(member));
                    }
                }
                // MemberAdapter copies the list, so later changes to accountsOnline appear only
                // after another setList call.
                adapter.setList(accountsOnline, true);
                Collections.sort(accountList);
                tv_member_speaker_name.setText(initiatorNick);
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    @Override
    protected void showMainRenderer() {
        // Only hides the slot-0 placeholder. The initiator's stream is attached to that slot in
        // onMemberJoined.
        bgs[0].setVisibility(View.GONE);
    }

    @Override
    protected void onMemberJoined(String accId) {
        // The initiator always takes slot 0, the main view. Its renderer is attached with false
        // for the flag that showRenderView takes from isMicMute.
        if (accId.equals(initiator)) {
            KLog.i("主讲人进入频道");
            bgs[0].setVisibility(View.GONE);
            renderers[0].setVisibility(View.VISIBLE);
            names[0].setText(initiatorNick);
            AVChatAction.getInstance().setViewRenderer(accId, renderers[0], false);
        } else
            updateMemberState(accId, "1", "2");
    }

    @Override
    protected void onMemberLeave(String accId) {
        // When the initiator leaves, the meeting ends for this callee.
        if (!accId.equals(initiator)) {
            updateMemberState(accId, "1", "1");
            for (RenderView renderView : renderViews) {
                if (accId.equals(renderView.getAccount())) {
                    removeRenderView(renderView);
                    // Breaking right after the removal stops the for-each from continuing over a
                    // list it just modified, which would throw ConcurrentModificationException.
                    renderViews.remove(renderView);
                    break;
                }
            }
        } else {
            ToastUtil.getInstance().showLong(this, "主讲人已解散会议");
            finish();
        }
    }

    @Override
    protected void updateMemberState(String account, String state_trumpet, String state_mic) {
        KLog.i("accId = " + account + ",trumpet = " + state_trumpet + ",mic = " + state_mic);
        // Only our own state is acted on here. A trumpet state of "1" leaves the mute state
        // untouched; "3" mutes; any other value unmutes.
        if (account.equals(mAccId)) {
            if (state_trumpet.equals("1"))
                return;
            isSelfMute = state_trumpet.equals("3");
            muteSelf();
        }
    }

    @Override
    protected void showRenderView(RenderView view) {
        try {
            KLog.i("显示" + view.getAccount() + "的画面，显示在第" + view.getIndex() + "号位");
            // view.getIndex() picks the slot. An index outside 0 to 6 throws before the renderer
            // is attached and is caught and logged below.
            AVChatAction.getInstance().setViewRenderer(view.getAccount(), renderers[view.getIndex()], view.isMicMute());
            updateRenderers(view);
            // The contains check relies on Account equality, so an account already listed is not
            // added twice. Our own account is never in accountList, so this loop never adds it.
            for (Account account : accountList) {
                if (view.getAccount().equals(account.getId())) {
                    if (accountsOnline.contains(account)) {
                        KLog.i("accountsOnline contains " + account.toString());
                    } else {
                        // The add runs inside the log call, so it must be kept if this logging
                        // line is changed.
                        KLog.i("accountsOnline add " + accountsOnline.add(account) + "," + account.toString());
                    }
                    break;
                }
            }
            adapter.setList(accountsOnline,true);
        } catch (Exception e) {
            KLog.e(e.getMessage());
        }
    }

    @Override
    protected void removeRenderView(RenderView view) {
        // Frees the slot by detaching the account's surface, showing the placeholder and clearing
        // the name. Our own account is kept in accountsOnline, so it stays in the member list.
        int index = view.getIndex();
        KLog.i("移出第" + index + "号位的画面");
        AVChatAction.getInstance().disSurfaceView(view.getAccount());
        bgs[index].setVisibility(View.VISIBLE);
        renderers[index].setVisibility(View.GONE);
        names[index].setText("");

        for (Account account : accountList) {
            if (view.getAccount().equals(account.getId()) && !view.getAccount().equals(mAccId)) {
                // The removal runs inside the log call, so it must be kept if this logging line is
                // changed.
                KLog.i("accountsOnline remove " + accountsOnline.remove(account) + "," + account.toString());
                break;
            }
        }
        adapter.setList(accountsOnline,true);
    }

    private void updateRenderers(RenderView renderView) {
        int index = renderView.getIndex();
        if (renderView.isHasCamera()) {
            renderers[index].setVisibility(View.VISIBLE);
            bgs[index].setVisibility(View.GONE);
        } else {
            renderers[index].setVisibility(View.GONE);
            bgs[index].setVisibility(View.VISIBLE);
        }
        // Falls back to the account id when no nickname is known.
        names[index].setText(renderView.getNick() == null ? renderView.getAccount() : renderView.getNick());
    }

    @Override
    protected void speakerMuteAll(boolean mutedBySpeaker) {
        this.mutedBySpeaker = mutedBySpeaker;
        this.isSelfMute = this.mutedBySpeaker;
        muteSelf();
    }

    /**
     * The one place that applies isSelfMute. It sets the button image, the button label (which
     * offers the opposite action) and the local microphone through AVChatManager.
     */
    private void muteSelf() {
        KLog.i("isSelfMute = " + isSelfMute);
        findViewById(R.id.ib_mute).setBackgroundResource(isSelfMute ? R.drawable.pic_mute_true : R.drawable.pic_mute_false);
        tv_mute.setText(isSelfMute ? R.string.mute_cancel : R.string.mute_self);
        AVChatManager.getInstance().muteLocalAudio(isSelfMute);
    }

    /**
     * The positive button's action depends on the message. The exit prompt finishes the activity,
     * the Wi-Fi continue prompt opens the meeting view, and any other message, such as
     * muted_by_speaker, only informs.
     */
    private void popDialog(int stringId) {
        new MyDialog.Builder(this)
                .setMessage(stringId)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (stringId == R.string.is_exit_meeting)
                            finish();
                        else if (stringId == R.string.is_continue)
                            showSurfaceLayout();
                    }
                })
                .create()
                .show();
    }

    /**
     * We count as online only once our own render view is in renderViews; camera switching and
     * mute notices wait for that.
     */
    private boolean isOnline() {
        for (RenderView renderView : renderViews) {
            if (renderView.getAccount().equals(mAccId))
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Closes the innermost overlay first: the member list, then the menu, then a leave
        // confirmation while in the meeting. Only the ringing screen falls through to the default
        // back action.
        if (isShowMember) {
            isShowMember = false;
            layout_member.setVisibility(View.GONE);
        } else if (isShowMenu) {
            isShowMenu = false;
            layout_menu.setVisibility(View.GONE);
        } else if (isShowSurface) {
            popDialog(R.string.is_exit_meeting);
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_refuse:
                finish();
                break;
            case R.id.ib_answer:
                // On Wi-Fi the user must confirm before joining.
                if (NetWork.getInstance().getConnectedType() == ConnectivityManager.TYPE_WIFI)
                    popDialog(R.string.is_continue);
                else
                    showSurfaceLayout();
                break;
            case R.id.img_camera:
                if (isOnline())
                    AVChatAction.getInstance().switchCamera();
                break;
            case R.id.ib_mute:
                // A speaker's mute cannot be lifted locally. The dialog explains this and the mute
                // state stays as it is.
                if (mutedBySpeaker) {
                    popDialog(R.string.muted_by_speaker);
                    return;
                }
                isSelfMute = !isSelfMute;
                muteSelf();
                String muteCmd = isSelfMute ? CMD_CALLED_CLOSE_MIC : CMD_CALLED_OPEN_MIC;
                if (isOnline())
                    Msg.getInstance().calledTeamMsg(muteCmd, teamId, roomId);
                break;
            case R.id.ib_finish_meeting:
                popDialog(R.string.is_exit_meeting);
                break;
            case R.id.ib_member:
                isShowMember = true;
                layout_member.setVisibility(View.VISIBLE);
                break;
            case R.id.cl_img_back:
                isShowMember = false;
                layout_member.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void oneClick(View v) {
        // Reads the old flag before flipping it. Example: with the menu hidden (false), it becomes
        // VISIBLE and the flag turns true.
        layout_menu.setVisibility(isShowMenu ? View.GONE : View.VISIBLE);
        isShowMenu = !isShowMenu;
    }

    @Override
    public void doubleClick(View v) {
    }

    @Override
    protected void onTeamMemberChange(List<String> accounts) {

    }
}
