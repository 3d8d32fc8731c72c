// Stand-in for the IM SDK (stubs/sdk): team messages and P2P custom notifications through the IM stand-in.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MsgServiceImpl implements MsgService {
    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        JSONObject body = new JSONObject();
        body.put("sessionId", message.getSessionId());
        body.put("content", message.getContent());
        // Only the session id and content are sent, and resend, the message type and any
        // attachment are ignored, unlike in the SDK.
        return Future.call("msg.send", body, null);
    }

    @Override
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        JSONObject body = new JSONObject();
        body.put("to", notification.getSessionId());
        body.put("content", notification.getContent());
        body.put("onlineOnly", notification.isSendToOnlineUserOnly());
        return Future.call("notify.send", body, null);
    }
}
