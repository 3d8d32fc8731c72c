/*
 * Async result: a value, a failure code or a thrown error.
 */
package com.misavel.mobile_meeting.nim.callback;

/**
 * 异步操作的结果回调
 */
public interface Callback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
