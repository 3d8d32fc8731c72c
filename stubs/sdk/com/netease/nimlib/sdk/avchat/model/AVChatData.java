// Stand-in for the AV SDK's session data (com.netease.nimlib.sdk.avchat.model): the joined
// room's chat id (the room server's channel id) and own account.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
    private final long chatId;
    private final String account;

    public AVChatData(long chatId, String account) {
        this.chatId = chatId;
        this.account = account;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }
}
