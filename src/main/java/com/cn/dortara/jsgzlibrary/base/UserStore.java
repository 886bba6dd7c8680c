package com.cn.dortara.jsgzlibrary.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;

// Keeps the signed-in user across restarts as JSON in the library's SharedPreferences.
// getUser() returns null while nobody is signed in: callers test that to answer NOUSER.
public class UserStore {
    private static final String PREFS = "dortara_user";
    private static final String KEY = "userstr";
    private static UserStore instance;
    private final SharedPreferences prefs;

    private UserStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore(context);
        }
        return instance;
    }

    // a fresh copy each call; change it and hand it to saveUser to keep the change
    public synchronized UserData getUser() {
        String json = prefs.getString(KEY, null);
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
            prefs.edit().putString(KEY, JSON.toJSONString(user)).commit();
        }
    }

    public synchronized void clearUser() {
        prefs.edit().remove(KEY).commit();
    }
}
