/*
 * Shows the address book as two collapsible lists, friends and teams, each in its own RecyclerView
 * with a header icon that switches between a down arrow and a right arrow. Whether each list is
 * expanded is read from shared preferences in onCreate and applied once the views are inflated.
 * Clicks on the header frames toggle it, and onDestroyView writes it back so it survives the next
 * visit. Both lists reload in onResume: friends come synchronously from FriendAction, and teams
 * come through an asynchronous TeamAction callback that feeds the team adapter.
 */
package com.misavel.mobile_meeting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseFragment;
import com.misavel.mobile_meeting.nim.action.FriendAction;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.activity.AddFriendActivity;
import com.misavel.mobile_meeting.ui.adapter.AddrBookFriendAdapter;
import com.misavel.mobile_meeting.ui.adapter.AddrBookTeamAdapter;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import java.util.List;

public class AddrBookFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "AddrBookFragment";
    ImageButton bt_showFriendList;
    ImageButton bt_showRoomList;
    RecyclerView friendRecycler,teamRecycler;
    AddrBookFriendAdapter friendAdapter;
    AddrBookTeamAdapter teamAdapter;
    /**
     * Expanded flags for the two lists; they drive both visibility and the arrow icon, so
     * initShowingRecyclerView and the click handler must keep the two in step.
     */
    Boolean isShowingFriends, isShowingTeams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is true, so on first use both lists start expanded; the cast assumes the
        // stored value is a Boolean.
        isShowingFriends = (Boolean) PreferencesUtil.getInstance().getSharedPreference("show_friends_list", true);
        isShowingTeams = (Boolean) PreferencesUtil.getInstance().getSharedPreference("show_teams_list", true);
        KLog.i("isShowingFriends  = "+ isShowingFriends + ",isShowingTeams = "+isShowingTeams);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addr_book, container, false);
        // bindViews must run before initShowingRecyclerView, because the latter uses the buttons
        // and recyclers that bindViews assigns.
        bindViews(view);
        initShowingRecyclerView();
        view.findViewById(R.id.cl_btn_add_friend).setOnClickListener(this);
        view.findViewById(R.id.bt_add_friend).setOnClickListener(this);
        view.findViewById(R.id.down_icon_friend_frame).setOnClickListener(this);
        view.findViewById(R.id.down_icon_team_frame).setOnClickListener(this);
        return view;
    }

    private void initShowingRecyclerView() {
        // 按保存的展开状态设置列表可见性和图标
        bt_showFriendList.setImageResource(isShowingFriends ? R.drawable.ic_address_down : R.drawable.ic_address_right);
        bt_showRoomList.setImageResource(isShowingTeams ? R.drawable.ic_address_down : R.drawable.ic_address_right);
        friendRecycler.setVisibility(isShowingFriends?View.VISIBLE:View.GONE);
        teamRecycler.setVisibility(isShowingTeams?View.VISIBLE:View.GONE);
    }

    private void bindViews(View view) {
        bt_showFriendList = view.findViewById(R.id.down_icon_friend);
        bt_showRoomList = view.findViewById(R.id.down_icon_team);
        friendRecycler = view.findViewById(R.id.friend_recyclerView);
        teamRecycler = view.findViewById(R.id.team_recyclerView);

        // Each RecyclerView gets its own layout manager, since one instance cannot be attached to
        // two recyclers.
        friendRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        teamRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapters start empty and are filled later by refreshFriendList and refreshTeamList,
        // which onResume calls.
        friendAdapter = new AddrBookFriendAdapter(getContext());
        teamAdapter = new AddrBookTeamAdapter(getContext());
        friendRecycler.setAdapter(friendAdapter);
        teamRecycler.setAdapter(teamAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up friends or teams added while another screen, such as
        // AddFriendActivity, was in front.
        refreshTeamList();
        refreshFriendList();
    }

    /**
     * 获得群信息列表
     */
    public void refreshTeamList() {
        KLog.i("refreshTeamList");
        TeamAction.getInstance().queryTeamList(new Callback<List<Team>>() {
            @Override
            public void onSuccess(List<Team> teams) {
                // The adapter is refreshed even for an empty result, so a list left over from an
                // earlier load is cleared.
                if (teams.isEmpty()) {
                    KLog.e("获取群组成功, 没有加入的群组");
                } else {
                    KLog.i("获取群组成功, 群组个数: " + teams.size());
                    for (Team t : teams) {
                        KLog.i("teamName = " + t.getName() + ", teamID = " + t.getId() + ",MemberNum = " + t.getMemberCount());
                    }
                }
                teamAdapter.refreshTeamList(teams);
            }

            // Failure and exception only log, and the adapter keeps whatever it showed before.
            @Override
            public void onFailed(int code) {
                KLog.e("获取群组失败, code = " + code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("获取群组异常；exception = " + exception);
            }
        });
    }

    private void refreshFriendList() {
        // A null result is treated as a failed read and leaves the adapter untouched; an empty
        // list is passed on and clears it.
        List<Friend> list = FriendAction.getInstance().getFriends();
        if (list != null) {
            KLog.i("获取好友列表成功, 好友个数: " + list.size());
            for (Friend f:list){
                KLog.i("teamName = " + f.getAccount());
            }
            friendAdapter.refreshFriendList(list);
        }else {
            KLog.e("获取好友列表失败！");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the frame and the button inside it open the add-friend screen.
            case R.id.cl_btn_add_friend:
            case R.id.bt_add_friend:
                AddFriendActivity.open(activity);
                break;
            case R.id.down_icon_friend_frame:
                // Visibility and icon are computed from the old flag before it is flipped. For
                // example, with isShowingFriends true the list becomes GONE, the icon becomes the
                // right arrow, and the flag becomes false.
                friendRecycler.setVisibility(isShowingFriends ? View.GONE : View.VISIBLE);
                bt_showFriendList.setImageResource(isShowingFriends ? R.drawable.ic_address_right :  R.drawable.ic_address_down);
                isShowingFriends = !isShowingFriends;
                break;
            case R.id.down_icon_team_frame:
                teamRecycler.setVisibility(isShowingTeams ? View.GONE : View.VISIBLE);
                bt_showRoomList.setImageResource(isShowingTeams ? R.drawable.ic_address_right : R.drawable.ic_address_down);
                isShowingTeams = !isShowingTeams;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving here rather than on each click writes the final toggled state once, when the view
        // is torn down.
        PreferencesUtil.getInstance().putSharedPreference("show_friends_list",isShowingFriends);
        PreferencesUtil.getInstance().putSharedPreference("show_teams_list",isShowingTeams);
    }
}
