/*
 * Base class for request callbacks. OkhttpUtil calls deliverResponse or deliverFailure on the
 * OkHttp worker thread, and the subclass parses the body there. The outcome is then posted to the
 * main thread.
 */
package com.weldalia.maxlinkteacher.common.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 网络请求回调: 响应在后台线程解析, onFailure和onResponse在主线程调用
 * @param <T> 解析后的结果类型
 */
public abstract class CallBackUtil<T> {

    /** 请求失败或HTTP错误状态 */
    public abstract void onFailure(Call call, Exception e);

    /** 请求成功 */
    public abstract void onResponse(T response);

    /** 把响应解析为结果, 在后台线程调用 */
    protected abstract T onParseResponse(Call call, Response response) throws IOException;

    void deliverFailure(final Call call, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }

    /**
     * Runs before OkhttpUtil closes the response, so onParseResponse must read the body fully
     * here; an IOException while parsing is reported as a failure instead.
     */
    void deliverResponse(Call call, Response response) {
        final T result;
        try {
            result = onParseResponse(call, response);
        } catch (IOException e) {
            deliverFailure(call, e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onResponse(result);
            }
        });
    }

    /** 结果为响应文本 */
    public abstract static class CallBackString extends CallBackUtil<String> {
        @Override
        protected String onParseResponse(Call call, Response response) throws IOException {
            // string() reads the whole body into memory, decoding it with the response charset.
            return response.body().string();
        }
    }
}
