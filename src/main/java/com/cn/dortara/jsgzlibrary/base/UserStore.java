package com.cn.dortara.jsgzlibrary.base;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.tencent.mmkv.MMKV;

// Keeps the signed-in user across restarts as JSON in MMKV under "userstr", where haveUser looks.
// getUser() returns null while nobody is signed in: callers test that to answer NOUSER.
public class UserStore {
    private static final String KEY = "userstr";
    private static UserStore instance;

    public static synchronized UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore();
        }
        return instance;
    }

    // a fresh copy each call; change it and hand it to saveUser to keep the change
    public synchronized UserData getUser() {
        String json = MMKV.defaultMMKV().decodeString(KEY);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, UserData.class);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void saveUser(UserData user) {
        if (user == null) {
            clearUser();
        } else {
            MMKV.defaultMMKV().encode(KEY, JSON.toJSONString(user));
        }
    }

    public synchronized void clearUser() {
        MMKV.defaultMMKV().removeValueForKey(KEY);
    }
}
