// Stand-in for the RTC SDK's runner of an HttpRequest: posts the body as JSON; HTTP 200 goes to
// onResponse with the body, any other status to onError with the status and body, and a failed
// connection to onError(-1, message).
package com.netease.nrtc.base.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequestTask implements Runnable {
    private final HttpRequest request;

    public HttpRequestTask(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        if (request.headers != null) {
            headers.putAll(request.headers);
        }
        try {
            HttpClient.Response response = HttpClient.post(request.url, headers,
                    request.body.getBytes(StandardCharsets.UTF_8), request.timeout);
            if (response.code == 200) {
                request.callback.onResponse(response.body);
            } else {
                request.callback.onError(response.code, response.body);
            }
        } catch (IOException e) {
            request.callback.onError(-1, String.valueOf(e.getMessage()));
        }
    }
}
