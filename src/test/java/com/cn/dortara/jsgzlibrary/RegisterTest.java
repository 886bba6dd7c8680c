package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    final StringBuilder result = new StringBuilder();
    DortaraNotaryApi.registerCallbackListener listener = new DortaraNotaryApi.registerCallbackListener() {
        public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE code, String idnumber, String name, String phone) {
            result.append(code).append(' ').append(idnumber);
        }
        public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) {
            result.append(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void registerNotaryStopsAtTheLicenceThenRegistersFromConfirmMsg() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        api.ClearUser(host);
        api.registerNotary(host, "B1", Host.NAME, Host.ID, true, listener);
        assertEquals("PACKAGEERROR", result.toString());
        result.setLength(0);
        api.registerCallbackListener = listener;
        api.bizno = "B1";
        Host.register(host);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.length() > 0;
            }
        }, 30000);
        assertEquals("NORMALREGISTER " + Host.ID, result.toString());
        assertEquals(true, api.haveUser(host, "B1"));
    }
}
