package com.cn.dortara.jsgzlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

// Identity of this device as sent to the server at registration.
public class DeviceUtils {

    // ANDROID_ID; where there is none, a random id made once and kept
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("dortara_device", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }
}
