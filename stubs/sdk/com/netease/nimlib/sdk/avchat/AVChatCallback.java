// Stand-in for the AV SDK's request callback (com.netease.nimlib.sdk.avchat): the answer to
// createRoom, joinRoom2 and leaveRoom2, on the main thread.
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T param);

    /** The server's code (or a local one, e.g. 415 when the IM session is down). */
    void onFailed(int code);

    void onException(Throwable exception);
}
