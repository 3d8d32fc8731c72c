// Stand-in for the IM SDK (stubs/sdk): a message sent or received.
package com.netease.nimlib.impl;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * Holds only these six fields, while the SDK's message also carries more, such as its uuid, time
 * and status.
 */
public class Message implements IMMessage {
    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final String fromAccount;
    private final MsgTypeEnum msgType;
    private final String content;
    private final MsgAttachment attachment;

    public Message(String sessionId, SessionTypeEnum sessionType, String fromAccount, MsgTypeEnum msgType,
                   String content, MsgAttachment attachment) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.fromAccount = fromAccount;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }
}
