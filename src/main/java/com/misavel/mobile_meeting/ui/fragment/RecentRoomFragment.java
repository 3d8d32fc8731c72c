/*
 * Shows up to ten of the user's teams in a two-column grid, with the most recently used team
 * first. The full ordered list is in teams, and tenTeams is a copy of its first ten entries that
 * the adapter displays. The order is saved by position in preferences when the view is destroyed
 * and restored when queryTeam reloads the list. The fragment registers with RefreshRoomManager so
 * that move, add and remove events can reorder teams. onResume and pull-to-refresh re-query
 * membership and remove teams the user no longer belongs to.
 */
package com.misavel.mobile_meeting.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseFragment;
import com.misavel.mobile_meeting.nim.action.TeamAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.Interface.OnRefreshRoomListener;
import com.misavel.mobile_meeting.ui.adapter.RecentRoomAdapter;
import com.misavel.mobile_meeting.ui.home.HomeActivity;
import com.misavel.mobile_meeting.ui.manager.RefreshRoomManager;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.view.SuperSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class RecentRoomFragment extends BaseFragment implements OnRefreshRoomListener {
    private static final String TAG = "RecentRoomFragment";

    private RecyclerView recyclerView;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private TextView refreshTextView;
    private ProgressBar progressBar;

    private RecentRoomAdapter recentRoomAdapter;
    //私有群
    List<Team> teams = new ArrayList<>();
    //最近10个私有群
    List<Team> tenTeams = new ArrayList<>();
    //我的群组id
    List<String> myTeamsId = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_room, container, false);
        bindViews(view);
        // Registered here and removed in onDestroyView, so events are only handled while the view
        // exists.
        RefreshRoomManager.getInstance().addListener(this);
        queryTeam();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        pullToRefreshList();
    }

    /**
     * 获取最近刷新群组
     */
    private void copyTenTeams() {
        // Caps the copy at ten entries. Example: 13 teams copy indices 0 to 9, and 4 teams copy
        // all 4. It must run after every change to teams, because the adapter reads only tenTeams.
        int count = (teams.size() > 10 ? 10 : teams.size());
        tenTeams.clear();
        for (int i = 0; i < count; i++) {
            tenTeams.add(teams.get(i));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RefreshRoomManager.getInstance().removeListener(this);
        for (int i = 0; i < teams.size(); i++) {
            // Saves each team ID under its position as a key ("0", "1", and so on). queryTeam
            // reads back only keys "0" to "9".
            PreferencesUtil.getInstance().putSharedPreference(String.valueOf(i), teams.get(i).getId());
        }

    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView_recent);
        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recentRoomAdapter = new RecentRoomAdapter(activity);
        recyclerView.setAdapter(recentRoomAdapter);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setHeaderView(createHeaderView());
        swipeRefreshLayout.setTargetScrollWithLayout(true);

        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                KLog.i("onRefresh");
                pullToRefreshList();
                ((HomeActivity) activity).updateList();
                progressBar.setVisibility(View.VISIBLE);
                // Hides the spinner and ends the refresh after a fixed 1000 ms, whether or not the
                // team query has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {

            }
        });
    }

    //刷新列表
    public void pullToRefreshList() {
        KLog.i("pullToRefreshList");
        TeamAction.getInstance().queryTeamList(new Callback<List<Team>>() {
            @Override
            public void onSuccess(List<Team> teamList) {
                //获取我的群组id
                myTeamsId.clear();
                for (Team group : teamList) {
                    myTeamsId.add(group.getId());
                }
                KLog.i("查询群组成功：" + myTeamsId.size());

                // Walks from the end. When this fragment is the registered listener, refreshRoom
                // removes the team from teams and recopies tenTeams, and entries before index i
                // keep their positions.
                for (int i = tenTeams.size() - 1; i >= 0; i--) {
                    Team team = tenTeams.get(i);
                    KLog.i(team.getName() + "是否是我的群组：" + myTeamsId.contains(team.getId()));
                    if (!myTeamsId.contains(team.getId())) {
                        if (RefreshRoomManager.getInstance() != null && RefreshRoomManager.getInstance().getListener() != null) {
                            // Only removeTeamId is set, which selects the remove branch of
                            // refreshTeamList.
                            RefreshRoomManager.getInstance().getListener().refreshRoom(null, null, team.getId());
                        }
                    }
                }
                //查表成功后，调用list的更新方法，实现数据刷新。
                KLog.i("更新后的tenTeams ==" + tenTeams.size());
                // Runs only on success; on failure or exception the adapter keeps its previous
                // list.
                recentRoomAdapter.refreshTeamList(tenTeams);
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable throwable) {

            }
        });

    }

    /**
     * init header view
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipeRefreshLayout.getContext()).inflate(R.layout.layout_header,
                null);
        progressBar = headerView.findViewById(R.id.pb_view);
        progressBar.setVisibility(View.GONE);
        refreshTextView = headerView.findViewById(R.id.tv_refresh);
        return headerView;
    }

    /**
     * init data
     */
    private void queryTeam() {
        NIMClient.getService(TeamService.class).queryTeamList().setCallback(new RequestCallback<List<Team>>() {
            @Override
            public void onSuccess(List<Team> res) {
                KLog.i(TAG, "queryTeam teams.size() ==" + res.size());
                List<Team> sortedTeams = new ArrayList<>();
                // Restores the saved order. Example: saved "0" is B and saved "1" is A, and the
                // server returns [A, B, C]. sortedTeams becomes [B, A], then C is appended, giving
                // [B, A, C]. Saved IDs with no matching team are skipped.
                for (int i = 0; i < 10; i++) {
                    String teamId = (String) PreferencesUtil.getInstance().getSharedPreference(String.valueOf(i), null);
                    if (!TextUtils.isEmpty(teamId)) {
                        for (int j = 0; j < res.size(); j++) {
                            if (teamId.equals(res.get(j).getId())) {
                                Team team = res.get(j);
                                // Removing the match from res stops it from being added a second
                                // time by addAll below.
                                res.remove(team);
                                sortedTeams.add(team);
                            }
                        }
                    }
                }
                sortedTeams.addAll(res);
                teams = sortedTeams;
                copyTenTeams();
                recentRoomAdapter.refreshTeamList(tenTeams);

            }

            @Override
            public void onFailed(int code) {
                KLog.e("queryTeam() 获取群组列表失败>>code==" + code);

            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("queryTeam() 获取群组列表失败>>throwable==" + exception.getMessage());

            }
        });
    }

    @Override
    public void refreshRoom(String teamId, Team team, String removeTeamId) {
        KLog.i("refreshRoom");
        refreshTeamList(teamId, team, removeTeamId);
        // Re-syncs the displayed subset after teams changes. The adapter itself is not refreshed
        // here.
        copyTenTeams();
    }

    private void refreshTeamList(String teamId, Team team, String removeTeamId) {
        KLog.i("refreshTeamList");
        // The null pattern picks the action. Only teamId moves a team to the front, and teamId
        // must be non-null there. A team inserts at the front. removeTeamId removes the first
        // match. Other combinations do nothing.
        if (team == null && removeTeamId == null) {
            // Example: teams [A, B, C] and teamId "C" gives [C, A, B]. The loop stops at the first
            // match.
            for (int i = 0; i < teams.size(); i++) {
                if (teamId.equals(teams.get(i).getId())) {
                    Team teamTemp = teams.get(i);
                    teams.remove(teams.get(i));
                    teams.add(0, teamTemp);
                    break;
                }
            }
        } else if (team != null && removeTeamId == null) {
            // No existing entry with the same ID is looked up before inserting.
            teams.add(0, team);
        } else if (team == null && removeTeamId != null) {
            for (int i = 0; i < teams.size(); i++) {
                if (teams.get(i).getId().equals(removeTeamId)) {
                    teams.remove(teams.get(i));
                    break;
                }
            }
        }
    }
}
