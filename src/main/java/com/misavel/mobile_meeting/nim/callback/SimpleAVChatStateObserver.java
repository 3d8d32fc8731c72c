/*
 * Implements the audio/video chat state observer with empty bodies, so a subclass overrides only
 * the events it cares about and every other event is ignored.
 */
package com.misavel.mobile_meeting.nim.callback;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;

/**
 * AVChatStateObserver 的空实现，使用者只重写需要的回调
 */
public class SimpleAVChatStateObserver implements AVChatStateObserver {
    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
    }

    @Override
    public void onUserJoined(String account) {
    }

    @Override
    public void onUserLeave(String account, int event) {
    }

    @Override
    public void onFirstVideoFrameRendered(String account) {
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
    }
}
