package com.cn.dortara.jsgzlibrary.utils;

// Settings of the library. BASE_URL has no trailing slash: callers append paths such as "/app/...".
public class DortaraConfig {
    public static String BASE_URL = System.getProperty("dortara.base.url",
            "http://127.0.0.1:" + System.getProperty("dortara.server.port", "8086"));

    // the host app's code, set by DortaraNotaryApi.init
    public static String APP_CODE = "";
}
