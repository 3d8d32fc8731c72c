// Stand-in for the AV SDK's call type (com.netease.nimlib.sdk.avchat.constant).
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO,
    VIDEO
}
