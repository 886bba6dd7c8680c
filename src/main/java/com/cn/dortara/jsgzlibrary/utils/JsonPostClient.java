package com.cn.dortara.jsgzlibrary.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Blocking JSON POST, for callers already off the main thread (the key library's server relay).
public class JsonPostClient {
    private static final JsonPostClient INSTANCE = new JsonPostClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public static JsonPostClient getInstance() {
        return INSTANCE;
    }

    // posts params as a JSON object; the reply body, or null on a network error or non-2xx reply
    public String postJson(String url, Map<String, String> params) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(params))).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
