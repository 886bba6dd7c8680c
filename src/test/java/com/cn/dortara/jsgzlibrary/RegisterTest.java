package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneShureActivity;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        assertFalse(api.getToken().isEmpty());
    }

    @Test
    public void confirmRefusesAShortIdNumberAndSmsStepAWrongCode() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(host, ConfirmMsgActivity.class).putExtra("name", Host.NAME).putExtra("idnumber", "11010119900307123");
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        Host.type(confirm, R.id.phoneedit, "13900000000");
        Host.tap(confirm, R.id.shurebtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("身份证号格式有误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());

        Host.type(confirm, R.id.idnumbertext, "110101199001011237");
        Host.tap(confirm, R.id.shurebtn);
        PhoneShureActivity sms = Host.next(PhoneShureActivity.class);
        String code = Host.codeAfter((TextView) sms.findViewById(R.id.getcode), "13900000000");
        Host.type(sms, R.id.codeedit, code.equals("000000") ? "111111" : "000000");
        Host.tap(sms, R.id.nextbtn);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }
}
