/*
 * A single shared HTTP client sends GET requests, form POSTs and form POSTs with IM server
 * headers, and returns results on the main thread through OkHttpCallback. At construction it reads
 * rewrite rules from the settings, and an interceptor replaces the scheme, host and port of any
 * matching request before it goes out. Each request calls onRequestBefore on the caller's thread
 * and enqueues the call. It then reads the body on the network thread and posts one of onSuccess,
 * onFailure or onError to the main handler.
 */
package com.misavel.mobile_meeting.http;

import android.os.Handler;
import android.os.Looper;

import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.StringUtils;
import com.misavel.mobile_meeting.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求：get、表单 post、IM 服务端接口的注册请求。
 * servers.properties 中 rewrite.X.from 的地址被改写到 rewrite.X.to（保留路径和参数）。
 */
public class OkHttpManager {
    private static OkHttpManager instance;
    private final OkHttpClient client;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread the response
     * came in on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 原地址（scheme://host:port）到改写后地址
     */
    private final Map<String, HttpUrl> rewrites = new HashMap<>();

    public static OkHttpManager getInstance() {
        synchronized (OkHttpManager.class) {
            if (instance == null) instance = new OkHttpManager();
            return instance;
        }
    }

    private OkHttpManager() {
        Properties settings = Utils.getSettings();
        // Scans every setting key. For "rewrite.api.from" the name is the first 11 characters,
        // "rewrite.api", so the partner key is "rewrite.api.to".
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("rewrite.") && key.endsWith(".from")) {
                String name = key.substring(0, key.length() - ".from".length());
                HttpUrl from = HttpUrl.parse(settings.getProperty(key));
                HttpUrl to = HttpUrl.parse(settings.getProperty(name + ".to", ""));
                // A pair is skipped when either URL fails to parse, including a missing .to key,
                // which defaults to the empty string.
                if (from != null && to != null) {
                    // Two rules with the same origin share one map slot, so only one of them
                    // survives.
                    rewrites.put(origin(from), to);
                }
            }
        }
        client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Every request made through this client passes through rewrite before it is sent.
                return chain.proceed(rewrite(chain.request()));
            }
        }).build();
    }

    private static String origin(HttpUrl url) {
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }

    private Request rewrite(Request request) {
        HttpUrl url = request.url();
        HttpUrl to = rewrites.get(origin(url));
        if (to == null) {
            return request;
        }
        HttpUrl newUrl = url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        return request.newBuilder().url(newUrl).build();
    }

    public <T> void get(String url, Map<String, Object> params, OkHttpCallback<T> callback) {
        // HttpUrl.get throws on a malformed URL before onRequestBefore runs, so the caller gets an
        // exception and no callback.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text "null";
                // the builder does the query encoding.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        request(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    public <T> void post(String url, Map<String, Object> params, OkHttpCallback<T> callback) {
        // Request.Builder.url also throws on a malformed URL before any callback runs.
        request(new Request.Builder().url(url).post(formBody(params)).build(), callback);
    }

    /**
     * IM 服务端接口（user/create、user/refreshToken）的表单请求，带 AppKey、Nonce、CurTime
     */
    public <T> void register(String url, Map<String, Object> params, OkHttpCallback<T> callback) {
        // CurTime is Unix time in seconds and Nonce is new for each request; a missing nim.appkey
        // gives a null header value, which OkHttp's header() rejects with an exception.
        Request request = new Request.Builder().url(url)
                .header("AppKey", Utils.getSettings().getProperty("nim.appkey"))
                .header("Nonce", StringUtils.get32UUID())
                .header("CurTime", String.valueOf(System.currentTimeMillis() / 1000))
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .post(formBody(params))
                .build();
        request(request, callback);
    }

    private static FormBody formBody(Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Same null rule as get; a null or empty map gives an empty form body.
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }

    private <T> void request(Request request, final OkHttpCallback<T> callback) {
        // Runs synchronously on the caller's thread before the call is enqueued, so any UI set-up
        // done there happens at once.
        callback.onRequestBefore();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Logged on the OkHttp worker thread, then the callback is posted to the main
                // thread.
                KLog.e("请求失败：" + call.request().url() + "，" + e.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // The code is captured before the response is closed below.
                final int code = response.code();
                final String body;
                try {
                    // The whole body is read as a string on the worker thread. The finally block
                    // closes the response whether or not the read succeeded, and a read error is
                    // reported through onFailure.
                    body = response.body() == null ? "" : response.body().string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // isSuccessful means a 2xx code. The unchecked cast passes the body String
                        // on as T, so callers must use String as T or their onSuccess throws
                        // ClassCastException.
                        if (response.isSuccessful()) {
                            callback.onSuccess(call, response, (T) body);
                        } else {
                            KLog.e("请求错误：" + call.request().url() + "，code = " + code);
                            // The exception carries the code and the body text, e.g. "HTTP 404 "
                            // followed by the server's error page.
                            callback.onError(call, response, code, new IOException("HTTP " + code + " " + body));
                        }
                    }
                });
            }
        });
    }
}
