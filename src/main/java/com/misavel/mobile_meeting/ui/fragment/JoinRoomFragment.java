/*
 * Lets the user look up a team by the ID typed into a text field and then enter it as a meeting
 * room. The search button resolves the ID through TeamAction and replaces the text with the team
 * name. The join button reuses that result when the field still shows the found ID or name, and
 * otherwise searches again first. Joining runs as a chain: findBlackList posts an AES-encrypted
 * team and account pair over HTTP, and only the reply that allows entry leads to applyJoinTeam,
 * whose success or already-member code leads to joinRoom. The teamId, teamName and team fields are
 * shared by these callbacks and hold the last successful search.
 */
package com.misavel.mobile_meeting.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseFragment;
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
import com.misavel.mobile_meeting.view.ToastTextView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class JoinRoomFragment extends BaseFragment {
    EditText inputRoomId;
    ImageButton searchButton;
    Button joinButton;
    ToastTextView toastView;

    /**
     * Holds the last successful lookup: teamId keeps the ID as typed, while teamName and team come
     * from the search result. A later failed search does not clear them.
     */
    private String teamId, teamName;
    private Team team;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_join_room, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound here, after the layout returned by onCreateView exists.
        bindViews(view);
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        inputRoomId = view.findViewById(R.id.et_input_room_id);
        searchButton = view.findViewById(R.id.bt_search);
        joinButton = view.findViewById(R.id.bt_join_room);
        toastView = view.findViewById(R.id.toastTextView_noRoomId);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(inputRoomId);
                TeamAction.getInstance().searchTeam(inputRoomId.getText().toString(), new Callback<Team>() {
                    @Override
                    public void onSuccess(Team team) {
                        // The ID is read back from the field when the callback runs, before the
                        // next lines overwrite the field with the team name.
                        teamId = inputRoomId.getText().toString();
                        teamName = team.getName();
                        // From here the field shows the name rather than the ID, so the join check
                        // accepts either one and avoids a second search.
                        inputRoomId.setText(teamName);
                        JoinRoomFragment.this.team = team;
                        KLog.i("id = " + teamId + ",name = " + teamName);
                    }

                    @Override
                    public void onFailed(int code) {
                        toastView.show("房间ID不存在");
                    }

                    @Override
                    public void onException(Throwable exception) {
                        toastView.show("房间ID不存在");
                    }
                });
            }
        });

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(inputRoomId);
                // Example: searching "1234" finds team "Demo", so teamId becomes "1234" and the
                // field shows "Demo". Pressing join then matches teamName and skips the second
                // search. If the user edits the field to anything else, the else branch looks the
                // text up afresh.
                if (teamId != null && teamId.length() > 0 && (inputRoomId.getText().toString().equals(teamId) || inputRoomId.getText().toString().equals(teamName))) {
                    findBlackList(teamId, PreferencesUtil.getInstance().getUserAccount());
                } else {
                    TeamAction.getInstance().searchTeam(inputRoomId.getText().toString(), new Callback<Team>() {
                        @Override
                        public void onSuccess(Team team) {
                            // Unlike the search button, this path leaves the typed ID in the field
                            // and goes straight on to the blacklist check.
                            teamId = inputRoomId.getText().toString();
                            teamName = team.getName();
                            JoinRoomFragment.this.team = team;
                            KLog.i("id = " + teamId + ",name = " + teamName);
                            findBlackList(teamId, PreferencesUtil.getInstance().getUserAccount());
                        }

                        @Override
                        public void onFailed(int code) {
                            toastView.show("房间ID不存在");
                        }

                        @Override
                        public void onException(Throwable exception) {
                            toastView.show("房间ID不存在");
                        }
                    });
                }
            }
        });
    }

    private void applyJoinTeam() {
        TeamAction.getInstance().applyJoinTeam(teamId, new Callback<Team>() {
            @Override
            public void onSuccess(Team team) {
                KLog.i("申请加群成功");
                // The refresh listener is optional; both null checks let the join go ahead when no
                // screen has registered one.
                if (RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null) {
                    // A fresh join passes the new Team object, while the already-member branch
                    // below passes only the ID.
                    RefreshRoomManager.getInstance().getListener().refreshRoom(null,team,null);
                }
                joinRoom();
            }

            @Override
            public void onFailed(int code) {
                if (code == 809) {      // code返回809表示已经在群里
                    KLog.i("已在群内");
                    if (RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null) {
                        RefreshRoomManager.getInstance().getListener().refreshRoom(teamId,null,null);
                    }
                    // Already being a member is handled like a successful application, so the user
                    // still enters the room.
                    joinRoom();
                } else {
                    toastView.show("进入房间失败");
                    KLog.i("code = " + code);
                }
            }

            @Override
            public void onException(Throwable exception) {
                toastView.show("进入房间失败");
                KLog.i("exception = " + exception.getMessage());
            }
        });
    }

    //群内禁止加入列表
    private void findBlackList(String groupId, String memberId) {
        // The request carries a single form field whose value is the encrypted JSON of the team ID
        // and account.
        Map<String, Object> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupid", groupId);
        jsonObject.put("accid", memberId);
        String encrypted = AESUtil.encrypt(jsonObject.toString());
        KLog.d("encrypted==" + encrypted);
        params.put("findBlackListRequest", encrypted);
        OkHttpManager.getInstance().post("http://203.0.113.10:10009/neteasy163/findBlackList", params, new OkHttpCallback<String>() {

            @Override
            public void onRequestBefore() {
                KLog.d("onRequestBefore（）executed");
            }

            @Override
            public void onSuccess(Call call, Response response, String result) {
                KLog.d("findBlackLIst>>result=" + result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                int returnCode = jsonObject.getInteger("returncode");
                int returnData = jsonObject.getInteger("returndata");
                KLog.d("returncode=" + returnCode + "   returndata=" + returnData);
                // Only returncode 3028 with returndata 0 continues to applyJoinTeam. Returndata 1
                // shows the restriction message, 3029 shows a retry message, and any other
                // combination does nothing visible.
                if (returnCode == 3028) {
                    if (returnData==0){
                        applyJoinTeam();
                    }else if (returnData==1){
                        ToastUtil.getInstance().showShort(getContext(), "您已被限制加入该房间，请联系管理员！");
                    }
                }else if (returnCode == 3029){
                    ToastUtil.getInstance().showShort(getContext(), "进入房间异常，请重试！");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {

                // A transport failure here and an HTTP error below both end in the same retry
                // toast, and the join is not attempted.
                KLog.d("onFailure（）executed>>exception==" + e.getMessage());
                ToastUtil.getInstance().showShort(getContext(), "进入房间异常，请重试！");
            }


            @Override
            public void onError(Call call, Response response, int errorCode, Exception exception) {

                if (exception != null) {
                    KLog.d("onError（）executed>>errorCode==" + errorCode + ">>exception==" + exception.getMessage());
                } else {
                    KLog.d("onError（）executed>>errorCode==" + errorCode);
                }
                ToastUtil.getInstance().showShort(getContext(), "进入房间异常，请重试！");
            }
        });
    }

    private void joinRoom() {
        // Without a stored team nothing opens. Otherwise the creator check picks the role: the
        // team's creator enters as speaker, and any other account enters as a called participant.
        if (team != null) {
            if (team.getCreator().equals(PreferencesUtil.getInstance().getUserAccount()))
                SpeakerActivity.initiate(activity, teamId, team.getCreator());
            else CalledActivity.open(activity, teamId, team.getCreator());
        }
    }
}
