package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DortaraNotaryApiTest {

    @Test
    public void initRefusesAnUnlicensedAppAndHaveUserNeedsABizno() {
        Application app = RuntimeEnvironment.getApplication();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        assertFalse(api.init(app, "licence.txt", "APP01", true, true));
        assertFalse(api.initWithStr(app, "licence", "APP01", true, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.ClearUser(activity);
        assertFalse(api.haveUser(activity, ""));
        assertFalse(api.haveUser(activity, "B1"));
        final DortaraNotaryApi.QSIGNERRORCODE[] code = new DortaraNotaryApi.QSIGNERRORCODE[1];
        api.setWriteImgNotary(activity, "B1", new DortaraNotaryApi.notaryCallbackListener() {
            public void onSuccess() { }
            public void onError(DortaraNotaryApi.QSIGNERRORCODE c, String error) { code[0] = c; }
        });
        assertEquals(DortaraNotaryApi.QSIGNERRORCODE.NOUSER, code[0]);
    }
}
