// Stand-in for the IM SDK (stubs/sdk): sending messages and custom notifications.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgService {
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    InvocationFuture<Void> sendCustomNotification(CustomNotification notification);
}
