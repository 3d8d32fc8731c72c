/*
 * Carries the values of one meeting window; the constructor sets all five fields, and micMute is
 * the only one that can change afterwards, through setMicMute.
 */
package com.misavel.mobile_meeting.ui.meeting.entity;

/**
 * 会议画面中的一个窗口：位置序号、账号、昵称、是否静音、是否有摄像头画面。
 * 以 JSON 列表（viewRenders）在群消息中传递。
 */
public class RenderView {
    private int index;
    private String account;
    private String nick;
    private boolean micMute;
    private boolean hasCamera;

    public RenderView(int index, String account, String nick, boolean micMute, boolean hasCamera) {
        this.index = index;
        this.account = account;
        this.nick = nick;
        this.micMute = micMute;
        this.hasCamera = hasCamera;
    }

    public int getIndex() {
        return index;
    }

    public String getAccount() {
        return account;
    }

    public String getNick() {
        return nick;
    }

    public boolean isMicMute() {
        return micMute;
    }

    /**
     * Updates the mute state of an existing window in place, without building a new object.
     */
    public void setMicMute(boolean micMute) {
        this.micMute = micMute;
    }

    public boolean isHasCamera() {
        return hasCamera;
    }
}
