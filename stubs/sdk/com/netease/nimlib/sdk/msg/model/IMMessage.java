// Stand-in for the IM SDK (stubs/sdk): a message of a conversation.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

public interface IMMessage extends Serializable {
    String getSessionId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    MsgTypeEnum getMsgType();

    String getContent();

    MsgAttachment getAttachment();
}
