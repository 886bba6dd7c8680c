package com.cn.dortara.jsgzlibrary.utils;

// Outcome of a background job such as saving a bitmap.
public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
