/*
 * Single-method listener for reordering, adding to or removing from a list of teams.
 */
package com.misavel.mobile_meeting.ui.Interface;

import com.netease.nimlib.sdk.team.model.Team;

/**
 * 刷新最近房间列表：teamId 提到最前，team 插入最前，removeTeamId 移除
 */
public interface OnRefreshRoomListener {
    void refreshRoom(String teamId, Team team, String removeTeamId);
}
