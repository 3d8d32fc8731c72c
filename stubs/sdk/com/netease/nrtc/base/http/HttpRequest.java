// Stand-in for the RTC SDK's asynchronous HTTP request: a JSON POST that HttpRequestTask runs on a
// thread of the caller's choosing, answering through Callback.
package com.netease.nrtc.base.http;

import java.util.Map;

public final class HttpRequest {
    public interface Callback {
        void onResponse(String result);

        void onError(int statusCode, String msg);
    }

    final String url;
    final String body;
    final Callback callback;
    public Map<String, String> headers;
    public int timeout = 10000;

    public HttpRequest(String url, String body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }
}
