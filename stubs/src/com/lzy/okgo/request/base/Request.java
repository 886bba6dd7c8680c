// Stand-in for OkGo's base Request: url, tag and headers of a call, run asynchronously on OkHttp.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request> {
    private static Handler mainHandler;
    protected final String url;
    protected Object tag;
    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    protected abstract RequestBody generateRequestBody();

    @SuppressWarnings("unchecked")
    // starts the call; every callback method runs on the main thread: onStart, then onSuccess or onError, then onFinish
    public void execute(final StringCallback callback) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag).post(generateRequestBody());
        Map<String, String> all = OkGo.getInstance().getCommonHeaders();
        all.putAll(headers);
        for (Map.Entry<String, String> h : all.entrySet()) builder.header(h.getKey(), h.getValue());
        final okhttp3.Request request = builder.build();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart((Request) Request.this);
            }
        });
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<String>(null, -1, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body = response.body() == null ? null : response.body().string();
                    // Any status outside 2xx goes to onError in this stub, whereas OkGo reports
                    // only 404 and 5xx responses as errors and hands other codes to onSuccess.
                    deliver(callback, response.isSuccessful() ? new Response<>(body, response.code(), null)
                            : new Response<>(body, response.code(), new IOException("HTTP " + response.code() + " " + response.message())));
                } catch (IOException e) {
                    deliver(callback, new Response<String>(null, response.code(), e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final StringCallback callback, final Response<String> response) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response.isSuccessful()) callback.onSuccess(response);
                    else callback.onError(response);
                } finally {
                    callback.onFinish();
                }
            }
        });
    }

    private static synchronized void post(Runnable r) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }
}
