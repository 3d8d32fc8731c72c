// Stand-in for the AV SDK's room state observer (com.netease.nimlib.sdk.avchat): the
// events AVChatManager fires to the app's meeting screens, on the main thread.
package com.netease.nimlib.sdk.avchat;

public interface AVChatStateObserver {
    /** A device event of the engine (camera or microphone), with its code and text. */
    void onDeviceEvent(int code, String desc);

    /** The first picture of account's video reached the renderer set up for it. */
    void onFirstVideoFrameRendered(String account);

    /** Own join: code 200 on success, else the failure code. */
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    /** Another member joined the room. */
    void onUserJoined(String account);

    /** Another member left the room; event is the leave reason (0 = left by itself). */
    void onUserLeave(String account, int event);
}
