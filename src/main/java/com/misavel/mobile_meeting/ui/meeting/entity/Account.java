/*
 * Row model for the meeting member list. It is built from a team member, holds the display
 * nickname and two state codes stored as strings, and sorts by the mic state and then by account.
 */
package com.misavel.mobile_meeting.ui.meeting.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * 会议成员列表的一项
 * state_mic：1 不在频道，2 在频道，3 在画面中（连麦）
 * state_trumpet：1 不显示，2 未静音，3 已静音
 */
public class Account implements Comparable<Account> {
    private String id;
    private String nick;
    private String state_mic;
    private String state_trumpet;

    /**
     * 新成员不在频道；没有群昵称时用账号作昵称
     */
    public Account(TeamMember member) {
        id = member.getAccount();
        // A null or empty team nickname falls back to the account.
        nick = TextUtils.isEmpty(member.getTeamNick()) ? member.getAccount() : member.getTeamNick();
        // Both states start at "1", so a new row sorts in the last group until its mic state is
        // raised.
        state_mic = "1";
        state_trumpet = "1";
    }

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getState_mic() {
        return state_mic;
    }

    public void setState_mic(String state_mic) {
        this.state_mic = state_mic;
    }

    public String getState_trumpet() {
        return state_trumpet;
    }

    public void setState_trumpet(String state_trumpet) {
        this.state_trumpet = state_trumpet;
    }

    /**
     * 在画面中的排最前，其次在频道的，最后不在频道的；同状态按账号排序
     */
    @Override
    public int compareTo(@NonNull Account o) {
        // Comparing o against this reverses the order, so higher codes come first: "3", then "2",
        // then "1". This works for single-character codes only, because strings compare character
        // by character.
        int byState = o.state_mic.compareTo(state_mic);
        // Ties go by account in ascending order, e.g. two members in state "2" with accounts "a1"
        // and "b2" give a1 first.
        return byState != 0 ? byState : id.compareTo(o.id);
    }

    @Override
    public String toString() {
        return "Account{id='" + id + "', nick='" + nick + "', state_mic='" + state_mic
                + "', state_trumpet='" + state_trumpet + "'}";
    }
}
