/*
 * Shows one room (a team) whose name and id arrive as intent extras, then looks the team up to
 * find out whether the current user created it. The creator sees a dismiss button and every other
 * member sees a quit button. Either button opens a confirm dialog before the team action runs. A
 * successful dismiss also posts the encrypted team id to the platform server. Both dismiss and
 * quit then pass the room id to the room refresh listener and close the screen. Joining opens the
 * speaker screen for the creator and the called screen for others, but only after the lookup has
 * stored mTeam.
 */
package com.misavel.mobile_meeting.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.manager.RefreshRoomManager;
import com.misavel.mobile_meeting.ui.meeting.CalledActivity;
import com.misavel.mobile_meeting.ui.meeting.SpeakerActivity;
import com.misavel.mobile_meeting.utils.AESUtil;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.view.MyDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class RoomInfoActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = "RoomInfoActivity";
    private TextView roomTitle;
    private TextView roomName;
    private TextView roomId;
    /**
     * Set only by a successful lookup in initDismissOrQuitButton. It stays null while the lookup
     * is pending or after it fails, and joinRoom does nothing in that case.
     */
    Team mTeam = null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        KLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);

        //Initialize UI
        bindViews();
        //Initialize logic
        Bundle data = getIntent().getExtras();
        // The extras must be present and carry room_name and room_id, the keys AddrBookTeamAdapter
        // puts. The same name fills both the title and the name field.
        String name = data.getString("room_name");
        roomTitle.setText(name);
        roomName.setText(name);
        roomId.setText(data.getString("room_id"));
        // Must run after the id text is set, because the lookup reads the room id back from the
        // roomId view.
        initDismissOrQuitButton();
    }

    /**
     * Binds the three labels and registers this activity as the click handler for the back frame
     * and the join, dismiss and quit buttons, which onClick tells apart by view id.
     */
    private void bindViews() {
        findViewById(R.id.room_back_frame).setOnClickListener(this);
        roomTitle = findViewById(R.id.tv_room_title);
        roomName = findViewById(R.id.tv_room_account);
        roomId = findViewById(R.id.tv_room_id);
        findViewById(R.id.bt_join_now).setOnClickListener(this);
        findViewById(R.id.bt_dismiss_room).setOnClickListener(this);
        findViewById(R.id.bt_quit_room).setOnClickListener(this);
    }

    /**
     * 判断是不是群主
     * */
    private boolean isCreator(String creator){
        // Compares the stored login account with the given creator account; equal strings mean the
        // current user created the team.
        String account = PreferencesUtil.getInstance().getUserAccount();
        if(account.equals(creator))
            return true;
        else
            return false;
    }

    /**
     * 群主显示解散按钮，其他成员显示退出按钮；
     * 隐藏的按钮用 INVISIBLE，仍然占位置。
     */

    private void initDismissOrQuitButton(){
       // Until onSuccess runs, both buttons keep the visibility set in the layout, and a failed
       // lookup never changes them.
       TeamAction.getInstance().getTeam(roomId.getText().toString(), new Callback<Team>() {
            @Override
            public void onSuccess(Team team) {
                KLog.i("获取房间成功，判断是不是创建者");
                // Cached for joinRoom, which needs the team id and the creator account.
                mTeam = team;
                //是群主
                findViewById(R.id.bt_dismiss_room).setVisibility(isCreator(team.getCreator()) ? View.VISIBLE: View.INVISIBLE);
                //不是群主
                findViewById(R.id.bt_quit_room).setVisibility(isCreator(team.getCreator()) ? View.INVISIBLE: View.VISIBLE);

            }

            @Override
            public void onFailed(int code) {
                // Failure is only logged; mTeam stays null, so the join button has no effect.
                KLog.e("获取房间失败！");
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("获取房间失败！");
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.room_back_frame:
                finish();
                break;
            case R.id.bt_join_now:
                joinRoom();
                break;
            case R.id.bt_dismiss_room:
                // Both buttons pass confirm as true, so the positive button always runs the action
                // that matches the message id.
                showDialog(R.string.confirmDismissRoom,true);
                break;
            case R.id.bt_quit_room:
                showDialog(R.string.confirmQuitRoom,true);
                break;
            default:
                break;
        }
    }

    /**
     * The message resource id also selects the action. The positive button runs dismissTeam for
     * confirmDismissRoom and quitTeam for confirmQuitRoom, and any other id does nothing. The
     * negative button only closes the dialog.
     */
    private void showDialog(int stringId, boolean confirm) {
        new MyDialog.Builder(this)
                . setMessage(stringId)
                . setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirm) {
                            if (stringId == R.string.confirmDismissRoom) {
                               dismissTeam();
                            }else if(stringId == R.string.confirmQuitRoom){
                                quitTeam();
                            }
                        }
                    }
                })
                . setNegativeButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                . create()
                .show();
    }

    //群主解散业务房间，会话房间跟着走
    public void dismissTeam() {
        // The room id is read back from the label set in onCreate, so it is the same id that the
        // lookup used.
        TeamAction.getInstance().dismissTeam(roomId.getText().toString(), new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                KLog.i("成功解散房间 ："+roomId.getText().toString());
                // The platform request is started here and not awaited, so finish runs whatever
                // the server answers.
                syncDismissedTeamToPlatform(roomId.getText().toString());
                //now quit
                if(RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null){
                    //when exit,refresh the widget
                    RefreshRoomManager.getInstance().getListener().refreshRoom(null,null,roomId.getText().toString());
                }
                // Closing here returns the user to the previous screen once the team is gone. On
                // failure the screen stays open so the user can confirm again.
                finish();
            }
            @Override
            public void onFailed(int code) {
                ToastUtil.getInstance().showShort(RoomInfoActivity.this, "解散房间失败，请重试");
            }

            @Override
            public void onException(Throwable exception) {
                ToastUtil.getInstance().showShort(RoomInfoActivity.this, "解散房间失败，请重试");
            }
        });
    }

    /**
     * 同步Team删除接口：当有群删除时执行。
     * 将删除的team的id上传到平台服务器。
     *
     * @param teamId
     */
    private void syncDismissedTeamToPlatform(String teamId) {
        // The team id is wrapped as JSON under the key tid, encrypted with AESUtil and sent as the
        // single form field deleteTeamRequest.
        Map<String, Object> params = new HashMap<>();
        JSONObject deleteJson = new JSONObject();

        deleteJson.put("tid", teamId);
        String deleteTeamRequest = AESUtil.encrypt(deleteJson.toString());
        KLog.d(TAG, "encrypted==" + deleteTeamRequest);
        params.put("deleteTeamRequest", deleteTeamRequest);
        OkHttpManager.getInstance().post("http://203.0.113.10:10009/neteasy163//deleteTeam", params, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
            }

            @Override
            public void onSuccess(Call call, Response response, String result) {
                KLog.d(TAG, "result==" + result);
                JSONObject resultJson = JSONObject.parseObject(result);
                int returnCode = resultJson.getInteger("returncode");
            }

            @Override
            public void onFailure(Call call, Exception exception) {
                KLog.d(TAG, "syncNewCreatedTeamToPlatform() onFailure()>>exception==" + exception.getMessage());
            }

            @Override
            public void onError(Call call, Response response, int code, Exception exception) {
                KLog.d("onError（）executed>>errorCode==" + code);
            }
        });
    }

    /*
     * 普通成员退出业务房间，会话房间跟着走
     *
     */
    private void quitTeam(){
        // Unlike dismissTeam, quitting sends nothing to the platform server; it only notifies the
        // refresh listener and closes.
        TeamAction.getInstance().quitTeam(roomId.getText().toString(), new Callback<Void>() {
            @Override
            public void onSuccess(Void t) {
                KLog.i("成功退出房间："+roomId.getText().toString());
                //now quit
                if(RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null){
                    //when exit,refresh the widget
                    RefreshRoomManager.getInstance().getListener().refreshRoom(null,null,roomId.getText().toString());
                }
                // Runs only after the quit has succeeded; failures show a toast and keep the
                // screen so the user can retry.
                finish();
            }

            @Override
            public void onFailed(int code) {
                ToastUtil.getInstance().showShort(RoomInfoActivity.this, "退出房间失败，请重试");
            }

            @Override
            public void onException(Throwable exception) {
                ToastUtil.getInstance().showShort(RoomInfoActivity.this, "退出房间失败，请重试");
            }
        });
    }

    /**
     * now join room,enter SpeakerActivity or CalledActivity
     */
    public void joinRoom() {
        // Does nothing until the team lookup has succeeded.
        if(mTeam != null){
            // The creator starts the meeting in SpeakerActivity; anyone else opens CalledActivity.
            // Both receive the team id and the creator account.
            if(isCreator(mTeam.getCreator())){
                SpeakerActivity.initiate(this, mTeam.getId(),mTeam.getCreator());
            }else {
                CalledActivity.open(this,mTeam.getId(),mTeam.getCreator());
            }
            //when join,refresh the current room item
            RefreshRoomManager.getInstance().getListener().refreshRoom(mTeam.getId(),null,null);
        }
    }

}
