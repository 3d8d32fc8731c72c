package com.misavel.mobile_meeting.http;

import okhttp3.Call;
import okhttp3.Response;

/**
 * OkHttpManager 的请求结果，全部在主线程回调
 */
public abstract class OkHttpCallback<T> {
    /**
     * 请求发出前
     */
    public abstract void onRequestBefore();

    /**
     * 2xx 应答，data 为应答内容
     */
    public abstract void onSuccess(Call call, Response response, T data);

    /**
     * 网络错误（连接失败、超时等）
     */
    public abstract void onFailure(Call call, Exception e);

    /**
     * 非 2xx 应答，e 说明应答码
     */
    public abstract void onError(Call call, Response response, int responseCode, Exception e);
}
