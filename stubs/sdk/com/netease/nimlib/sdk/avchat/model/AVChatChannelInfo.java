// Stand-in for the AV SDK's room info (com.netease.nimlib.sdk.avchat.model): what the IM
// stand-in answers to a room creation.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatChannelInfo {
    private final String channelName;

    public AVChatChannelInfo(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }
}
