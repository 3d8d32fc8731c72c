// Stand-in for the IM SDK (stubs/sdk): the pending result of a request. A request made on the main thread is
// answered on the main thread; a result already known (local queries) is handed over in setCallback.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.link.ImLink;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.RequestCallback;

public class Future<T> implements InvocationFuture<T> {
    /** Turns the server's data into the result, applying it to the local copy first. */
    public interface Result<T> {
        T from(JSONObject data) throws Exception;
    }

    private RequestCallback<T> callback;
    private boolean done;
    private int code;
    private T value;
    private Throwable error;

    /** A future already holding value. */
    public static <T> Future<T> of(T value) {
        Future<T> f = new Future<>();
        f.finish(200, value, null);
        return f;
    }

    /** Sends op to the IM stand-in; result maps a 200 answer. */
    public static <T> Future<T> call(String op, JSONObject body, Result<T> result) {
        Future<T> f = new Future<>();
        ImLink link = ImLink.get();
        if (link == null || (link.account() == null && !"login".equals(op))) {
            f.finish(0, null, new IllegalStateException("not logged in"));
            return f;
        }
        link.call(op, body, (code, data, error) -> {
            if (error != null) {
                // the stand-in could not be reached: the SDK's network error code
                f.finish(415, null, null);
            } else if (code != 200) {
                f.finish(code, null, null);
            } else {
                try {
                    f.finish(200, result == null ? null : result.from(data), null);
                } catch (Exception e) {
                    f.finish(0, null, e);
                }
            }
        });
        return f;
    }

    void finish(int code, T value, Throwable error) {
        RequestCallback<T> cb;
        synchronized (this) {
            this.done = true;
            this.code = code;
            this.value = value;
            this.error = error;
            cb = callback;
        }
        if (cb != null) {
            deliver(cb);
        }
    }

    @Override
    public void setCallback(RequestCallback<T> callback) {
        boolean now;
        synchronized (this) {
            this.callback = callback;
            now = done;
        }
        if (now && callback != null) {
            deliver(callback);
        }
    }

    private void deliver(RequestCallback<T> cb) {
        if (error != null) {
            cb.onException(error);
        } else if (code == 200) {
            cb.onSuccess(value);
        } else {
            cb.onFailed(code);
        }
    }
}
