package com.cn.dortara.jsgzlibrary.utils;

import android.app.Application;

import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

// Sets up OkGo and the headers every library request carries: "token" (the signed-in user's token,
// "" when none) and "appcode" (DortaraConfig.APP_CODE).
public class HttpConfig {
    public static void initHttp(Application app) {
        OkGo.getInstance().init(app);
    }

    // called before each request, so a token saved or cleared since then is picked up; not from
    // initHttp, as initWithStr sets up MMKV (where the user is kept) only after it
    public static void setCommonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        Application application = DortaraNotaryApi.getInstance().application;
        UserData user = application == null ? null : UserStore.getInstance(application).getUser();
        headers.put("token", user == null || user.getToken() == null ? "" : user.getToken());
        headers.put("appcode", DortaraConfig.APP_CODE == null ? "" : DortaraConfig.APP_CODE);
        OkGo.getInstance().addCommonHeaders(headers);
    }
}
