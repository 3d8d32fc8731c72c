/*
 * Shows recently visited rooms. On a click it asks the platform server whether the user is
 * blacklisted in that room before letting them in. If the user is not blacklisted, it also queries
 * the NIM team list to confirm the user still belongs to the room. Members join. For non-members
 * and blacklisted users, the room is removed from this list and its id is sent to the refresh
 * listener. The clicked room is kept in mTeam, which the asynchronous callbacks read, so they act
 * on whichever room was clicked last.
 */
package com.misavel.mobile_meeting.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.home.HomeActivity;
import com.misavel.mobile_meeting.ui.manager.RefreshRoomManager;
import com.misavel.mobile_meeting.ui.meeting.CalledActivity;
import com.misavel.mobile_meeting.ui.meeting.SpeakerActivity;
import com.misavel.mobile_meeting.utils.AESUtil;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class RecentRoomAdapter extends RecyclerView.Adapter<RecentRoomAdapter.MyViewHolder> {

    private final String TAG = "RecentRoomAdapter";
    private Context mContext;
    private List<Team> teamList;
    /**
     * The room most recently clicked; set in the click listener and read by the blacklist and
     * team-list callbacks.
     */
    private Team mTeam;
    /**
     * Ids of the user's teams, rebuilt from scratch on each team-list query.
     */
    private List<String> myTeamIds = new ArrayList<>();

    /**
     * Scratch copy used to build the list without the removed room before it is handed back to
     * refreshTeamList.
     */
    private List<Team> newTeamList = new ArrayList<>();

    public RecentRoomAdapter(Context context) {
        this.mContext = context;
        teamList = new ArrayList<>();
    }

    /**
     * teamList is cleared before the copy, so the argument must be a separate list such as
     * newTeamList, never teamList itself.
     */
    public void refreshTeamList(List<Team> data ) {
        KLog.i("refreshTeamList E: teams.size ==" + data.size());
        this.teamList.clear();
        this.teamList.addAll(data);
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_recent_room,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Team team = teamList.get(position);
        String roomName = team.getName();
        String roomId = team.getId();
        holder.roomAvatar.setImageResource(R.drawable.ic_room_recently);
        // The id is shown with a prefix; for example, a room with id 123 shows "ID: 123".
        holder.roomId.setText("ID: "+roomId);
        holder.roomName.setText(roomName);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到房间
                mTeam = teamList.get(holder.getLayoutPosition());
                // A click does not join directly; it starts the blacklist query for the stored
                // login account, and any join happens later in that query's callback.
                findBlackList(mTeam.getId(),PreferencesUtil.getInstance().getUserAccount());
            }
        });
    }

    /**
     * now join room,enter SpeakerActivity or CalledActivity
     */
    private void joinRoom(Team team) {
        if(team != null){
            // The creator check compares the team's creator with the stored login account. The
            // creator enters as speaker and every other account opens the called screen.
            if(team.getCreator().equals(PreferencesUtil.getInstance().getUserAccount()))
                SpeakerActivity.initiate(mContext,team.getId(),team.getCreator());
            else
                CalledActivity.open(mContext,team.getId(),team.getCreator());
            if(RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null){
                //when join,refresh the current room item
                RefreshRoomManager.getInstance().getListener().refreshRoom(team.getId(),null,null);
            }
        }
    }

    /**
     * 查询用户是否被某房间的群主或管理员添加黑名单
     * <p>
     * 用于判断当前用户是否在选中的需要进入的房间的黑名单中
     * 参数:groupid、accid
     * 返回:returncode、returndata
     * @param groupid：房间id
     * @param accid:被判断是黑名单的人
     */
    private void findBlackList(String groupid,String accid) {
        Map<String, Object> params = new HashMap<>();
        JSONObject json = new JSONObject();
        json.put("groupid", groupid);
        json.put("accid", accid);

        // The group id and the account are sent as encrypted JSON in one form field,
        // findBlackListRequest.
        String findBlackListRequest = AESUtil.encrypt(json.toString());
        KLog.d("encrypted==" + findBlackListRequest);
        params.put("findBlackListRequest", findBlackListRequest);

        OkHttpManager.getInstance().post("http://203.0.113.10:10009/neteasy163/findBlackList", params, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
                KLog.d("onRequestBefore（）executed");
            }

            @Override
            public void onSuccess(Call call, Response response, String result) {
                KLog.d("findBlackLIst>>result=" + result);
                JSONObject resultJson = JSONObject.parseObject(result);
                int returnCode = resultJson.getInteger("returncode");
                int returnData = resultJson.getInteger("returndata");

                KLog.d("returncode=" + returnCode+"   " +"returndata="+ returnData);

                // Only returncode 3028 goes on to check returndata, where 0 and 1 are handled and
                // any other value does nothing. Code 3029 shows a retry toast, and any other code
                // does nothing.
                if (returnCode == 3028) {
                    //不在黑名单
                    if (returnData == 0) {
                        //判断是否是我的群
                        TeamAction.getInstance().queryTeamList(new Callback<List<Team>>() {
                            @Override
                            public void onSuccess(List<Team> data) {
                                KLog.i("查询群组成功");
                                // Rebuilt on every click, so membership reflects the team list at
                                // the moment of the click.
                                myTeamIds.clear();
                                for (Team team : data) {
                                    myTeamIds.add(team.getId());
                                }
                                KLog.i("是不是我的群组："+myTeamIds.contains(mTeam.getId()));
                                // Membership is decided by id: for example, clicking room 123
                                // joins only if 123 is among the returned team ids.
                                if(myTeamIds.contains(mTeam.getId()))
                                {
                                    joinRoom(mTeam);
                                }else {
                                    newTeamList.clear();
                                    newTeamList.addAll(teamList);
                                    // mTeam was taken from teamList, so the same object is present
                                    // in the copy and is the one removed.
                                    newTeamList.remove(mTeam);
                                    refreshTeamList(newTeamList);
                                    //when exit,refresh the widget
                                    if(RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null){
                                        RefreshRoomManager.getInstance().getListener().refreshRoom(null,null,groupid);
                                    }
                                    // The adapter's context must be a HomeActivity here, or the
                                    // cast throws; updateList then asks the home screen to reload.
                                    HomeActivity activity = (HomeActivity)mContext;
                                    activity.updateList();
                                }
                            }
                            @Override
                            public void onFailed(int code) {
                                // Failure leaves the list unchanged, so the user can click the
                                // room again.
                                ToastUtil.getInstance().showShort(mContext,"进入房间异常，请重试！");
                            }
                            @Override
                            public void onException(Throwable exception) {
                                ToastUtil.getInstance().showShort(mContext,"进入房间异常，请重试！");
                            }
                        });

                    }
                    //在黑名单
                    else if(returnData == 1) {
                        //提示进入不了群聊，然后从最近访问群组中移除该房间
                        ToastUtil.getInstance().showShort(mContext,"您已被限制加入该房间，请联系管理员！");
                        // The blacklisted branch updates this list and the refresh listener, but
                        // unlike the non-member branch it does not call updateList on
                        // HomeActivity.
                        newTeamList.clear();
                        newTeamList.addAll(teamList);
                        newTeamList.remove(mTeam);
                        refreshTeamList(newTeamList);
                        //when exit,refresh the widget
                        if(RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null){
                            RefreshRoomManager.getInstance().getListener().refreshRoom(null,null,groupid);
                        }
                    }
                } else if (returnCode == 3029) {
                    // Code 3029, a network failure and an error response all show the same retry
                    // toast and leave the list as it is.
                    ToastUtil.getInstance().showShort(mContext,"进入房间异常，请重试！");
                }
            }

            @Override
            public void onFailure(Call call, Exception exception) {
                KLog.d("onFailure（）executed>>exception==" + exception.getMessage());
                ToastUtil.getInstance().showShort(mContext,"进入房间异常，请重试！");
            }

            @Override
            public void onError(Call call, Response response, int code, Exception exception) {
                // The exception may be null in onError, so its message is logged only when
                // present.
                if (exception != null)
                    KLog.d("onError（）executed>>errorCode==" + code + ">>exception==" + exception.getMessage());
                else
                    KLog.d("onError（）executed>>errorCode==" + code);
                ToastUtil.getInstance().showShort(mContext,"进入房间异常，请重试！");
            }
        });
    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    /**
     * Holds the row's name, id label, avatar and clickable container from item_recent_room.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView roomName;
        TextView roomId;
        ImageView roomAvatar;
        ConstraintLayout itemLayout;
        public MyViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            roomAvatar = itemView.findViewById(R.id.iv_room_avatar);
            roomName = itemView.findViewById(R.id.tv_room_name);
            roomId = itemView.findViewById(R.id.tv_room_id);
        }
    }
}
