// Stand-in for the IM SDK (stubs/sdk): builds outgoing messages.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.impl.Message;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageBuilder {
    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new Message(sessionId, sessionType, SdkState.getAccount(), MsgTypeEnum.text, text, null);
    }
}
