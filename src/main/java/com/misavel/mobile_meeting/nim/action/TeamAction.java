/*
 * Wraps TeamService calls for creating, finding, joining, listing, leaving and renaming teams.
 * Most asynchronous methods log each outcome and pass onSuccess, onFailed or onException straight
 * to the caller's Callback. After a create or an apply-join, updateSelfTeamNick sends the user
 * name stored at login as this member's team nick, and saves it as the team nick when the request
 * succeeds. saveTeamNick repeats that for every joined team. isMyTeam and getTeam(String) use the
 * blocking service calls and return on the calling thread.
 */
package com.misavel.mobile_meeting.nim.action;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TeamAction {

    static class TeamActionHolder {
        static final TeamAction instance = new TeamAction();
    }

    public static TeamAction getInstance() {
        return TeamActionHolder.instance;
    }

    /**
     * 创建群
     */
    public void createTeam(final String teamName, List<String> accounts, final Callback<CreateTeamResult> callback) {
        // Team settings: free verification lets others join without approval, and InviteMode All
        // lets any member invite. Name is the only caller-supplied field.
        HashMap<TeamFieldEnum, Serializable> fields = new HashMap<>();
        fields.put(TeamFieldEnum.Name, teamName); // 群名称
        fields.put(TeamFieldEnum.VerifyType, VerifyTypeEnum.Free); // 验证方式
        fields.put(TeamFieldEnum.InviteMode, TeamInviteModeEnum.All); // 邀请方式
        TeamTypeEnum type = TeamTypeEnum.Advanced;
        String ps = "";
        // accounts must be non-null, because size() is called here and the list is then handed to
        // createTeam as the initial invitees.
        KLog.i("account num = " + accounts.size());

        NIMClient.getService(TeamService.class).createTeam(fields, type, ps, accounts)
                .setCallback(new RequestCallback<CreateTeamResult>() {
                    @Override
                    public void onSuccess(CreateTeamResult param) {
                        KLog.i("创建群 “" + teamName + " ”成功,成员数量 = " + param.getTeam().getMemberCount());
                        // The caller is told of success before the nick update is sent. That
                        // update runs on its own, and its result never reaches this callback.
                        callback.onSuccess(param);
                        getInstance().updateSelfTeamNick(param.getTeam().getId(), PreferencesUtil.getInstance().getUserName());
                        // Accounts that could not be invited are only logged. The caller still
                        // receives success, and can read getFailedInviteAccounts from the result.
                        if (!param.getFailedInviteAccounts().isEmpty()) {
                            KLog.i("群已满，有" + param.getFailedInviteAccounts().size() + " 名成员没有加入");
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("创建群 “" + teamName + " ”失败，code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("创建群 “" + teamName + " ”异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * 根据群ID查询群
     */
    public void searchTeam(String teamId, final Callback<Team> callback) {
        // A pure pass-through of the searchTeam result; no local state changes.
        NIMClient.getService(TeamService.class).searchTeam(teamId)
                .setCallback(new RequestCallback<Team>() {
                    @Override
                    public void onSuccess(Team param) {
                        KLog.i("searchTeam onSuccess");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("searchTeam onFailed");
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("searchTeam onException");
                        callback.onException(exception);
                    }
                });

    }

    /**
     * 申请加入群
     */
    public void applyJoinTeam(final String teamId, final Callback<Team> callback) {
        // The request is sent with a null postscript.
        NIMClient.getService(TeamService.class).applyJoinTeam(teamId, null)
                .setCallback(new RequestCallback<Team>() {
                    @Override
                    public void onSuccess(Team param) {
                        KLog.i("申请成功, 等待验证入群");
                        // Unlike createTeam, the nick update is started before the caller is
                        // notified. It is still not awaited, so its outcome is unknown when the
                        // callback runs.
                        getInstance().updateSelfTeamNick(teamId, PreferencesUtil.getInstance().getUserName());
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("申请失败 " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("申请" + exception);
                        callback.onException(exception);
                    }
                });

    }

    /**
     * 查询已经加入的群
     */
    public void queryTeamList(final Callback<List<Team>> callback) {
        NIMClient.getService(TeamService.class).queryTeamList()
                .setCallback(new RequestCallback<List<Team>>() {
                    @Override
                    public void onSuccess(List<Team> param) {
                        // An empty list is still reported through onSuccess; it is only logged at
                        // error level.
                        if (param.isEmpty()) {
                            KLog.e("没有加入的群组");
                        } else {
                            KLog.i("获取群组成功，teamList.size() = " + param.size());
                        }
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("获取群组失败，code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("获取群组异常，exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * Blocking check against the team list returned by queryTeamListBlock; call it off the main
     * thread if that list can be slow. teamId must be non-null, since teamId.equals is called. The
     * result is always true or false, never null. Example: for teams "t1" and "t2", asking for
     * "t2" returns true on the second iteration.
     */
    public Boolean isMyTeam(String teamId) {
        final List<Team> teamList = new ArrayList<>();
        teamList.addAll(NIMClient.getService(TeamService.class).queryTeamListBlock());

        if (teamList.isEmpty()) {
            return false;
        }
        for (Team team : teamList) {
            if (teamId.equals(team.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解散群
     */
    public void dismissTeam(String teamId, final Callback<Void> callback) {
        // Both outcomes log the teamId captured from the parameter and forward to the caller.
        NIMClient.getService(TeamService.class).dismissTeam(teamId)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("解散群 " + teamId + " 成功");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("解散群 " + teamId + " 失败，code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("解散群 " + teamId + " 异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * 退出群
     */
    public void quitTeam(String teamId, final Callback<Void> callback) {
        // Leaves the team for the current account; the result is only logged and forwarded.
        NIMClient.getService(TeamService.class).quitTeam(teamId)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("退出群 " + teamId + " 成功");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("退出群 " + teamId + " 失败，code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("退出群 " + teamId + " 异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * Makes the same quitTeam service call as quitTeam, with the same logging and forwarding.
     */
    public void quitTeam2(String teamId, final Callback<Void> callback) {
        NIMClient.getService(TeamService.class).quitTeam(teamId)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("退出群 " + teamId + " 成功");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.i("退出群 " + teamId + " 失败，code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.i("退出群 " + teamId + " 异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * 查询群成员列表
     */
    public void queryTeamMember(String teamId, final Callback<List<TeamMember>> callback) {
        NIMClient.getService(TeamService.class).queryMemberList(teamId)
                .setCallback(new RequestCallback<List<TeamMember>>() {
                    @Override
                    public void onSuccess(List<TeamMember> param) {
                        KLog.i("查询群成员成功，num = " + param.size());
                        // An empty member list is turned into onException carrying the message
                        // "群成员列表为空". The caller's onSuccess therefore only ever receives a
                        // non-empty list.
                        if (param.isEmpty()) {
                            callback.onException(new Throwable("群成员列表为空"));
                        } else {
                            callback.onSuccess(param);
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.e("查询群成员失败， code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.e("查询群成员异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * Fire-and-forget: there is no caller callback. The team nick preference is written only when
     * the server accepts the change, and failures are only logged.
     */
    public void updateSelfTeamNick(String teamId, String teamNick) {
        NIMClient.getService(TeamService.class).updateMyTeamNick(teamId, teamNick)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("修改自己在 " + teamId + " 的群昵称成功");
                        PreferencesUtil.getInstance().saveTeamNick(teamNick);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.e("修改自己在 " + teamId + " 的群昵称失败， code = " + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.e("修改自己在 " + teamId + " 的群昵称异常， exception = " + exception);
                    }
                });
    }

    /**
     * Sets the team's own name, not this member's nick.
     */
    public void updateName(String teamId, String teamName, final Callback<Void> callback) {
        // Only the server-side team name changes; PreferencesUtil is not touched.
        NIMClient.getService(TeamService.class).updateName(teamId, teamName)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        KLog.i("修改群 " + teamId + " 的群组名称成功");
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.e("修改群 " + teamId + " 的群组名称失败， code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.e("修改群 " + teamId + " 的群组名称异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });
    }

    /**
     * Lists joined teams, then sends one updateSelfTeamNick per team. With 3 teams, 3 independent
     * requests go out, and each success writes the same nick to preferences again. If the list
     * query fails, nothing happens and nothing is logged, because both failure handlers are empty.
     */
    public void saveTeamNick(final String nick) {
        getInstance().queryTeamList(new Callback<List<Team>>() {
            @Override
            public void onSuccess(List<Team> list) {
                KLog.i("save team nick ==>> team.size = " + list.size());
                for (Team team : list) {
                    TeamAction.this.updateSelfTeamNick(team.getId(), nick);
                }
            }

            @Override
            public void onException(Throwable exception) {
            }

            @Override
            public void onFailed(int code) {
            }
        });
    }

    /**
     * Blocking lookup by id that returns the result of queryTeamBlock directly on the calling
     * thread.
     */
    public Team getTeam(String teamId) {
        return NIMClient.getService(TeamService.class).queryTeamBlock(teamId);
    }

    /**
     * Uses the same searchTeam call as searchTeam(String, Callback). The only difference is that
     * this overload logs the team name on success, so param must be non-null there.
     */
    public void getTeam(String teamId, final Callback<Team> callback) {
        NIMClient.getService(TeamService.class).searchTeam(teamId)
                .setCallback(new RequestCallback<Team>() {
                    @Override
                    public void onSuccess(Team param) {
                        KLog.e("获取群 " + teamId + " 成功， nick = " + param.getName());
                        callback.onSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        KLog.e("获取群 " + teamId + " 失败， code = " + code);
                        callback.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        KLog.e("获取群 " + teamId + " 异常， exception = " + exception);
                        callback.onException(exception);
                    }
                });

    }
}
